/*
 * Builds the app's modal dialogs on top of the MaterialDialog builder. showFollowPopup offers two
 * follow links, either as dialog buttons or as a compact list, and opens the chosen link with an
 * ACTION_VIEW intent started from the given activity. showConfirmDialog is a generic prompt with
 * up to three buttons, where each button and a cancel can trigger an optional Runnable from the
 * caller.
 */
package eu.chainfire.recently;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

public class DialogUtils {
    
    public static void showFollowPopup(final Activity activity, boolean compact) {
        // A null activity shows nothing; the callbacks below also need the activity to start the
        // view intent.
        if (activity != null) {
            if (!compact) {
                // Full form: the neutral and negative buttons each open one link, while the
                // positive button has no override and only dismisses the dialog.
                new MaterialDialog.Builder(activity)
                .title(R.string.follow_popup_title)
                .content(R.string.follow_popup_desc)
                .cancelable(true)
                .neutralText(R.string.follow_twitter)
                .negativeText(R.string.follow_gplus)
                .positiveText(R.string.follow_nothanks)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://www.twitter.com/SampleDeveloper"));
                        activity.startActivity(intent);
                    }
                    
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://google.com/+SampleDeveloper"));
                        activity.startActivity(intent);
                    }
                })
                .show();
            } else {
                // Compact form: the same two links become list rows, and the positive button only
                // closes the dialog.
                new MaterialDialog.Builder(activity)
                .title(R.string.follow_popup_title)
                .items(new CharSequence[] { activity.getString(R.string.follow_twitter), activity.getString(R.string.follow_gplus) })
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // which is the row index in the items array above, so 0 is the first label
                        // and 1 the second; any other index does nothing.
                        if (which == 0) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("http://www.twitter.com/SampleDeveloper"));
                            activity.startActivity(intent);
                        } else if (which == 1) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("http://google.com/+SampleDeveloper"));
                            activity.startActivity(intent);
                        }
                    }
                })
                .cancelable(true)
                .positiveText(R.string.generic_close)
                .show();
            }
        }
    }
    
    /**
     * Each label/Runnable pair is optional: a null label leaves that button off the dialog, and a
     * null Runnable makes the button only dismiss it.
     */
    public static void showConfirmDialog(
            Context context,
            CharSequence message, 
            CharSequence yes,
            final Runnable yesRun,
            CharSequence no,
            final Runnable noRun,
            CharSequence cancel,
            final Runnable cancelRun
            ) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
        .title(R.string.app_name)
        .content(message)
        .cancelable(true)
        .cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelRun != null) cancelRun.run();
            }
        })
        .callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                if (yesRun != null) yesRun.run();
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                if (noRun != null) noRun.run();
            }

            @Override
            public void onNeutral(MaterialDialog dialog) {
                if (cancelRun != null) cancelRun.run();
            }
        });
        
        // Labels are applied after the callback is set; for example yes="OK", no=null, cancel=null
        // shows a single positive button.
        if (yes != null) builder.positiveText(yes);
        if (no != null) builder.negativeText(no);
        if (cancel != null) builder.neutralText(cancel);
        
        builder.show();
    }
}
