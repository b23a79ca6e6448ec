/*
 * Holds one meridian entry and turns it into tooltip markup. A numeric code packs two things:
 * `code / 100` is the group that identifies the meridian, and `code % 100` is its current level.
 * Two parallel kind/value array pairs hold the effects. `effectKinds`/`effectValues` are what is
 * active now, and `bonusKinds`/`bonusValues` are what the next level would add. Setters are filled
 * in by the manager from server messages. `describe` then reads every field to build the text,
 * using `formatEffect` and `percentText` to render each effect.
 */
package com.melbelix.meridian;

import com.melbelix.core.guard.GameState;
import com.alveza.messages.Messages;
import com.alveza.o.widget.MarkupBuilder;

public final class Meridian {
    /**
     * Category from 1 to 4, picked up by `describe` for its type label; any other value gets a
     * generic label.
     */
    private byte type;

    private boolean enabled;

    /**
     * Cost shown next to a translated unit in the next-level block of `describe`; it is set from
     * the server's next-level data.
     */
    private short value;

    // 级别
    private short code;
    // 名字
    private String name;

    /**
     * Highest level; `describe` shows the next-level block only while `code % 100` is below it.
     */
    private byte requiredLevel;

    // 上一级经脉
    private short[] linkedIds;

    // 属性类型
    private byte[] bonusKinds;

    // 属性值
    private short[] bonusValues;

    /**
     * Second requirement in the next-level block, appended as a plain integer by `describe`.
     */
    private int amount;

    /**
     * 提升属性描述
     */
    private String description;

    // 当前具有的属性字符串
    private String detail;

    // 实际的属性
    private byte[] effectKinds;

    // 实际的属性值
    private short[] effectValues;

    /**
     * Renders a value kept in hundredths as a decimal without trailing zeros. The sign is written
     * separately because `%` on a negative number gives a negative remainder. For example, 105
     * gives "1.05" and -110 gives "-1.1", since 10 % 10 == 0 trims the fraction to one digit.
     */
    private static String percentText(short value) {
        int v = Math.abs(value);
        StringBuffer sb = new StringBuffer(value < 0 ? "-" : "").append(v / 100);
        int frac = v % 100;
        if (frac != 0) {
            sb.append('.');
            if (frac < 10) {
                sb.append('0');
            }
            sb.append(frac % 10 == 0 ? frac / 10 : frac);
        }
        return sb.toString();
    }

    /**
     * Turns one effect kind and value into display text. Kinds 19, 20 and any kind not listed fall
     * through to a single fallback message, and their value is not shown.
     */
    private static String formatEffect(byte type, short value) {
        switch (type) {
            case 1:
                return new StringBuffer(String.valueOf(value)).append(Messages
                        .translate("JinMai.45")).toString();

            case 2:
                return new StringBuffer(String.valueOf(value)).append(Messages
                        .translate("JinMai.46")).toString();

            case 3:
                return new StringBuffer(String.valueOf(value)).append(Messages
                        .translate("JinMai.47")).toString();

            case 4:
                return new StringBuffer(String.valueOf(value)).append(Messages
                        .translate("JinMai.48")).toString();

            case 5:
                return new StringBuffer(String.valueOf(value)).append(Messages
                        .translate("JinMai.49")).toString();

            case 6:
                return new StringBuffer(String.valueOf(value)).append(Messages
                        .translate("JinMai.50")).toString();

            case 7:
                return new StringBuffer(String.valueOf(value)).append(Messages
                        .translate("JinMai.51")).toString();

            case 8:
                return new StringBuffer(String.valueOf(value)).append(Messages
                        .translate("JinMai.52")).toString();

            case 9:
                return new StringBuffer(String.valueOf(value)).append(Messages
                        .translate("JinMai.53")).toString();

            case 10:
                // Percentage kinds: the value is in hundredths of a percent. For example
                // 5 gives "0.05%" and 250 gives "2.5%". Kinds 13, 14, 18, 21 and 22 use the same
                // rule.
                return new StringBuffer(percentText(value)).append("%").append(Messages.translate("JinMai.57")).toString();

            case 11:
                return new StringBuffer(String.valueOf(value)).append(Messages
                        .translate("JinMai.58")).toString();

            case 12:
                return new StringBuffer(String.valueOf(value)).append(Messages
                        .translate("JinMai.59")).toString();
            case 13:
                return new StringBuffer(percentText(value)).append("%").append(Messages.translate("JinMai.63")).toString();

            case 14:
                return new StringBuffer(percentText(value))
                        .append("%").append(Messages.translate("JinMai.67")).toString();

            case 15:
                return new StringBuffer(String.valueOf(value)).append(Messages
                        .translate("JinMai.68")).toString();

            case 16:
                return new StringBuffer(String.valueOf(value)).append(Messages
                        .translate("JinMai.69")).toString();

            case 17:
                return new StringBuffer(String.valueOf(value)).append(Messages
                        .translate("JinMai.70")).toString();

            case 18:
                return new StringBuffer(percentText(value)).append("%").append(Messages.translate("JinMai.74")).toString();

            case 21:
                return new StringBuffer(percentText(value)).append("%").append(Messages.translate("JinMai.78")).toString();

            case 22:
                return new StringBuffer(percentText(value)).append("%").append(Messages.translate("JinMai.82")).toString();

        }
        return Messages.translate("JinMai.83");
    }

