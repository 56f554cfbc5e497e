/*
 * Shows a localized two-button confirmation dialog in a fragment activity and reports a press of
 * the positive button to a caller-supplied callback. showDialog is the entry point: it creates the
 * fragment only when none with DIALOG_TAG exists, passes it four localization keys and the
 * listener through setters, then shows it. onCreateDialog resolves the keys to text through
 * GDLocalizer once. onSaveInstanceState and the restore branch carry the keys across recreation,
 * but the listener lives only in its field.
 */
package com.solmetro.gd.pki.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.utils.GDLocalizer;

public class CredentialsDialog extends DialogFragment {

    /**
     * Bundle entry names under which onSaveInstanceState stores the four keys and onCreateDialog
     * reads them back.
     */
    private static final String TITLE_LOCALIZATION_KEY = "title localization key";
    private static final String MESSAGE_LOCALIZATION_KEY = "message localization key";
    private static final String NEGATIVE_BTN_LOCALIZATION_KEY = "negative button key";
    private static final String POSITIVE_BTN_LOCALIZATION_KEY = "positive button key";
    /**
     * Fragment tag used both to show the dialog and to detect an existing one, so it must stay
     * unique among fragments in the same manager.
     */
    public static final String DIALOG_TAG = "CRD Tag";

    /**
     * Not written to the saved state, so an instance recreated by the framework has no listener
     * unless setUserClickListener is called on it again.
     */
    private UserClickListener userClickListener;
    private String localizationTitleKey;
    private String localizationMessageKey;
    private String localizationNegativeButtonKey;
    private String localizationPositiveButtonKey;

    /**
     * When a dialog with DIALOG_TAG is already attached, the call only logs, and the keys and
     * listener passed here are discarded rather than applied to the visible dialog.
     */
    public static void showDialog(
            @NonNull FragmentActivity activity,
            String titleKey,
            String messageKey,
            String negativeButtonKey,
            String positiveButtonKey,
            UserClickListener listener)
    {
        final FragmentManager fm = activity.getSupportFragmentManager();

        // Only one instance of the dialog is shown at a time
        if(fm.findFragmentByTag(DIALOG_TAG) == null){
            final CredentialsDialog crdResetKeystoreDialog = new CredentialsDialog();

            crdResetKeystoreDialog.setUserClickListener(listener);
            crdResetKeystoreDialog.setLocalizationTitleKey(titleKey );
            crdResetKeystoreDialog.setLocalizationMessageKey(messageKey);
            crdResetKeystoreDialog.setLocalizationNegativeButtonKey(negativeButtonKey);
            crdResetKeystoreDialog.setLocalizationPositiveButtonKey(positiveButtonKey);

            crdResetKeystoreDialog.show(fm, DIALOG_TAG);

            GDLog.DBGPRINTF(16, "CRD dialog is requested for Activity: " + activity);
        }else {
            GDLog.DBGPRINTF(13, "CRD reset device keystore dialog is already displayed for Activity: " + activity);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GDLog.DBGPRINTF(16, "CRD create dialog");

        // A non-null bundle means the framework recreated the fragment, so the setter values are
        // gone and the keys come from the bundle; a key that was null when saved comes back as the
        // empty string.
        if(savedInstanceState != null){
            localizationTitleKey = savedInstanceState.getString(TITLE_LOCALIZATION_KEY, "");
            localizationMessageKey = savedInstanceState.getString(MESSAGE_LOCALIZATION_KEY, "");
            localizationNegativeButtonKey = savedInstanceState.getString(NEGATIVE_BTN_LOCALIZATION_KEY, "");
            localizationPositiveButtonKey = savedInstanceState.getString(POSITIVE_BTN_LOCALIZATION_KEY, "");
            GDLog.DBGPRINTF(16, "CRD state is restored");
        }

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder
                .setTitle(GDLocalizer.getLocalizedString(localizationTitleKey))
                .setMessage(GDLocalizer.getLocalizedString(localizationMessageKey))
                .setNegativeButton(GDLocalizer.getLocalizedString(localizationNegativeButtonKey), null)
                .setPositiveButton(GDLocalizer.getLocalizedString(localizationPositiveButtonKey), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Null after recreation, because the listener is not restored, in which
                        // case a positive click only logs.
                        if(userClickListener != null){
                            GDLog.DBGPRINTF(16, "CRD call dialog listener");
                            userClickListener.onPositiveButtonClicked();
                        }else {
                            GDLog.DBGPRINTF(12, "CRD dialog listener is null");
                        }
                    }
                });
        return alertDialogBuilder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Null keys are skipped because a missing entry falls back to the empty-string default on
        // restore.
        if (localizationTitleKey != null)outState.putString(TITLE_LOCALIZATION_KEY, localizationTitleKey);
        if (localizationMessageKey != null)outState.putString(MESSAGE_LOCALIZATION_KEY, localizationMessageKey);
        if (localizationNegativeButtonKey != null)outState.putString(NEGATIVE_BTN_LOCALIZATION_KEY, localizationNegativeButtonKey);
        if (localizationPositiveButtonKey != null)outState.putString(POSITIVE_BTN_LOCALIZATION_KEY, localizationPositiveButtonKey);
    }

    /**
     * Setters only take effect if called before onCreateDialog runs, since the text is resolved
     * there once.
     */
    public void setLocalizationMessageKey(String localizationMessageKey) {this.localizationMessageKey = localizationMessageKey;}

    public void setLocalizationNegativeButtonKey(String localizationNegativeButtonKey) {this.localizationNegativeButtonKey = localizationNegativeButtonKey;}

    public void setLocalizationPositiveButtonKey(String localizationPositiveButtonKey) {this.localizationPositiveButtonKey = localizationPositiveButtonKey;}

    public void setLocalizationTitleKey(String localizationTitleKey) {this.localizationTitleKey = localizationTitleKey;}

    public void setUserClickListener(UserClickListener userClickListener) {
        GDLog.DBGPRINTF(16, "CRD set user click listener");
        this.userClickListener = userClickListener;
    }

    public interface UserClickListener {
        void onPositiveButtonClicked();
    }
}
