/*
 * Drives MainActivity through a real startup in Robolectric. It checks the default settings on
 * screen, the follow popup on first run, the service actions each preference change leads to, and
 * the error path that closes the activity. open waits until startup has built the preference
 * screen, and both tests use it or the same wait.
 */
package eu.chainfire.recently;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static MainActivity open() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Startup finishes asynchronously, and the preference screen is set only on success, so
        // its presence marks the end of a good startup.
        TestState.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getPreferenceScreen() != null;
            }
        });
        return activity;
    }

    @Test
    public void showsSettingsAfterStartupAndEnablingStartsTheService() throws Exception {
        // Resetting shared state gives a first run, with default values and the follow popup not
        // yet shown.
        TestState.reset();
        MainActivity activity = open();
        assertFalse(((CheckBoxPreference) activity.findPreference("enabled")).isChecked());
        // Defaults are 72 for age, 24 for entries and 999 for searches.
        assertEquals("72", ((EditTextPreference) activity.findPreference("age")).getText());
        assertEquals("24", ((EditTextPreference) activity.findPreference("entries")).getText());
        assertEquals("999", ((EditTextPreference) activity.findPreference("google_searches")).getText());
        // Launch-on-boot is disabled because pro is false on a fresh state.
        assertFalse(activity.findPreference("launch_on_boot").isEnabled());

        AlertDialog follow = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.follow_popup_title), shadowOf(follow).getTitle());
        assertTrue(follow.isShowing());

        ((CheckBoxPreference) activity.findPreference("enabled")).setChecked(true);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
        // Turning enabled on leads to one start, action 1, sent to BackgroundService.
        assertEquals(Arrays.asList(1), TestState.serviceActions());
        ((EditTextPreference) activity.findPreference("age")).setText("5");
        // Changing age while enabled restarts the service, so a stop comes before a start.
        assertEquals(Arrays.asList(2, 1), TestState.serviceActions());
        ((CheckBoxPreference) activity.findPreference("enabled")).setChecked(false);
        assertEquals(Arrays.asList(2), TestState.serviceActions());

        open();
        // The second open still has the first popup as the latest dialog, because the shown-follow
        // flag is already stored and the popup is not shown again.
        assertSame(follow, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startupErrorShowsACloseDialogThatFinishes() throws Exception {
        TestState.reset();
        Context context = RuntimeEnvironment.getApplication();
        // A user serial number of 10 makes startup fail with the not-admin error.
        shadowOf((UserManager) context.getSystemService(Context.USER_SERVICE)).setSerialNumberForUser(Process.myUserHandle(), 10);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestState.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // ProgressDialog is a subclass of AlertDialog, so the wait lasts while the
                // progress dialog is the latest one and ends when the error dialog replaces it.
                return !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.startup_error_not_admin), shadowOf(dialog).getMessage());
        // The positive button is the only visible one and finishes the activity; the early return
        // in onDone leaves no preference screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull(activity.getPreferenceScreen());
    }
}
