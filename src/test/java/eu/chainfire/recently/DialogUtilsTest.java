/*
 * Tests the dialogs that DialogUtils builds, on a plain Activity. confirm opens a confirm dialog
 * whose every runnable appends its name to ran, so the order of button presses can be checked as
 * one list. The follow-popup tests click each button or list item and read the ACTION_VIEW intent
 * it started.
 */
package eu.chainfire.recently;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> ran = new ArrayList<String>();

    private Runnable record(final String name) {
        return new Runnable() {
            @Override
            public void run() {
                ran.add(name);
            }
        };
    }

    private AlertDialog confirm(String cancel) {
        // Arguments map as: message, then positive text and runnable, then negative text and
        // runnable, then neutral text. The final runnable serves both the neutral button and
        // cancelling the dialog.
        DialogUtils.showConfirmDialog(activity, "Sure?", "Yes", record("yes"), "No", record("no"), cancel, record("cancel"));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the handlers the click posted, so ran and the dialog's
        // showing state are up to date before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextStartedUrl() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Null means the click started no activity, as for the popup's no-thanks button.
        if (intent == null) return null;
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void confirmDialogRunsEachButtonsRunnable() {
        AlertDialog dialog = confirm("Cancel");
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle());
        assertEquals("Sure?", shadowOf(dialog).getMessage());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        click(confirm("Cancel"), DialogInterface.BUTTON_NEGATIVE);
        click(confirm("Cancel"), DialogInterface.BUTTON_NEUTRAL);
        // Cancelling the dialog runs the same runnable as the neutral button, which gives the
        // second "cancel" in the list below.
        confirm("Cancel").cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("yes", "no", "cancel", "cancel"), ran);

        // With null neutral text the neutral button is hidden, not left blank.
        assertEquals(View.GONE, confirm(null).getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void followPopupOpensEachLink() {
        DialogUtils.showFollowPopup(activity, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.follow_popup_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.follow_popup_desc), shadowOf(dialog).getMessage());
        // In the full popup the first link is on the neutral button, the second on the negative
        // button, and no-thanks is on the positive button.
        assertEquals(activity.getString(R.string.follow_twitter), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        assertEquals(activity.getString(R.string.follow_gplus), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertEquals(activity.getString(R.string.follow_nothanks), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("http://www.twitter.com/SampleDeveloper", nextStartedUrl());
        DialogUtils.showFollowPopup(activity, false);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("http://google.com/+SampleDeveloper", nextStartedUrl());
        DialogUtils.showFollowPopup(activity, false);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // No-thanks starts nothing and just dismisses the dialog.
        assertNull(nextStartedUrl());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void compactFollowPopupListsTheLinks() {
        DialogUtils.showFollowPopup(activity, true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The compact form lists the two links as items, in the same order as the full popup's
        // buttons, with a single close button.
        assertEquals(Arrays.asList(activity.getString(R.string.follow_twitter), activity.getString(R.string.follow_gplus)),
                Arrays.asList(shadowOf(dialog).getItems()));
        assertEquals(activity.getString(R.string.generic_close), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        shadowOf(dialog).clickOnItem(0);
        assertEquals("http://www.twitter.com/SampleDeveloper", nextStartedUrl());
        DialogUtils.showFollowPopup(activity, true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("http://google.com/+SampleDeveloper", nextStartedUrl());
    }
}
