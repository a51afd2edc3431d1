/*
 * Replacement for the switches of the maker's shell library, which is not served: written from
 * its callers only. The library in this package reads them.
 */
package eu.chainfire.shell;

import android.util.Log;

public class ShellDebug {
    /** Log type: each command a shell runs. */
    public static final int COMMAND = 1;
    /** Log type: each output line. */
    public static final int OUTPUT = 4;

    private static volatile boolean debug = false;
    private static volatile int types = COMMAND | OUTPUT;
    private static volatile boolean sanityChecks = true;

    /** Turns the library's debug log on or off. */
    public static void setDebug(boolean enable) {
        debug = enable;
    }

    /** Turns one log type on or off. */
    public static void setLogType(int type, boolean enable) {
        types = enable ? (types | type) : (types & ~type);
    }

    /** Turns the warning on or off that a shell is waited for on the main thread. */
    public static void setSanityChecks(boolean enable) {
        sanityChecks = enable;
    }

    public static void log(int type, String line) {
        if (debug && ((types & type) != 0)) Log.d("Shell", line);
    }

    public static boolean sanityChecks() {
        return sanityChecks;
    }
}
