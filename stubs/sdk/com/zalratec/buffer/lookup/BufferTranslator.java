// Stand-in for com.zalratec.buffer.lookup.BufferTranslator, a class of an outside text-lookup library the app bundled
// but the tree does not hold. Only the members LocalizedView calls. It holds no lookup table, so a text comes back as
// it was given (what StringTranslator does when no translator is installed). LocalizedView is only used when
// GongActivity.useCustomRuntime is set, which it never is.
package com.zalratec.buffer.lookup;

public final class BufferTranslator {

    private static BufferTranslator instance;

    private BufferTranslator() {
    }

    public static BufferTranslator getInstance() {
        if (instance == null) {
            instance = new BufferTranslator();
        }
        return instance;
    }

    public String translate(String text) {
        return text;
    }
}
