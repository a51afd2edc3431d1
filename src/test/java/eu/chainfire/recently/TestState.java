package eu.chainfire.recently;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps: clears the app's singletons, which outlive each test's application, and waits. */
class TestState {
    /**
     * Each matching field must be static and not final: set with a null target throws for an
     * instance field, and a final one cannot be set.
     */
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
    static void await(Callable<Boolean> done) throws Exception {
        // Wall-clock deadline of 60000 ms, not looper time.
        long end = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The sleep gives other threads time to post work before the main looper is idled.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The service actions started since the last call: 1 start, 2 stop. */
    static List<Integer> serviceActions() {
        List<Integer> actions = new ArrayList<Integer>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The extra name must match the one the service reads; an intent without it counts as
            // 0.
            actions.add(intent.getIntExtra("eu.chainfire.recently.BackgroundService.EXTRA.ACTION", 0));
        }
        return actions;
    }
}
