package com.alveza.util;

import com.alveza.StringTranslator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

public final class KeyValueConfig {
    /**
     * Hashtable throws NullPointerException for a null key or value, so put and get must not be
     * given null.
     */
    private Hashtable entries = new Hashtable();

    /**
     * Reads one character at a time up to '\n' or end of stream and returns the text without the
     * break. It returns null only when nothing was left to read, which is the signal that ends
     * load.
     */
    private static String readLogicalLine(final Reader reader)
                    throws IOException {
        final StringBuffer buffer = new StringBuffer();
        char c;
        boolean escapeNext = false;
        boolean hasData = false;

        while (true) {
            final int i = reader.read();
            if (i == -1) {
                break;
            }
            hasData = true;
            // The break is tested before any escape, so a backslash just before '\n' does not join
            // lines; the line ends and the pending escape is lost.
            if (i == '\n') {
                break;
            }
            c = (char) i;
            if (!escapeNext) {
                // A backslash is not stored but marks the next character, and every unescaped '\r'
                // is dropped, so CRLF input reads like LF input.
                if (c == '\\') {
                    escapeNext = true;
                } else if (c != '\r') {
                    buffer.append(c);
                }
            } else {
                escapeNext = false;
                if (c == 'u' || c == 'U') {
                    buffer.append('\\');
                    buffer.append(c);
                } else if (c == 'n') {
                    buffer.append('\n');
                } else if (c == 't') {
                    buffer.append('\t');
                } else {
                    buffer.append(c);
                }
            }
        }
        // hasData separates an empty line, returned as "", from end of input, returned as null.
        if (buffer.length() == 0) {
            return hasData ? "" : null;
        }
        return buffer.toString();
    }

    private static boolean isBlank(final char c) {
        return c == ' ' || c == '\t';
    }

