/*
 * Replacement for the dialog library that DialogUtils calls, whose Android archive needs support
 * libraries that Maven Central does not serve: written from DialogUtils' calls only, on
 * android.app.AlertDialog.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

/** A shown dialog, as handed to the callbacks. */
public class MaterialDialog {
    /**
     * This stub's MaterialDialog has no methods at all, unlike the library's, which is an Android
     * Dialog that callers can dismiss or change.
     */
    private MaterialDialog() {
    }

    /** Button callbacks; each does nothing until overridden. */
    public static class ButtonCallback {
        public void onNeutral(MaterialDialog dialog) {
        }

        public void onPositive(MaterialDialog dialog) {
        }

        public void onNegative(MaterialDialog dialog) {
        }
    }

    /** Callback for a tapped list item. */
    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public static class Builder {
        private final Context context;
        private final AlertDialog.Builder builder;
        private CharSequence[] items = null;
        private ListCallback itemCallback = null;
        private ButtonCallback buttonCallback = new ButtonCallback();
        private CharSequence positive = null;
        private CharSequence negative = null;
        private CharSequence neutral = null;

        public Builder(Context context) {
            this.context = context;
            this.builder = new AlertDialog.Builder(context);
        }

        public Builder title(int titleResId) {
            builder.setTitle(titleResId);
            return this;
        }

        public Builder content(int messageResId) {
            return content(context.getText(messageResId));
        }

        public Builder content(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        public Builder items(CharSequence[] items) {
            this.items = items;
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            itemCallback = callback;
            return this;
        }

        public Builder cancelListener(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            buttonCallback = callback;
            return this;
        }

        public Builder positiveText(int textResId) {
            return positiveText(context.getText(textResId));
        }

        public Builder positiveText(CharSequence text) {
            positive = text;
            return this;
        }

        public Builder negativeText(int textResId) {
            return negativeText(context.getText(textResId));
        }

        public Builder negativeText(CharSequence text) {
            negative = text;
            return this;
        }

        public Builder neutralText(int textResId) {
            return neutralText(context.getText(textResId));
        }

        public Builder neutralText(CharSequence text) {
            neutral = text;
            return this;
        }

        /** Builds the dialog and shows it. */
        public MaterialDialog show() {
            // Unlike the library, whose show() returns the shown dialog itself, the object
            // returned here and passed to every callback is separate from the AlertDialog on
            // screen. Callbacks therefore cannot act on the dialog through it.
            final MaterialDialog dialog = new MaterialDialog();
            if (items != null) {
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        ListView list = ((AlertDialog) di).getListView();
                        if (itemCallback != null) itemCallback.onSelection(dialog, list.getChildAt(which - list.getFirstVisiblePosition()), which, items[which]);
                    }
                });
            }
            DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) buttonCallback.onPositive(dialog);
                    else if (which == DialogInterface.BUTTON_NEGATIVE) buttonCallback.onNegative(dialog);
                    else buttonCallback.onNeutral(dialog);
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
