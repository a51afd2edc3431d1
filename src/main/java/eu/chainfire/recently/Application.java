/*
 * Sets up process-wide logging when the app process starts: one shared log tag, defaulting to
 * "Recently" when none is given, with debug output turned off for both the logger and the shell
 * helpers.
 */
package eu.chainfire.recently;

import eu.chainfire.logging.Logger;
import eu.chainfire.shell.ShellDebug;

public class Application extends android.app.Application {
    public static void initLogging() {
        initLoggingTag(null);
    }

    public static void initLoggingTag(String tag) {
        if (tag == null) tag = "Recently";
        Logger.setTag(tag);
        Logger.setDebug(false);
        ShellDebug.setDebug(false);
        ShellDebug.setLogType(ShellDebug.OUTPUT, false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initLogging();
    }
}
