package eu.chainfire.recently;

import android.os.Looper;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/** Clears the app's singletons, which outlive each test's application, and waits for startup. */
class TestState {
    static void reset() throws Exception {
        for (Class<?> c : new Class<?>[] { Settings.class, AppState.class, MainActivity.class }) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c || f.getType() == StartupController.class) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Runs the main looper until done says so, for up to a minute. */
    static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
