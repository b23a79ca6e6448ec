package com.alveza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * Encodes text in the <code>application/x-www-form-urlencoded</code> style:
 * the letters a-z, A-Z, the digits 0-9 and the characters -, _, . and * are
 * kept, space becomes +, and every other character is written as %XX for each
 * byte of its encoded form.
 */
public final class UrlEncoder {

  /**
   * Used when the requested encoding is unsupported: the
   * <code>microedition.encoding</code> system property, or UTF-8.
   */
  private static String fallbackCharset = "";

  /** Tells us if a certain char is safe or not */
  private static boolean[] safeChars;

  static {
    safeChars = new boolean[256];
    for (int c = 'a'; c <= 'z'; c++)
      safeChars[c] = true;
    for (int c = 'A'; c <= 'Z'; c++)
      safeChars[c] = true;
    for (int c = '0'; c <= '9'; c++)
      safeChars[c] = true;

    // Space is marked safe only so that it skips escaping; it is written as '+'.
    safeChars[' '] = true;
    safeChars['-'] = true;
    safeChars['_'] = true;
    safeChars['.'] = true;
    safeChars['*'] = true;

    fallbackCharset = System.getProperty("microedition.encoding");

    // A property that is set but blank also falls back to UTF-8.
    if(fallbackCharset == null || fallbackCharset.trim().length() == 0){
      fallbackCharset = "UTF-8";
    }
  }

  /**
   * Get the hex char for a value from 0 to 15.
   * 
   * @param input
   *            The input value.
   * @return The corresponding hex char (0-9 or a-f), or 0 if the input is
   *         out of range. The output will be in lowercase.
   */
  private static char toHexDigit(int input) {
    if (input >= 16 || input < 0)
      return 0;
    char resultChar;
    if (input < 10) {
      resultChar = (char) ('0' + input);
    } else {
      resultChar = (char) ('a' + input - 10);
    }
    return resultChar;
  }

  /**
   * Encodes a text so that it can be used as a part of a URL, using the given
   * character encoding or the fallback encoding if it is unsupported.
   * 
   * @param text
   *            The text to encode.
   * @param encoding
   *            The character encoding for unsafe chars.
   * @return The encoded text, or the original text if nothing changed.
   */
  public static String encode(String text, String encoding) {
    // text itself is returned when the loop appends no '+' and no escape.
    StringBuffer result = new StringBuffer(text.length());
    ByteArrayOutputStream convBuffer = new ByteArrayOutputStream(10);
    OutputStreamWriter convWriter = null;
    String convEncoding = encoding;
    try {
      convWriter = new OutputStreamWriter(convBuffer, encoding);
    } catch (UnsupportedEncodingException usee) {// can only retry with the
      // default
      try {
        convWriter = new OutputStreamWriter(convBuffer, fallbackCharset);
        convEncoding = fallbackCharset;
      } catch (UnsupportedEncodingException usee_retry) {
        // no writer available
      }
    }
    boolean firstConv = false;
    boolean getNewEncoder = false; // set after a safe char; the writer is
    // recreated before the next unsafe char
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // c<256 needed before lookup
      if (c < 256 && safeChars[c]) {
        if (c == ' ') {
          c = '+';
          firstConv = true; // for the case where no unsafe chars exist, so
          // that we dont return the original object
        }
        result.append((char) c);
        getNewEncoder = true;
      } else {
        try {
          if (getNewEncoder) {
            convWriter = new OutputStreamWriter(convBuffer, convEncoding);
            getNewEncoder = false;
          }
          if (convWriter != null) {
            convWriter.write(c);
          }

          // a high surrogate is written together with its low surrogate
          if (c >= 0xD800 && c <= 0xDBFF) {
            // A high surrogate at the end of the text, or one not followed by a low surrogate, is
            // written alone.
            if (i + 1 < text.length()) {
              char c2 = text.charAt(i + 1);
              // c and c2 form a surrogate pair
              if (c2 >= 0xDC00 && c2 <= 0xDFFF) {
                convWriter.write(c2);
                // Point to next char to be processed
                i++;
              }
            }
          }
          // Flushing pushes the encoded bytes into convBuffer before they are read below.
          convWriter.flush();
        } catch (IOException uee) {
          // the char is skipped
          convBuffer.reset();
          continue;
        }
        // Each byte of the encoded char becomes %XX. In UTF-8 'é' is C3 A9, giving "%C3%A9".
        byte[] array_of_bytes = convBuffer.toByteArray();
        for (int n = 0; n < array_of_bytes.length; n++) {
          result.append('%');
          // The byte is sign-extended by the shift, so the mask keeps only its high nibble.
          char ch1 = toHexDigit((array_of_bytes[n] >> 4) & 0xf);
          // hex letters are written in uppercase
          if (isAsciiLetter(ch1))
            ch1 -= 0x20;
          result.append(ch1);
          char ch2 = toHexDigit(array_of_bytes[n] & 0xf);
          // Subtracting 0x20 turns an ASCII lowercase letter into its uppercase one, so 0x3f is
          // written as 3F.
          if (isAsciiLetter(ch2))
            ch2 -= 0x20;
          result.append(ch2);
        }
        firstConv = true;
        // Clearing the buffer keeps the next char's bytes separate.
        convBuffer.reset();
      }
    }
    return firstConv ? result.toString() : text;
  }

  /**
   * Tells if a char is an ASCII letter.
   * 
   * @param ch
   *            the char to test.
   * @return true for a-z and A-Z.
   */
  private static boolean isAsciiLetter(char ch) {
    return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
  }
}
