/*
 * Collects a password from a masked field and forwards it to EnrollmentPendingActivity, along with
 * the server, discovery and flag extras this screen was started with. Tapping the activate button
 * and pressing the keyboard's Done action both go through submitPassword. The button starts
 * disabled, and the text watcher attached in onCreate controls it after that. When
 * KEY_RETURN_RESULT is set, the built intent is returned to the caller as this activity's result.
 * Otherwise the intent is launched, and its result is relayed back up. The password value is wiped
 * after each submit, and the field is cleared on destroy.
 */
package com.garrobex.ema.ui.enrollment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.ema.ui.widget.PasswordEditText;
import com.garrobex.emalib.util.SecureCharValue;
import com.brarovia.mobilefusion.client.R;

import dialogs.ActivityHelper;
import dialogs.DialogHelper;

/**
 * Activity that obtains the password from the user.
 */
public class EnrollmentPasswordActivity extends Activity {

    /**
     * Read once in onCreate; it picks between returning the built intent to the caller and
     * launching the pending screen.
     */
    private boolean returnResult;
    private PasswordEditText passwordEditText; // hold a reference to the view with the password, to call clearPassword() on destroy

    private void onActivateClicked(View view) {
        submitPassword();
    }

    /**
     * Only the Done action is consumed; returning false lets the field handle every other action
     * itself.
     */
    private boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
        if(actionID == EditorInfo.IME_ACTION_DONE) {
            submitPassword();
            return true;
        }
        return false;
    }

    private void submitPassword(){
        //extract the password first
        SecureCharValue pw = passwordEditText.getPassword();
        try{
            // Missing extras come through as null strings or false flags and are forwarded as
            // such. The one email value is sent under both the Login and DiscoveryEmail keys.
            String email = getIntent().getStringExtra("DiscoveryEmail");
            String discoveryConfigId = getIntent().getStringExtra("DiscoveryConfigId");
            String server = getIntent().getStringExtra("Server");
            boolean isSynchronousAuthLaunch = getIntent().getBooleanExtra("isSynchronousAuthLaunch", false);
            boolean shouldMigrateAccount = getIntent().getBooleanExtra("shouldMigrateAccount", false);
            Intent intent = new Intent(this, EnrollmentPendingActivity.class);
            intent.putExtra("isSynchronousAuthLaunch", isSynchronousAuthLaunch);
            intent.putExtra("shouldMigrateAccount", shouldMigrateAccount);
            intent.putExtra("Server", server);
            intent.putExtra("Login", email);
            intent.putExtra("Password", pw);
            intent.putExtra("DiscoveryEmail", email);
            intent.putExtra("DiscoveryConfigId", discoveryConfigId);

            if (returnResult) {
                setResult(RESULT_OK, intent);
                finish();
            }
            else {
                // Request code 0 is the value onActivityResult matches when it forwards the
                // outcome.
                startActivityForResult(intent, 0);
            }
        }finally {
            //this must go in the finally block, as otherwise if submitPassword() finishes the activity,
            //the call in onDestroy() might not get executed
            pw.wipe(); // clear the SecureCharValue
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pending screen's result code and data become this activity's result, and the
        // activity closes, so its own caller receives the outcome directly.
        if(requestCode == 0) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogHelper.initGoodSdk(getApplicationContext(), this);
        returnResult = getIntent().getBooleanExtra("KEY_RETURN_RESULT", false);

        setContentView(R.layout.enrollment_email_pass);

        ActivityHelper.setActivityTitle(this, R.string.enrollment_activation_title);
        ActivityHelper.setHelpAction(this, R.string.help_login_pass_title, R.string.help_login_pass_body);
        ActivityHelper.hideHomeButton(this);

        passwordEditText = findViewById(R.id.enrollment_password_edit_text);
        Button activateButton = findViewById(R.id.enrollment_email_pass_button_activate);


        passwordEditText.setOnEditorActionListener((view, i, event) -> {
            return onEditorAction(view, i, event);
        });

        activateButton.setOnClickListener(view -> {
            onActivateClicked(view);
        });

        // The button starts disabled, and only the watcher added next can change that as the text
        // is edited.
        activateButton.setEnabled(false);
        passwordEditText.addTextChangedListener(ActivityHelper.createEnableWatcher(activateButton));
    }

    @Override
    public void onDestroy() {
        // clear the edit box's password characters
        passwordEditText.clearPassword();

        super.onDestroy();
    }

}
