/*
 * Shows a screen whose single button disables this app's own package through PackageManager and
 * then closes the activity. An always-enabled back callback does nothing, so Back does not leave
 * the screen.
 */
package com.garrobex.ema.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.brarovia.mobilefusion.client.R;

import dialogs.DialogHelper;

public class PersonalDPCActivity extends AppCompatActivity {

    private final OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {

        @Override
        public void handleOnBackPressed() {
            // ignore
        }
    };

    private void disableApp(View view) {
        // Flag 0 leaves out DONT_KILL_APP, so the system may stop the app once it is disabled.
        // finish() runs only if setApplicationEnabledSetting returns without throwing.
        getPackageManager()
                .setApplicationEnabledSetting(
                        getApplicationContext().getPackageName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots of this window and hides its content in the recents list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        DialogHelper.initGoodSdk(getApplicationContext(), this);

        setContentView(R.layout.personal_dpc);
        Button btnDisable = findViewById(R.id.personal_dpc_button);
        btnDisable.setOnClickListener(this::disableApp);
        getOnBackPressedDispatcher().addCallback(backPressCallback);
    }
}
