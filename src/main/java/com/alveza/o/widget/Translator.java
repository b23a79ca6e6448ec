/*
 * Declares a single hook mapping an input string to a translated string.
 */
package com.alveza.o.widget;

public interface Translator {
	
    String translate(String in);

}
