/*
 * Same flow as RetrieveGoodIdAfterActivationContainerActivity, but the device ID is requested
 * without a forced update. It shows a logo screen and ignores back presses. It then sends the
 * START_PERSONAL_ACTIVITY_FROM_KNOX intent with the "goodDeviceId" extra and finishes.
 */
package com.garrobex.ema.ui.good;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.brarovia.mobilefusion.client.R;

public class RetrieveGoodIdBeforeActivationContainerActivity extends AppCompatActivity {

    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            /*NOP*/
        }
    };

    /**
     * The intent is matched by action only; the extra key is the one
     * KnoxInteractionPersonalActivity reads.
     */
    public void launchPersonalActivity(String goodDeviceId) {
        Intent personalAppIntent =
                new Intent("com.garrobex.START_PERSONAL_ACTIVITY_FROM_KNOX");
        personalAppIntent.putExtra("goodDeviceId", goodDeviceId);
        startActivity(personalAppIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.bb_logo_layout);
        getOnBackPressedDispatcher().addCallback(backCallback);

        // false means the device ID is not force-updated.
        new GoodDeviceIdTask(this, this::launchPersonalActivity).execute(false);
    }
}
