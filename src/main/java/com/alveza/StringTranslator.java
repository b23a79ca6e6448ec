/*
 * Optional global translation hook; translate returns the key unchanged while no instance is
 * installed.
 */
package com.alveza;

public abstract class StringTranslator {

    public static StringTranslator instance = null;

    protected abstract String translateKey(String s);

    public static String translate(String s) {
        return instance != null ? instance.translateKey(s) : s;
    }

}
