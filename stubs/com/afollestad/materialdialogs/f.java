/*
 * Replacement for the dialog library that DialogUtils calls, whose Android archive this build
 * can't compile against: written from DialogUtils' calls only, on android.app.AlertDialog.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

/** A shown dialog, as handed to the callbacks. */
public class f {
    private f() {
    }

    /** Button callbacks: positive c, negative d, neutral b; each does nothing until overridden. */
    public static class b {
        public void b(f dialog) {
        }

        public void c(f dialog) {
        }

        public void d(f dialog) {
        }
    }

    /** Callback for a tapped list item. */
    public interface e {
        void a(f dialog, View itemView, int which, CharSequence text);
    }

    public static class a {
        private final Context context;
        private final AlertDialog.Builder builder;
        private CharSequence[] items = null;
        private e itemCallback = null;
        private b buttonCallback = new b();
        private CharSequence positive = null;
        private CharSequence negative = null;
        private CharSequence neutral = null;

        public a(Context context) {
            this.context = context;
            this.builder = new AlertDialog.Builder(context);
        }

        /** Title. */
        public a a(int titleResId) {
            builder.setTitle(titleResId);
            return this;
        }

        /** Message. */
        public a b(int messageResId) {
            return b(context.getText(messageResId));
        }

        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public a a(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        public a a(CharSequence[] items) {
            this.items = items;
            return this;
        }

        public a a(e callback) {
            itemCallback = callback;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public a a(b callback) {
            buttonCallback = callback;
            return this;
        }

        /** Positive button text. */
        public a e(int textResId) {
            return e(context.getText(textResId));
        }

        public a e(CharSequence text) {
            positive = text;
            return this;
        }

        /** Negative button text. */
        public a d(int textResId) {
            return d(context.getText(textResId));
        }

        public a d(CharSequence text) {
            negative = text;
            return this;
        }

        /** Neutral button text. */
        public a c(int textResId) {
            return c(context.getText(textResId));
        }

        public a c(CharSequence text) {
            neutral = text;
            return this;
        }

        /** Builds the dialog and shows it. */
        public f c() {
            final f dialog = new f();
            if (items != null) {
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        ListView list = ((AlertDialog) di).getListView();
                        if (itemCallback != null) itemCallback.a(dialog, list.getChildAt(which - list.getFirstVisiblePosition()), which, items[which]);
                    }
                });
            }
            DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) buttonCallback.c(dialog);
                    else if (which == DialogInterface.BUTTON_NEGATIVE) buttonCallback.d(dialog);
                    else buttonCallback.b(dialog);
                }
            };
            if (positive != null) builder.setPositiveButton(positive, buttons);
            if (negative != null) builder.setNegativeButton(negative, buttons);
            if (neutral != null) builder.setNeutralButton(neutral, buttons);
            builder.show();
            return dialog;
        }
    }
}