    public int getAmount() {
        return this.amount;
    }

    public void setType(byte tp) {
        this.type = tp;
    }

    public void setAmount(int i) {
        this.amount = i;
    }

    public void setDescription(String s) {
        this.description = s;
    }

    public void setCode(short i) {
        this.code = i;
    }

    public void setEnabled(boolean flag) {
        this.enabled = flag;
    }

    public void setBonusKinds(byte bitem[]) {
        this.bonusKinds = bitem;
    }

    public void setLinkedIds(short ai[]) {
        this.linkedIds = ai;
    }

    public String getDescription() {
        return this.description;
    }

    public void setRequiredLevel(byte level) {
        this.requiredLevel = level;
    }

    public void setName(String s) {
        this.name = s;
    }

    public void setValue(short i) {
        this.value = i;
    }

    public void setEffectKinds(byte bitem[]) {
        this.effectKinds = bitem;
    }

    public void setBonusValues(short ai[]) {
        this.bonusValues = ai;
    }

    public short getCode() {
        return this.code;
    }

    public void setDetail(String s) {
        this.detail = s;
    }

    public void setEffectValues(short ai[]) {
        this.effectValues = ai;
    }

    public short[] getLinkedIds() {
        return this.linkedIds;
    }

    public String getName() {
        return this.name;
    }

    public byte getType() {
        return this.type;
    }

    public short getValue() {
        return this.value;
    }

    public byte[] getBonusKinds() {
        return this.bonusKinds;
    }

    public short[] getBonusValues() {
        return this.bonusValues;
    }

