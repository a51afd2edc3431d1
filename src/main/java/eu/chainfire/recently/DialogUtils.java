package eu.chainfire.recently;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class DialogUtils {
    
    public static void showFollowPopup(final Activity activity, boolean compact) {
        if (activity != null) {
            if (!compact) {
                new com.afollestad.materialdialogs.f.a(activity)
                .a(R.string.follow_popup_title)
                .b(R.string.follow_popup_desc)
                .a(true)
                .c(R.string.follow_twitter)
                .d(R.string.follow_gplus)
                .e(R.string.follow_nothanks)
                .a(new com.afollestad.materialdialogs.f.b() {
                    @Override
                    public void b(com.afollestad.materialdialogs.f dialog) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://www.twitter.com/SampleDeveloper"));
                        activity.startActivity(intent);
                    }
                    
                    @Override
                    public void d(com.afollestad.materialdialogs.f dialog) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://google.com/+SampleDeveloper"));
                        activity.startActivity(intent);
                    }
                })
                .c();
            } else {
                new com.afollestad.materialdialogs.f.a(activity)
                .a(R.string.follow_popup_title)
                .a(new CharSequence[] { activity.getString(R.string.follow_twitter), activity.getString(R.string.follow_gplus) })
                .a(new com.afollestad.materialdialogs.f.e() {
                    @Override
                    public void a(com.afollestad.materialdialogs.f dialog, View itemView, int which, CharSequence text) {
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
                .a(true)
                .e(R.string.generic_close)
                .c();
            }
        }
    }
    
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
        com.afollestad.materialdialogs.f.a builder = new com.afollestad.materialdialogs.f.a(context)
        .a(R.string.app_name)
        .b(message)
        .a(true)
        .a(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelRun != null) cancelRun.run();
            }
        })
        .a(new com.afollestad.materialdialogs.f.b() {
            @Override
            public void c(com.afollestad.materialdialogs.f dialog) {
                if (yesRun != null) yesRun.run();
            }

            @Override
            public void d(com.afollestad.materialdialogs.f dialog) {
                if (noRun != null) noRun.run();
            }

            @Override
            public void b(com.afollestad.materialdialogs.f dialog) {
                if (cancelRun != null) cancelRun.run();
            }
        });
        
        if (yes != null) builder.e(yes);
        if (no != null) builder.d(no);
        if (cancel != null) builder.c(cancel);
        
        builder.c();
    }
}
