/*
 * Keeps asking the user to set a device or work profile password until the EMA service judges it
 * sufficient, then reports the outcome through PasswordChangeWaiter. onCreate reads the message
 * type and profile flag from the intent and binds the service. Once connected, a non-cancelable
 * dialog offers the system password screen, and when that screen closes the service checks
 * sufficiency, which either finishes or shows the dialog again. Cancel and a sufficient password
 * both report true; leaving any other way outside a configuration change reports false in
 * onDestroy.
 */
package com.garrobex.ema.ui.policy;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.service.EmaServiceConnector;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.WipeMessageType;
import com.brarovia.mobilefusion.client.R;

import logging.ReportLogger;

import password.PasswordChangeWaiter;

import dialogs.DialogHelper;

public final class PasswordChangeActivity extends Activity {

    private final ReportLogger logger = ReportLogger.getInstance();
    private boolean isParentProfile;
    /**
     * Set on each path that already reported true, so onDestroy does not overwrite it with false.
     */
    private boolean passwordSufficient = false;
    private WipeMessageType messageType = WipeMessageType.DEFAULT_MESSAGE;

    /**
     * MESSAGE_FOR_WORKSPACE has no title case and gets the device password title, though
     * getDialogInfo gives it its own text.
     */
    private String getDialogTitle() {
        switch (messageType) {
            case MESSAGE_FOR_DEVICE_WORKSPACE:
                return getResources().getString(R.string.password_dialog_title_create_password);
            case MESSAGE_WITH_RESET:
                return getResources().getString(R.string.password_dialog_title_create_workspace_password);
            default:
                return getResources().getString(R.string.password_dialog_title_create_device_password);
        }
    }

    private String getDialogInfo() {
        switch (messageType) {
            case MESSAGE_FOR_WORKSPACE:
                return getResources().getString(R.string.password_dialog_info_device_with_reset_message);
            case MESSAGE_FOR_DEVICE_WORKSPACE:
                return getResources().getString(R.string.password_dialog_info_device_or_work_profile);
            case MESSAGE_WITH_RESET:
                return getResources().getString(R.string.password_dialog_info_workspace);
            default:
                return getResources().getString(R.string.password_dialog_info_device);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Request code 1 is the one used in onSetPasswordClicked. The result code is ignored:
        // whether the user saved a password or backed out, sufficiency is asked of the service.
        if (requestCode == 1) {
            logger.log(ReportLogger.debugLevel, PasswordChangeActivity.class, "System SetPassword activity is closed");
            checkDevicePassword();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onSetPasswordClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The parent profile action sets the personal device password from inside a work profile;
        // the other sets the password of the calling user.
        String action = isParentProfile ? DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD : DevicePolicyManager.ACTION_SET_NEW_PASSWORD;
        Intent intent = new Intent(action);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            // Up to API 29 the system password screen is started in a cleared task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        logger.log(ReportLogger.debugLevel, PasswordChangeActivity.class, "Start action " + action);
        startActivityForResult(intent, 1);
    }

    private void onPasswordCancel(DialogInterface dialog, int id) {
        // Cancel also reports true and sets passwordSufficient, so the waiter is released as if
        // the password were accepted and onDestroy adds nothing.
        PasswordChangeWaiter.setPasswordChangeResult(true);
        passwordSufficient = true;
        dialog.dismiss();
        finish();
    }

    private void onServiceReady(IEMAService service) {
        remoteService = service;
        showPasswordDialog();
    }

    private IEMAService remoteService;
    private EmaServiceConnector serviceClient;

    private void checkDevicePassword() {
        try {
            remoteService.checkPasswordSufficiency(new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle b) {
                    // A Bundle without the result key gives false, which shows the dialog again.
                    boolean isOk = b.getBoolean("result");
                    if (isOk) {
                        logger.log(ReportLogger.debugLevel, PasswordChangeActivity.class, "Password is sufficient, unlock activation thread");
                        PasswordChangeWaiter.setPasswordChangeResult(true);
                        passwordSufficient = true;
                        finish();
                    } else {
                        showPasswordDialog();
                    }
                }

                @Override
                protected void onError(ErrorCode errorCode, String message, String[] params) {
                    logger.log(ReportLogger.errorLevel, PasswordChangeActivity.this.getClass(), "Device active password check error");
                    showPasswordDialog();
                }
            });
        } catch (RemoteException | NullPointerException ex) {
            // A null remoteService surfaces here as NullPointerException; errors and exceptions
            // alike show the dialog again rather than finishing.
            logger.logException(ReportLogger.errorLevel, PasswordChangeActivity.class, "Device active password check exception", ex);
            showPasswordDialog();
        }
    }

    private void showPasswordDialog() {

        AlertDialog.Builder dlg = DialogHelper.createDefaultDialog(this);
        // Not cancelable, so its two buttons are the only exits.
        dlg.setCancelable(false);

        dlg.setTitle(getDialogTitle());
        dlg.setMessage(getDialogInfo());
        dlg.setPositiveButton(R.string.ok, this::onSetPasswordClicked);
        dlg.setNegativeButton(R.string.password_dialog_cancel, this::onPasswordCancel);
        AlertDialog dialog = dlg.create();
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.black_layout);

        Intent intent = getIntent();
        // An absent extra falls back to DEFAULT_MESSAGE's own value, giving the default title and
        // info.
        messageType = WipeMessageType.valueOf(intent.getIntExtra("passwordMessageType", WipeMessageType.DEFAULT_MESSAGE.getValue()));
        isParentProfile = intent.getBooleanExtra("isParentProfilePassword", false);

        if (DialogHelper.isSpecialDevice()) {
            DialogHelper.initGoodSdk(getApplicationContext(), PasswordChangeActivity.this);
        }

        // The dialog waits for onServiceReady, so checkDevicePassword normally runs with
        // remoteService already set.
        serviceClient = EmaServiceConnector.create(getApplication());
        serviceClient.connect(this::onServiceReady);
    }

    @Override
    protected void onDestroy() {

        if (!isChangingConfigurations()) {
            if (!passwordSufficient)
                PasswordChangeWaiter.setPasswordChangeResult(false);
        }
        // Created in onCreate, so it is set by the time the activity is destroyed.
        serviceClient.disconnect();
        super.onDestroy();
    }
}
