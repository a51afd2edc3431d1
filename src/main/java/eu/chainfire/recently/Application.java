package eu.chainfire.recently;

import eu.chainfire.logging.Logger;

public class Application extends android.app.Application {
    /**
     * Call this before logging from any process that does not go through onCreate.
     */
    public static void initLogging() {
        initLoggingTag(null);
    }

    public static void initLoggingTag(String tag) {
        // A null tag falls back to "Recently", so the plain initLogging() and onCreate() both log
        // under that name.
        if (tag == null) tag = "Recently";
        Logger.setTag(tag);
        Logger.setDebug(false);
        eu.chainfire.b.a.a(false);
        eu.chainfire.b.a.a(4, false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initLogging();
    }
}
