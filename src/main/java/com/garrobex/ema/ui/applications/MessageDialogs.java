package com.garrobex.ema.ui.applications;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.brarovia.mobilefusion.client.R;

import dialogs.DialogHelper;

/**
 * Utility methods for showing simple dialogs
 *
 **/

public final class MessageDialogs {

    /**
     * Shows simple message dialog
     *
     * @param activity
     *            activity
     * @param text
     *            text to be shown
     */
    public static void showMessage(final Context activity, final String text) {
        // The dialog cannot be dismissed by back or an outside tap; only OK closes it.
        AlertDialog.Builder builder = DialogHelper.createDefaultDialog(activity);
        builder.setMessage(text).setPositiveButton(R.string.ok, MessageDialogs::cancelDialog)
                .setCancelable(false).show();
    }

    /**
     * Matches the DialogInterface.OnClickListener signature so it can be passed as a method
     * reference.
     */
    private static void cancelDialog(final DialogInterface dialog, final int id) {
        dialog.cancel();
    }
}
