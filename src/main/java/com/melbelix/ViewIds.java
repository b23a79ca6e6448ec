package com.melbelix;

/**
 * Android view identifiers of the ChatPanel layouts, in the 0x7f application package range
 * (src/main/res: values/ids.xml, pinned in values/public.xml).
 */
public final class ViewIds
{
    public static final int grid = 0x7f050000;
    public static final int channelSpinner = 0x7f050001;
    public static final int itemButton = 0x7f050002;
    public static final int imageButton = 0x7f050003;
    public static final int shortcutButton = 0x7f050004;
    public static final int closedButton = 0x7f050005;
    public static final int petButton = 0x7f050006;
    public static final int chatLog = 0x7f050007;
    public static final int inputField = 0x7f050008;
}