    private static String unescape(final String str) {
        try {
            final StringBuffer sb = new StringBuffer();
            final char[] temp = str.toCharArray();

            for (int index = 0; index < temp.length; ++index) {
                final char ch = temp[index];
                if (ch == '\\') {
                    if (index == temp.length - 1) {
                        sb.append(ch);
                    } else if (temp[index + 1] == 'u') {
                        int value = 0;
                        final int offset = index + 1;
                        // Builds the value four bits per hex digit, in either case: for "00e9" it
                        // goes 0, 0, 14, then 14*16+9 = 233.
                        for (int i = 0; i < 4; ++i) {
                            final char ch2 = temp[offset + i + 1];
                            switch (ch2) {
                                case '0':
                                case '1':
                                case '2':
                                case '3':
                                case '4':
                                case '5':
                                case '6':
                                case '7':
                                case '8':
                                case '9':
                                    value = (value << 4) + ch2 - '0';
                                    break;
                                case 'a':
                                case 'b':
                                case 'c':
                                case 'd':
                                case 'e':
                                case 'f':
                                    value = (value << 4) + 10 + ch2 - 'a';
                                    break;
                                case 'A':
                                case 'B':
                                case 'C':
                                case 'D':
                                case 'E':
                                case 'F':
                                    value = (value << 4) + 10 + ch2 - 'A';
                                    break;
                                default:
                                    throw new IllegalArgumentException(
                                                    "Malformed \\uxxxx encoding.");
                            }
                        }
                        sb.append((char) value);
                        // index lands on the last hex digit, and the loop's ++index steps past the
                        // escape.
                        index = offset + 4;
                    } else {
                        sb.append(ch);
                    }
                } else {
                    sb.append(ch);
                }
            }
            return StringTranslator.translate(sb.toString());
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * The form load reads back: a backslash, a control character (a line break among them) and a
     * blank at either end become a backslash, 'u' and four hex digits, which readLogicalLine keeps
     * and unescape turns back.
     */
    private static String escape(final String str) {
        final StringBuffer sb = new StringBuffer();
        final int last = str.length() - 1;
        for (int index = 0; index <= last; ++index) {
            final char ch = str.charAt(index);
            if (ch == '\\' || ch < ' ' || (isBlank(ch) && (index == 0 || index == last))) {
                final String hex = Integer.toHexString(ch);
                sb.append("\\u").append("0000".substring(hex.length())).append(hex);
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Splits at the first '=' and trims blanks from both halves. It returns null, so load drops
     * the line, when there is no '=' or the '=' is the first or last character: "a = b" gives
     * {"a","b"}, while "a=" and "=b" give null.
     */
    private static String[] splitPair(final String line) {
        String[] pair = null;
        final int length = line.length();
        boolean found = false;
        int i;
        for (i = 0; i < length; ++i) {
            if (line.charAt(i) == '=') {
                found = true;
                break;
            }
        }
        if (found && i != 0 && i != length - 1) {
            pair = new String[2];
            pair[0] = line.substring(0, i);
            pair[0] = trimSpaces(pair[0]);
            pair[1] = line.substring(i + 1);
            pair[1] = trimSpaces(pair[1]);
        }
        return pair;
    }

    /**
     * Strips only spaces and tabs, one character at a time; other control characters stay, unlike
     * String.trim.
     */
    private static String trimSpaces(String str) {
        while (str.length() > 0 && isBlank(str.charAt(0))) {
            str = str.substring(1);
        }
        int length = str.length() - 1;
        while (str.length() > 0 && isBlank(str.charAt(length))) {
            str = str.substring(0, length);
            length = str.length() - 1;
        }
        return str;
    }

    // for-cvj-donot-format
    public final int getInt(final String name, int value) {
        // "12" gives 12, while an unparseable value such as "x12" is printed and the passed
        // default is returned.
        final String temp = this.get(name);
        if (temp != null) {
            try {
                value = Integer.parseInt(temp);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    // for-cvj-donot-format
    public final String get(final String key) {
        return (String) this.entries.get(key);
    }

    // for-cvj-donot-format
    public final void put(final String key, final String value) {
        this.entries.put(key, value);
    }

    // for-cvj-donot-format
    public final boolean getBoolean(final String name, boolean value) {
        // Any present value other than "true", ignoring case and surrounding whitespace, gives
        // false rather than the default.
        final String temp = this.get(name);
        if (temp != null) {
            try {
                value = temp.trim().toLowerCase().equals("true");
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    // for-cvj-donot-format
    public final void putAll(final KeyValueConfig src) {
        // Copies references into this table and replaces values under keys both tables hold; src
        // is unchanged.
        final Hashtable temp = src.entries;
        final Enumeration keys = temp.keys();
        Object key;
        while (keys.hasMoreElements()) {
            key = keys.nextElement();
            this.entries.put(key, temp.get(key));
        }
    }

    public final void load(final InputStream in) throws IOException {
        final Reader reader = new InputStreamReader(in, "UTF-8");
        while (true) {
            final String line = KeyValueConfig.readLogicalLine(reader);
            if (line == null) {
                break;
            }
            // A line is a comment only when '#' comes first after leading whitespace and control
            // characters.
            if (line.trim().startsWith("#")) {
                continue;
            }
            final String[] pair = KeyValueConfig.splitPair(line);
            if (pair != null) {
                this.put(KeyValueConfig.unescape(pair[0]), KeyValueConfig
                                .unescape(pair[1]));
            }
        }
    }

    public final void save(final OutputStream out) throws IOException {
        Object key, value;
        // Pairs come out in Hashtable enumeration order, not insertion order.
        final OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
        final Hashtable temp = this.entries;
        for (final Enumeration keys = temp.keys(); keys.hasMoreElements();) {
            key = keys.nextElement();
            value = temp.get(key);
            if (value != null) {
                writer.write(escape((String) key) + "=" + escape((String) value));
                writer.write('\n');
            }
        }
        // Flushes so the buffered bytes reach out, but does not close it, because the caller keeps
        // the stream, as in load.
        writer.flush();
    }

}
