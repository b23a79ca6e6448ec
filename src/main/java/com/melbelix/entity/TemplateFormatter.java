/*
 * Builds display text from template and values; format returns null when either is unset.
 */
package com.melbelix.entity;

// 将模板中的 {n} 占位符替换为 values[n]; 正数前加 "+", 越界的占位符原样保留.
public final class TemplateFormatter {
    public short  rank      = 0;
    public String template  = null;
    public short[] values   = null;
    public long timestamp   = 0;

    public final String format() {
        if(template == null || values == null) return null;
        String result = "";
        int pos = 0;
        int openAt;
        while((openAt = template.indexOf("{", pos)) != -1){
            result += template.substring(pos, openAt);
            // Only the one character after the brace is parsed, so indices run 0 to 9 and a
            // non-digit throws NumberFormatException.
            int idx = Integer.parseInt(template.substring(openAt+1, openAt+2));
            if(idx < values.length){
                // Zero and negatives get no sign prefix: 5 gives "+5", -3 gives "-3", 0 gives "0".
                String tag = (values[idx] > 0) ? "+" : "";
                result += (tag + values[idx]);
            } else {
                result += template.substring(openAt, openAt+3);
            }
            pos = openAt + 3;
        }
        if(pos != template.length())
            result += template.substring(pos, template.length());
        return result;
    }
}
