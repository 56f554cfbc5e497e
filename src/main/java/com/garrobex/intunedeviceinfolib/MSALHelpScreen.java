/*
 * Shows the Intune help screen with the calling app's name inserted into the second description.
 * The launching intent supplies four extras: forced-auth flag, EAS ID, MSAL client ID and app
 * name. The continue button closes the screen, passes those values to ConfigDataParser's register
 * call, and records in preferences that the screen was shown. A static flag is set in onCreate and
 * cleared in onDestroy, so other code can ask through Companion.isRunning whether an instance is
 * alive. Callers should build the intent with the keys exposed by Companion.
 */
package com.garrobex.intunedeviceinfolib;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.intunedeviceinfolib.configuration.ConfigDataParser;
import com.garrobex.intunedeviceinfolib.utility.DeviceInfoHelper;
import com.garrobex.intunedeviceinfolib.utility.IntuneDeviceInfoLog;

import java.util.Objects;

/**
 * Activity class which displays the Intune help screen to users on application
 */
public final class MSALHelpScreen extends AppCompatActivity{

    private boolean isForcedAuth;
    private TextView secondDescriptionTextView;
    private Button continueButton;
    private String appname;
    private String easID;
    private String msalClientId;
    /**
     * Static, so it is shared by every instance of the activity and reflects only the latest
     * onCreate or onDestroy call.
     */
    private static boolean isMSALHelpScreenRunning = false;
    /**
     * Lets callers write MSALHelpScreen.Companion.getEasIdKey() and similar; each Companion method
     * forwards to the matching static method below.
     */
    public static final Companion Companion = new Companion();

    private static final String IS_FORCED_AUTH = "IS_FORCED_AUTH";
    private static final String EASID = "EASID";
    private static final String MSAL_CLIENTID = "MSAL_CLIENTID";
    private static final String APPNAME = "APPNAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_screen);
        isMSALHelpScreenRunning = true;
        IntuneDeviceInfoLog.info(MSALHelpScreen.this, "MSALHelpScreen called");
        // A missing forced-auth extra reads as false, and missing string extras read as null.
        isForcedAuth = getIntent().getBooleanExtra(IS_FORCED_AUTH,false);
        easID = getIntent().getStringExtra(EASID);
        msalClientId = getIntent().getStringExtra(MSAL_CLIENTID);
        appname = getIntent().getStringExtra(APPNAME);

        secondDescriptionTextView = findViewById(R.id.tutorial_screen_second_description);
        continueButton = findViewById((R.id.i_agree_button));
        // The app name taken from the intent fills the placeholder of the description resource.
        String totalText = String.format(getResources().getString(R.string.str_intune_description_two), appname);
        secondDescriptionTextView.setText(totalText);
        continueButton.setOnClickListener(view -> {
            // finish() only schedules the close, so the rest of the listener still runs with this
            // activity as the context passed to register.
            finish();
            // requireNonNull throws NullPointerException when the MSAL client ID extra was absent,
            // so register is not called and the shown flag is not stored.
            ConfigDataParser.Companion.getInstance().register(isForcedAuth, easID, Objects.requireNonNull(msalClientId), MSALHelpScreen.this);
            DeviceInfoHelper helper = new DeviceInfoHelper();
            // Stores SHOWN = true in the intune_pref preferences, so
            // DeviceInfoHelper.isHelpScreenShown returns true afterwards.
            helper.setHelpScreenShown();
        });

    }

    /**
     * Back presses are ignored, so the continue button is the only way this listener's
     * registration path is reached.
     */
    @Override
    public void onBackPressed() {
        // disabling on backpress
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag here lets isRunning report false once the activity is gone.
        isMSALHelpScreenRunning = false;
    }

    /**
     * Refreshes the four fields from a newly delivered intent so a later continue click registers
     * with the newest values.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With a null intent the previous values are kept.
        if(intent!=null) {
            isForcedAuth = intent.getBooleanExtra(IS_FORCED_AUTH, false);
            easID= intent.getStringExtra(EASID);
            msalClientId = intent.getStringExtra(MSAL_CLIENTID);
            appname = intent.getStringExtra(APPNAME);
        }
        // setIntent makes later getIntent calls return this intent instead of the one that started
        // the activity.
        setIntent(intent);
    }

    /**
     * Companion class which exposes the intent extra keys and the running state
     */
    public static final class Companion {
        private Companion() {
        }

        public final boolean isRunning() {
            return MSALHelpScreen.isRunning();
        }

        public final String getMsalClientIdKey() {
            return MSALHelpScreen.getMsalClientIdExtraKey();
        }

        public final String getForcedAuthKey() {
            return MSALHelpScreen.getForcedAuthExtraKey();
        }

        public final String getEasIdKey() {
            return MSALHelpScreen.getEasIdExtraKey();
        }

        public final String getAppNameKey(){
            return MSALHelpScreen.getAppNameExtraKey();
        }
    }

    public static final boolean isRunning() {
        return isMSALHelpScreenRunning;
    }

    public static final String getMsalClientIdExtraKey() {
        return MSAL_CLIENTID;
    }

    public static final String getForcedAuthExtraKey() {
        return IS_FORCED_AUTH;
    }

    public static final String getEasIdExtraKey() {
        return EASID;
    }

    public static final String getAppNameExtraKey() {
        return APPNAME;
    }
}
