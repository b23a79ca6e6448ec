package com.alveza.ui;

import java.lang.reflect.Field;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

/** Text lines with a height, as on a device (the mail window sizes its page of rows by them). */
@Implements(Paint.class)
public class MeasuredPaint extends ShadowPaint {
    private static final java.util.Map<Field, Object> saved = new java.util.HashMap<Field, Object>();

    /**
     * Measures the default font all widgets share again under this shadow (made earlier in this JVM, it may have
     * no height); restore() puts its old measures back.
     */
    public static void measure() throws Exception {
        Object font = com.alveza.ui.Component2.defaultStyle;
        for (Field f : font.getClass().getDeclaredFields()) {
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                saved.put(f, f.get(font));
            }
        }
        java.lang.reflect.Method load = font.getClass().getDeclaredMethod("loadStyled", String.class, int.class);
        load.setAccessible(true);
        load.invoke(font, "system", 0);
    }

    public static void restore() throws Exception {
        for (java.util.Map.Entry<Field, Object> e : saved.entrySet()) {
            e.getKey().set(com.alveza.ui.Component2.defaultStyle, e.getValue());
        }
        saved.clear();
    }

    @Implementation
    protected float ascent() {
        return -10f;
    }

    @Implementation
    protected float descent() {
        return 3f;
    }
}
