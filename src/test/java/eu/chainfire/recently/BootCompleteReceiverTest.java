/*
 * Checks which service actions the boot-completed and package-replaced broadcasts lead to. The
 * codes come from TestState.serviceActions and follow MainActivityTest, where enabling gives 1,
 * disabling gives 2 and a restart gives 2 then 1. As the expected lists show, each broadcast's
 * list holds only the actions since the last check.
 */
package eu.chainfire.recently;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootCompleteReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Settings settings;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        settings = Settings.getInstance(context);
        // Every case starts with the service enabled; each test turns on or off the other settings
        // it needs.
        settings.enabledSetting.setValue(true);
    }

    /** Sends the broadcast and lists the service actions it led to. */
    private List<Integer> broadcast(String action) {
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        return TestState.serviceActions();
    }

    @Test
    public void bootStartsOnlyWithLaunchOnBootAndCachedPro() {
        // Boot always stops the service. It starts it again only when enabled, launch-on-boot and
        // the cached pro flag are all true, so the first two broadcasts give just 2.
        assertEquals(Arrays.asList(2), broadcast(Intent.ACTION_BOOT_COMPLETED));
        settings.launchOnBootSetting.setValue(true);
        assertEquals(Arrays.asList(2), broadcast(Intent.ACTION_BOOT_COMPLETED));
        settings.haveProCachedSetting.setValue(true);
        assertEquals(Arrays.asList(2, 1), broadcast(Intent.ACTION_BOOT_COMPLETED));
        settings.enabledSetting.setValue(false);
        assertEquals(Arrays.asList(2), broadcast(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void packageReplacedChecksOnlyEnabled() {
        // After a package update only the enabled setting counts, so the service is restarted as 2
        // then 1 without launch-on-boot or pro.
        assertEquals(Arrays.asList(2, 1), broadcast(Intent.ACTION_MY_PACKAGE_REPLACED));
        settings.enabledSetting.setValue(false);
        assertEquals(Arrays.asList(2), broadcast(Intent.ACTION_MY_PACKAGE_REPLACED));
    }
}
