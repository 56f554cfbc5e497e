/*
 * Shows the pre-authorization message that Bb2faPreAuthRequestActivity passes under the extra
 * bb2fa_pre_auth_expiration, logs it, and closes when the button is pressed; the menu offers help
 * and about. The screen cannot run without that extra, because onCreate throws when the extras or
 * the string are missing.
 */
package com.garrobex.ema.ui.bb2fa;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.garrobex.ema.ui.BaseActivity;
import com.garrobex.ema.ui.about.AboutActivity;
import com.garrobex.ema.ui.help.HelpActivity;
import com.brarovia.mobilefusion.client.R;

import java.util.Objects;

import dialogs.DialogHelper;
import logging.ReportLogger;

public class Bb2faPreAuthResultActivity extends BaseActivity {

    private final ReportLogger logger = ReportLogger.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        DialogHelper.initGoodSdk(getApplicationContext(), this);

        setContentView(R.layout.bb2fa_preauth_result);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.bb2fa_pre_auth_title);
        }

        Bundle b = getIntent().getExtras();
        // Fails fast with a NullPointerException carrying this message when the activity is
        // launched with no extras.
        Objects.requireNonNull(b, "No extras received, why are you navigating to this activity?");

        String expirationTime = b.getString("bb2fa_pre_auth_expiration");
        // The string must also be present. The request screen takes it from the MSG_TO_USER entry
        // of the success bundle.
        Objects.requireNonNull(expirationTime, "No bb2fa_pre_auth_expiration extra received, why are you navigating "
                + "to this activity?");
        logger.log(ReportLogger.infoLevel, getClass(), "BB2FA pre-auth result: " +
                expirationTime);

        TextView pre_auth_exp_time_message = (findViewById(R.id.bb2fa_pre_auth_expiration_time));
        // The text is shown exactly as received, with no date parsing or formatting.
        pre_auth_exp_time_message.setText(expirationTime);

        ((Button) findViewById(R.id.bb2fa_pre_auth_close_button)).setOnClickListener(this::onCloseClicked);
    }

    private void onCloseClicked(View view) {
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }


    // ACTIONBAR CALLBACKS
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        // Help opens at the two-factor help path. About gets no extras here, unlike the about
        // entry on the home screen.
        if (itemId == R.id.action_help) {
            intent = new Intent(this, HelpActivity.class);
            intent.putExtra("HelpPath", "blackberry_2fa_help");
        } else if (itemId == R.id.action_about) {
            intent = new Intent(this, AboutActivity.class);
        } else {
            // Any other item, such as up navigation, is left to the base class.
            return super.onOptionsItemSelected(item);
        }
        // navigate
        startActivity(intent);
        return true;
    }
}
