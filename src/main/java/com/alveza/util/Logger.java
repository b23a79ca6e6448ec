/*
 * Writes log text through one shared Logger in the static field instance, which is created in the
 * static initializer with the name "G", writes to System.out, and has every level enabled. Each
 * static level method checks its flag and passes the message to writeEntry. writeEntry prints a
 * bracketed header with the name, a level letter and a timestamp only when the level differs from
 * lastLevel, and further entries at the same level run on in the same line. newLine ends the line
 * and resets lastLevel. The level methods return instance so calls chain, as in
 * debug("a").debug(5).newLine().
 */
package com.alveza.util;

import com.alveza.EventEngine;

import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;

public final class Logger {
    public static final String TAG = null;

    private static final byte DEBUG = 0;

    private static final byte ERROR = 1;

    private static final byte INFO = 2;

    private static final byte WARN = 3;

    public static Logger instance;

    private PrintStream out;

    private String name;

    /**
     * -1 means no header is open on the current line, so the next entry of any level prints one.
     */
    private byte lastLevel = -1;

    private boolean errorEnabled;

    private boolean debugEnabled;

    private boolean infoEnabled;

    private boolean warnEnabled;

    private Calendar calendar;

    private Date date;

    static {
        if (instance == null) {
            instance = new Logger("G");
        }
        instance.debugEnabled = true;
        instance.errorEnabled = true;
        instance.infoEnabled = true;
        instance.warnEnabled = true;
    }

    private Logger(final String name) {
        this(name, System.out);
    }

    private Logger(final String name, final PrintStream out) {
        this.name = name;
        this.out = out;
    }

    private synchronized void writeEntry(final byte level, final Object message) {
        // A repeated level skips the header, and nothing separates its entries; a change of level
        // first ends the open line through newLine.
        if (level != this.lastLevel) {
            if (this.lastLevel != -1) {
                this.newLine();
            }

            this.out.print('[');
            this.out.print(this.name);

            this.out.print(':');
            this.out.print(level == DEBUG ? "D"
                            : level == WARN ? "W" : level == ERROR ? "E"
                                            : level == INFO ? "I" : "NONE");
            this.out.print(':');

            final PrintStream out = this.out;
            // Calendar and Date are created on first use and then reused for every header under
            // this method's lock.
            if (this.calendar == null) {
                this.calendar = Calendar.getInstance();
                this.date = new Date();
            }
            // The time is whatever EventEngine.currentTime() returns, which Date reads as
            // milliseconds.
            this.date.setTime(EventEngine.currentTime());
            this.calendar.setTime(this.date);
            out.print('<');
            int seg = this.calendar.get(Calendar.YEAR);
            out.print(seg);
            out.print('-');
            // Calendar months start at 0, hence the +1; no field is zero-padded, so minute 5
            // prints as "5".
            seg = this.calendar.get(Calendar.MONTH) + 1;

            out.print(seg);
            out.print('-');
            seg = this.calendar.get(Calendar.DAY_OF_MONTH);
            out.print(seg);
            out.print(' ');
            seg = this.calendar.get(Calendar.HOUR_OF_DAY);
            out.print(seg);
            out.print(':');
            seg = this.calendar.get(Calendar.MINUTE);
            out.print(seg);
            out.print(':');
            seg = this.calendar.get(Calendar.SECOND);
            out.print(seg);
            out.print('-');
            seg = this.calendar.get(Calendar.MILLISECOND);
            out.print(seg);
            out.print('>');
            this.out.print(']');

            this.lastLevel = level;
        }
        // A Throwable's stack trace goes to standard error, not to out, even though its header
        // went to out.
        if (message instanceof Throwable) {
            ((Throwable) message).printStackTrace();
        } else if (message == null) {
            this.out.print("null");
        } else {
            this.out.print(message);
        }
    }

    // for-cvj-donot-format
    public static Logger debug(final byte b) {
        if (instance.debugEnabled) {
            // Numeric overloads turn the value into text first; every level method returns
            // instance even when its level is off, so a chain keeps working.
            instance.writeEntry(DEBUG, Integer.toString(b));
        }
        return instance;
    }

    // for-cvj-donot-format
    public static Logger debug(final int i) {
        if (instance.debugEnabled) {
            instance.writeEntry(DEBUG, Integer.toString(i));
        }
        return instance;
    }

    // for-cvj-donot-format
    public static Logger debug(final long l) {
        if (instance.debugEnabled) {
            instance.writeEntry(DEBUG, Long.toString(l));
        }
        return instance;
    }

    // for-cvj-donot-format
    public static Logger debug(final Object message) {
        if (instance.debugEnabled) {
            instance.writeEntry(DEBUG, message);
        }
        return instance;
    }

    // for-cvj-donot-format
    public static Logger debug(final short s) {
        if (instance.debugEnabled) {
            instance.writeEntry(DEBUG, Integer.toString(s));
        }
        return instance;
    }

    public static boolean isDebugEnabled() {
        return instance.debugEnabled;
    }

    // for-cvj-donot-format
    public static Logger error(final byte b) {
        if (instance.errorEnabled) {
            instance.writeEntry(ERROR, Integer.toString(b));
        }
        return instance;
    }

    // for-cvj-donot-format
    public static Logger error(final Object message) {
        if (instance.errorEnabled) {
            instance.writeEntry(ERROR, message);
        }
        return instance;
    }

    public static boolean isErrorEnabled() {
        return instance.errorEnabled;
    }

    // for-cvj-donot-format
    public static Logger info(final Object message) {
        if (instance.infoEnabled) {
            instance.writeEntry(INFO, message);
        }
        return instance;
    }

    public static boolean isInfoEnabled() {
        return instance.infoEnabled;
    }

    public static void disableDebug() {
        instance.debugEnabled = false;
    }

    // for-cvj-donot-format
    public static void debugLine(final Object message) {
        if (instance.debugEnabled) {
            instance.writeEntry(DEBUG, message);
            // debugLine and errorLine end the line right after their single entry.
            instance.newLine();
        }
    }

    public static void disableError() {
        instance.errorEnabled = false;
    }

    public static void errorLine(final Object message) {
        if (instance.errorEnabled) {
            instance.writeEntry(ERROR, message);
            instance.newLine();
        }
    }

    public static void disableInfo() {
        instance.infoEnabled = false;
    }

    public static void disableWarn() {
        instance.warnEnabled = false;
    }

    public static Logger newLine() {
        // Works only while info is enabled: with info off, no break is printed and lastLevel is
        // not reset, even when writeEntry, debugLine or errorLine call it.
        if (instance.infoEnabled) {
            instance.lastLevel = -1;
            instance.out.println();
        }
        return instance;
    }

    public static Logger warn(final Object message) {
        if (instance.warnEnabled) {
            instance.writeEntry(WARN, message);
        }
        return instance;
    }

    public static boolean isWarnEnabled() {
        return instance.warnEnabled;
    }

}
