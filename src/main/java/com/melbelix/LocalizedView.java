/*
 * Implements StringTranslator's key lookup by passing each key to the BufferTranslator singleton,
 * which is fetched once in the constructor.
 */
package com.melbelix;

import com.zalratec.buffer.lookup.BufferTranslator;
import com.alveza.StringTranslator;

public final class LocalizedView extends StringTranslator
{
    BufferTranslator translator;
    
    @Override
    protected final String translateKey (String key)
    {
        return translator.translate (key);
    }

    public LocalizedView ()
    {
        super ();
        translator = BufferTranslator.getInstance ();
    }
}
