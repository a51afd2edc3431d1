/*
 * Prints what MainActivity shows once startup has finished, to be read by eye; it asserts nothing.
 * It waits until no progress dialog is showing, prints the preference tree, then any open alert
 * dialog with its title, message, list items and visible buttons, and finally whether the activity
 * is finishing.
 */
package eu.chainfire.recently;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher would, lets startup finish and prints what the screen shows.
 * Not part of the plain test run: mvn -q test -Dtest=MainActivityRunner
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityRunner {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestState.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Also true when no dialog exists yet, since instanceof is false for null.
                return !(dialog instanceof ProgressDialog) || !dialog.isShowing();
            }
        });
        // The screen stays null when startup failed, and then only the error dialog is printed.
        if (activity.getPreferenceScreen() != null) print(activity.getPreferenceScreen());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if ((dialog != null) && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            if (shadowOf(dialog).getMessage() != null) System.out.println("  " + shadowOf(dialog).getMessage());
            if (dialog.getListView() != null) System.out.println("  items: " + Arrays.asList(shadowOf(dialog).getItems()));
            for (int which : new int[] { DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
                Button button = dialog.getButton(which);
                // Hidden buttons are skipped, for example the neutral button of a dialog given no
                // text for it.
                if (button.getVisibility() == Button.VISIBLE) System.out.println("  [" + button.getText() + "]");
            }
        }
        System.out.println("Finishing: " + activity.isFinishing());
    }

    /**
     * Walks the tree recursively and prints only leaf preferences, so category headers do not
     * appear. A checkbox shows its checked state, a text preference its stored text, and a
     * disabled preference gets a marker.
     */
    private static void print(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p instanceof PreferenceGroup) {
                print((PreferenceGroup) p);
                continue;
            }
            String value = "";
            if (p instanceof CheckBoxPreference) value = " = " + ((CheckBoxPreference) p).isChecked();
            if (p instanceof EditTextPreference) value = " = " + ((EditTextPreference) p).getText();
            System.out.println("Preference: " + p.getTitle() + value + (p.isEnabled() ? "" : " (disabled)"));
        }
    }
}
