/*
 * Holds a notice text with a boolean flag; create sets the text and starts the flag as false.
 */
package com.melbelix;

public final class Notice
{
    public boolean flag;
    public String text;
    
    public static Notice create (String text)
    {
        Notice notice = new Notice ();
        notice.flag = false;
        notice.text = text;
        return notice;
    }
}
