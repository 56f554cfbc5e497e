/*
 * Asks the user to make ClientDeviceAdminReceiver an active device admin and calls
 * PlatformManager.notifyAdminActivation however that ends. The activate button launches the system
 * ACTION_ADD_DEVICE_ADMIN screen. Its result, a back press and destroying the screen outside a
 * configuration change each call notifyAdminActivation, so one run can call it more than once.
 */
package com.garrobex.ema.ui.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.ema.service.platform.PlatformManager;
import com.brarovia.mobilefusion.client.R;
import com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver;

import androidx.activity.result.contract.ActivityResultContracts;

import dialogs.ActivityHelper;
import dialogs.DialogHelper;

public class DeviceAdminActivationActivity extends AppCompatActivity {

    ActivityResultLauncher<Intent> adminLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onAdminResult(result)
    );

    /**
     * Enabled from the start, so back never closes the screen directly but goes through
     * exitActivation.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {

        @Override
        public void handleOnBackPressed() {
            exitActivation();
        }
    };

    private void requestDeviceAdmin() {

        // Component of this app's own admin receiver, which the system screen asks the user to
        // activate.
        ComponentName dpAdmin = new ComponentName(getApplication(), ClientDeviceAdminReceiver.class);
        Intent i = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        i.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, dpAdmin);

        adminLauncher.launch(i);
    }

    /**
     * The result code is not examined: granted or refused, activation is notified and the screen
     * closes.
     */
    private void onAdminResult(ActivityResult result) {
        PlatformManager.notifyAdminActivation();
        finish();
    }

    private void onActivateClicked(View v) {
        requestDeviceAdmin();
    }

    final void exitActivation(){
        PlatformManager.notifyAdminActivation();
        // Disabled first so the repeated dispatch reaches the default back handling, which closes
        // the activity, instead of calling this callback again without end.
        backCallback.setEnabled(false);
        getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        DialogHelper.initGoodSdk(getApplicationContext(), this);

        setContentView(R.layout.enrollment_device_admin_activation);
        ActivityHelper.setActivityTitle(this, R.string.enrollment_login_pass_title);

        ActivityHelper.setHelpAction(this, R.string.help_device_admin_title, R.string.help_device_admin_body);
        ActivityHelper.hideHomeButton(this);

        ((Button) findViewById(R.id.enrollment_device_admin_button_activate)).setOnClickListener(this::onActivateClicked);

        getOnBackPressedDispatcher().addCallback(backCallback);
    }

    @Override
    protected void onDestroy() {

        // A configuration change recreates the screen, and activation goes on waiting for it.
        if (!isChangingConfigurations()) {
            PlatformManager.notifyAdminActivation();
        }
        super.onDestroy();
    }
}
