/*
 * Runs StartupController in Robolectric and checks which callbacks the listener gets, in what
 * order, and what AppState and Settings hold afterwards. Before each test, TestState.reset clears
 * static singletons. startup() then starts a fresh controller and runs the main looper until "done
 * false" is recorded. Some tests set state before startup: an owned billing item added by
 * reflection, the cached pro setting, or a user serial number.
 */
package eu.chainfire.recently;

import android.content.Context;
import android.os.Process;
import android.os.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each callback is stored as a string in arrival order. onDone adds "done true" or "done
     * false", and startup() and the assertions match on those strings.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final StartupController.StartupListener listener = new StartupController.StartupListener() {
        @Override
        public void onStarted() {
            events.add("started");
        }

        @Override
        public void onStatus(CharSequence status) {
            events.add(status.toString());
        }

        @Override
        public void onDone(boolean serialized) {
            events.add("done " + serialized);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Static fields of type Settings, AppState or StartupController in the reset classes are
        // nulled. This stops an earlier test's singletons from carrying over, because they outlive
        // each test's application.
        TestState.reset();
    }

    /**
     * Returns only after the first onDone(false) is recorded, waiting at most TestState.await's
     * minute. A start that only ever reports done true would time out here.
     */
    private StartupController startup() throws Exception {
        StartupController controller = new StartupController();
        controller.start(context, listener);
        TestState.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.contains("done false");
            }
        });
        return controller;
    }

    @Test
    public void startupAsRootEndsUnpaid() throws Exception {
        StartupController controller = startup();
        // A refused start also ends in "done false" (see secondaryUserIsRefused), so reaching the
        // end of startup() proves nothing. The full status sequence is what shows a successful
        // run.
        assertEquals(Arrays.asList("started", context.getString(R.string.generic_loading),
                context.getString(R.string.startup_acquire_root), context.getString(R.string.startup_checking_pro),
                context.getString(R.string.startup_done), "done false"), events);
        // A null result means startup raised no error. In the refused case this returns the error
        // text instead.
        assertNull(controller.getResult());
        AppState state = AppState.getInstance();
        assertNotNull(state.getBilling());
        assertTrue(state.getInitialized());
        assertFalse(state.getPro());
        assertFalse(state.getProReal());

        // No looper is run between this call and the read below, so the second start on a finished
        // controller must report onDone(true) before start returns.
        controller.start(context, listener);
        assertEquals("done true", events.get(events.size() - 1));
    }

    @Test
    public void ownedItemMakesProAndCachesIt() throws Exception {
        Billing billing = Billing.create(context);
        // The stub has no method for adding purchases, so its private owned list is reached by
        // reflection. One item makes queryPurchases return a non-empty array.
        Field owned = Billing.class.getDeclaredField("owned");
        owned.setAccessible(true);
        ((List<Billing.OwnedItem>) owned.get(billing)).add(new Billing.OwnedItem());
        // Placed in the AppState created after reset(). The first test shows that a billing object
        // also appears there when none is set.
        AppState.getInstance().setBilling(billing);
        startup();
        assertTrue(AppState.getInstance().getPro());
        assertTrue(AppState.getInstance().getProReal());
        assertTrue(Settings.getInstance(context).haveProCachedSetting.getValue());
    }

    @Test
    public void cachedProCountsWithNothingOwned() throws Exception {
        // The stub billing owns nothing, so pro in this test can only come from this cached flag.
        Settings.getInstance(context).haveProCachedSetting.setValue(true);
        startup();
        assertTrue(AppState.getInstance().getPro());
    }

    @Test
    public void secondaryUserIsRefused() throws Exception {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // Serial 10 is given to the current user. The test expects startup to end with the
        // not-admin message and leave AppState uninitialized.
        shadowOf(userManager).setSerialNumberForUser(Process.myUserHandle(), 10);
        StartupController controller = startup();
        assertEquals(context.getString(R.string.startup_error_not_admin), controller.getResult());
        assertFalse(AppState.getInstance().getInitialized());
    }
}
