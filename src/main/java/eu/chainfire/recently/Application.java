package eu.chainfire.recently;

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
        eu.chainfire.a.a.c(tag);
        eu.chainfire.a.a.a(false);
        eu.chainfire.b.a.a(false);
        eu.chainfire.b.a.a(4, false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initLogging();
    }
}