    /**
     * Builds the tooltip in a fixed order: name, type, then level. A level of zero or less prints
     * a "not open" line. A positive level prints the current effects, joined by "、", and then the
     * detail text. When the level is below `requiredLevel`, a block for the next step follows with
     * cost, amount, linked meridians, bonus effects and description.
     */
    public String describe() {
        MarkupBuilder buff = new MarkupBuilder();
        buff.appendObject(Messages.translate("JinMai.0"));
        buff.appendObject(this.name);
        buff.appendObject("\n");
        buff.appendObject(Messages.translate("JinMai.2"));
        buff.appendObject(((type == 1) ? Messages.translate("JinMai.40") : type == 2 ? Messages
                .translate("JinMai.41")
                : type == 3 ? Messages.translate("JinMai.42") : type == 4 ? Messages.translate("JinMai.43") : Messages.translate("JinMai.44")
        ));

        buff.appendObject("\n");

        // Level is the last two decimal digits of the code; for example, code 1203 is level 3 of
        // group 12.
        int level = code % 100;

        buff.appendObject(Messages.translate("JinMai.4"));

        // 未开放
        if (level <= 0) {
            buff.appendObject(Messages.translate("JinMai.5"));
            buff.appendObject("\n");
        }

        // 已激活
        if (level > 0) {
            buff.appendObject(new StringBuffer(String.valueOf(level)).append(Messages
                    .translate("JinMai.7")).toString());
            buff.appendObject("\n");
            // Each index into `effectValues` relies on the two effect arrays having equal length.
            // The whole block is skipped when either array is null, which is what the manager
            // leaves when the server sends zero effects.
            if (null != effectKinds && null != effectValues) {
                buff.appendObject(Messages.translate("JinMai.9"));
                if (effectKinds.length <= 0) {
                    buff.appendObject(Messages.translate("JinMai.10"));
                }
                for (int i = 0; i < effectKinds.length; i++) {
                    if (i > 0) {
                        buff.appendObject("、");
                    }
                    buff
                            .appendObject(
                                    new StringBuffer("+").append(
                                            formatEffect(effectKinds[i],
                                                    effectValues[i]))
                                            .toString());

                }
                buff.appendObject("\n");
            }

            buff.appendObject(Messages.translate("JinMai.14"));
            buff.appendObject("\n");
            // Detail text marks line breaks with the two characters "/n", not a real newline. A
            // trailing "/n" is added so the loop also emits the last segment. For example, "a/nb"
            // becomes "a/nb/n" and yields the lines "a" and "b". A null detail prints as the text
            // "null" because of `String.valueOf`.
            String s = new StringBuffer(String.valueOf(detail)).append("/n").toString();
            int j = -1;
            // `j` starts at -1 so the first substring starts at index 0; after each match, `j`
            // moves to the slash just found, and `j + 1` skips past it.
            for (int k = -1; (k = s.indexOf("/n", j)) != -1; j = k + 1) {
                buff.appendObject(s.substring(j + 1, k));
                buff.appendObject("\n");
            }

        }

        // Also true for a meridian that is not open (level 0), so both the "not open" line and the
        // next-level block can appear together.
        if (level < requiredLevel) {
            buff.appendObject(Messages.translate("JinMai.19"));
            buff.appendObject("\n");
            buff.appendObject(Messages.translate("JinMai.21"));
            buff.appendObject(new StringBuffer(String.valueOf(value)).append(Messages
                    .translate("JinMai.22"))
                    .toString());
            buff.appendObject("\n");
            buff.appendObject(Messages.translate("JinMai.24"));
            buff.appendInt(amount);

            buff.appendObject("\n");
            if (null != linkedIds) {
                buff.appendObject(Messages.translate("JinMai.26"));
                // Prerequisite names are looked up through the shared game state's manager. Lookup
                // is by group, so the stored meridian's current level does not matter. The level
                // required is printed from `linkedIds[i] % 100`, and ids with no known meridian
                // print nothing except the separator.
                MeridianManager m = ((GameState.getGameState())
                        .getBuffManager());
                if (null != m) {

                    for (int i = 0; i < linkedIds.length; i++) {
                        if (i > 0) {
                            buff.appendObject("、");
                        }
                        Meridian meridian = m.findMeridian(linkedIds[i]);
                        if (null != meridian) {
                            buff.appendObject(meridian.name);
                            buff.appendObject(
                                    new StringBuffer(String.valueOf(
                                            linkedIds[i] % 100)).append(Messages
                                            .translate("JinMai.84")).toString());
                        }
                    }
                }

                buff.appendObject("\n");

            }
            if (null != bonusKinds && null != bonusValues) {
                buff.appendObject(Messages.translate("JinMai.30"));
                if (bonusKinds.length <= 0) {
                    buff.appendObject(Messages.translate("JinMai.31"));
                }
                for (int i = 0; i < bonusKinds.length; i++) {
                    if (i > 0) {
                        buff.appendObject("、");
                    }
                    buff
                            .appendObject(
                                    new StringBuffer("+").append(
                                            formatEffect(bonusKinds[i],
                                                    bonusValues[i]))
                                            .toString());

                }
            }
            // This newline is written even when the bonus arrays are null, so the description line
            // always starts fresh.
            buff.appendObject("\n");
            buff.appendObject(Messages.translate("JinMai.35"));
            String s = new StringBuffer(String.valueOf(description)).append(
                    "/n").toString();
            int j = -1;
            for (int k = -1; (k = s.indexOf("/n", j)) != -1; j = k + 1) {
                buff.appendObject(s.substring(j + 1, k));
                buff.appendObject("\n");
            }
            buff.appendObject("\n");
        }
        return buff.build();
    }

}
