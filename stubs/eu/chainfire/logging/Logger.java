/*
 * Replacement for the maker's logger, which is not served: written from its callers only.
 * Debug lines go to Android's log under the tag, when debug lines are on; error lines always do.
 */
package eu.chainfire.logging;

import android.util.Log;

import java.util.Locale;

public class Logger {
    private static volatile String tag = "Recently";
    private static volatile boolean debug = true;

    /** Sets the tag lines are logged under. */
    public static void setTag(String tag) {
        Logger.tag = tag;
    }

    /** Turns debug lines on or off. */
    public static void setDebug(boolean debug) {
        Logger.debug = debug;
    }

    /** Logs a debug line. */
    public static void log(String format, Object... args) {
        if (debug) Log.d(tag, String.format(Locale.ENGLISH, format, args));
    }

    /** Logs an error line. */
    public static void error(String format, Object... args) {
        Log.e(tag, String.format(Locale.ENGLISH, format, args));
    }
}
