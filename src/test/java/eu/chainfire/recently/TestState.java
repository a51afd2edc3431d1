package eu.chainfire.recently;

import android.os.Looper;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/** Clears the app's singletons, which outlive each test's application. */
class TestState {
    static void reset() throws Exception {
        for (Class<?> c : new Class<?>[] { Settings.class, AppState.class }) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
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
