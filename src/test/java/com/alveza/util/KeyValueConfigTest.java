/*
 * Checks KeyValueConfig, which reads and writes key=value text: comment and blank-key lines are
 * skipped, keys and values are trimmed, escapes are decoded, and the typed getters fall back to
 * defaults. The save tests write a config to a byte stream and load it back to show that values
 * come back unchanged.
 */
package com.alveza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings files and message bundles are read and written through KeyValueConfig. */
@RunWith(RobolectricTestRunner.class)
public class KeyValueConfigTest {

    private static KeyValueConfig load(String text) throws Exception {
        KeyValueConfig config = new KeyValueConfig();
        config.load(new ByteArrayInputStream(text.getBytes("UTF-8")));
        return config;
    }

    @Test
    public void readsPairsSkippingCommentsAndBrokenLines() throws Exception {
        KeyValueConfig config = load("# comment\n  music = true \r\nurl=a=b\nempty=\n=nokey\nname=\\u4e2d\\t1\n");
        assertEquals("true", config.get("music"));
        assertEquals("a=b", config.get("url"));
        assertNull(config.get("empty"));
        assertNull(config.get(""));
        assertEquals("\u4e2d\t1", config.get("name"));
        // A missing key returns the default given to getInt. music holds "true", which getBoolean
        // reads as true.
        assertEquals(7, config.getInt("missing", 7));
        assertEquals(true, config.getBoolean("music", false));
    }

    @Test
    public void storedValuesLoadBack() throws Exception {
        KeyValueConfig config = new KeyValueConfig();
        config.put("sound", "false");
        config.put("volume", "80");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        config.save(out);
        KeyValueConfig again = load(out.toString("UTF-8"));
        assertEquals(false, again.getBoolean("sound", true));
        assertEquals(80, again.getInt("volume", 0));
    }

    @Test
    public void storedLineBreaksBackslashesAndEdgeBlanksLoadBack() throws Exception {
        KeyValueConfig config = new KeyValueConfig();
        config.put("note", " two\nlines\\u0041 \\ ");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        config.save(out);
        assertEquals(" two\nlines\\u0041 \\ ", load(out.toString("UTF-8")).get("note"));
    }
}
