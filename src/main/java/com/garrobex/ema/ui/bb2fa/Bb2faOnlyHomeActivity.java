/*
 * Runs a home screen driven by two LiveData streams of Bb2faViewModel, both observed from onCreate
 * after the views are bound. Each non-empty state update sets the server text, then either shows
 * the profiles row in portrait or adjusts the action bar otherwise, and finally refreshes the
 * pager pages and their tab dots. The prompt-required stream chooses between a
 * notification-settings dialog and a battery-optimization dialog. Returning from notification
 * settings through settingsLauncher can lead on to the battery dialog when the state is optional.
 * The buttons of both dialogs set the prompt resource's in-progress flag before any settings
 * screen opens.
 */
package com.garrobex.ema.ui.bb2fa;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.garrobex.ema.ui.HomePagerAdapter;
import com.garrobex.ema.ui.NavigationBarActivity;
import com.garrobex.ema.ui.Resource;
import com.garrobex.ema.ui.about.AboutActivity;
import com.garrobex.ema.ui.help.HelpActivity;
import com.garrobex.ema.ui.profiles.ProfileSettingsActivity;
import com.garrobex.ema.uiservicecontract.Bb2faStateData;
import com.google.android.material.tabs.TabLayout;
import com.brarovia.mobilefusion.client.R;

import androidx.activity.result.contract.ActivityResultContracts;

import java.util.Objects;

import dialogs.DialogHelper;
import dialogs.DialogOptions;
import logging.ReportLogger;

public final class Bb2faOnlyHomeActivity extends NavigationBarActivity implements Observer<Resource<Bb2faStateData>> {

    private final ReportLogger logger = ReportLogger.getInstance();

    private TextView serverText;
    private LinearLayout assignedProfiles;
    private HomePagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private Bb2faViewModel viewModel;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires. On return the state stream must already hold a value, or
     * requireNonNull throws. The battery dialog follows only when the state reports isOptional.
     */
    ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), (ActivityResult result) -> {
                Resource<Bb2faStateData> state = viewModel.getBb2faState().getValue();
                Objects.requireNonNull(state);
                if (state.getData().isOptional()) {
                    showBatteryDialog();
                }
            });

    private void updateHomePages(Bb2faStateData data) {
        pagerAdapter.update(data.getTitle(), data.isRegistered(), data.isLocked(), data.isVerified(), data.isExpired());
        int count = pagerAdapter.getCount();
        // The tab dots appear only with two or more pages. A single page hides the strip entirely.
        tabLayout.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Both the positive and the negative button route here. Only the positive one opens the app's
     * notification settings, and that screen's result comes back to settingsLauncher.
     */
    private void onNotificationDialogClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Resource<Boolean> resource = viewModel.getPromptRequiredLiveData().getValue();
        if (resource != null) {
            resource.setInProgress(true);
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            settingsLauncher.launch(intent);
        }
    }

    private void onBatteryDialogClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Resource<Boolean> resource = viewModel.getPromptRequiredLiveData().getValue();
        if (resource != null) {
            resource.setInProgress(true);
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            // This launch has no result callback, so nothing follows on from the battery settings
            // screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void showNotificationDialog() {
        DialogHelper.createDefaultDialog(this)
                .setTitle(R.string.notification_dialog_title)
                .setMessage(R.string.notification_dialog_message)
                .setPositiveButton(R.string.notification_dialog_settings, this::onNotificationDialogClick)
                .setNegativeButton(R.string.cancel, this::onNotificationDialogClick)
                .setCancelable(false)
                .show();
    }

    private void showBatteryDialog() {
        // The prompt time is saved before the dialog shows, whichever button is pressed later.
        viewModel.saveBatteryOptimizationPromptTime();
        DialogHelper.createDefaultDialog(this)
                .setTitle(R.string.battery_optimization_title)
                .setMessage(R.string.battery_optimization_body)
                .setPositiveButton(R.string.notification_dialog_settings, this::onBatteryDialogClick)
                .setNegativeButton(R.string.cancel, this::onBatteryDialogClick)
                .setCancelable(false)
                .show();
    }


    private void handlePromptRequired(Resource<Boolean> resource) {
        // The flag is unboxed, so the resource must carry non-null data. A resource already marked
        // handled shows nothing.
        if (resource.getData() && !resource.isHandled()) {
            Resource<Bb2faStateData> resource1 = viewModel.getBb2faState().getValue();
            Objects.requireNonNull(resource1);
            Bb2faStateData data = resource1.getData();
            // When notifications are neither disabled nor denied, only the battery dialog can
            // appear, and only if it is required. Otherwise the notification dialog is shown.
            if (!data.isRemembered() && !data.isSkippable()) {
                if (data.isOptional()) {
                    showBatteryDialog();
                }
            } else {
                showNotificationDialog();
            }
        }
    }


    /**
     * The profiles row is visible and clickable only when the state is both required and
     * registered. If it is required but unregistered, the click listener is also dropped; every
     * other case just hides the row.
     */
    private void updatePortraitBar(Bb2faStateData data) {
        if (data.isRequired()) {
            if (data.isRegistered()) {
                assignedProfiles.setOnClickListener(this::onProfilesClicked);
                assignedProfiles.setVisibility(View.VISIBLE);
                return;
            } else {
                assignedProfiles.setOnClickListener(null);
            }
        }
        assignedProfiles.setVisibility(View.GONE);
    }

    private void updateActionBar(Bb2faStateData data) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Up navigation is offered only for a required and registered state. Otherwise both
            // the up display and the home button are switched off.
            if (!data.isRequired() || !data.isRegistered()) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
            } else {
                // Only the up arrow is set here, so home-button enablement stays as onCreate left
                // it.
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }


    private void onProfilesClicked(View view) {
        Intent intent = new Intent(this, ProfileSettingsActivity.class);
        startActivity(intent);
    }

    private void updateUi(Bb2faStateData data) {
        serverText.setText(DialogHelper.getHostDisplayName(data.getSubtitle(), getResources()));
        // The flag is true in portrait, where the profiles row is used. Any other orientation
        // updates the action bar instead.
        boolean isHorizontal = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isHorizontal) {
            updatePortraitBar(data);
        } else {
            updateActionBar(data);
        }
        updateHomePages(data);
    }

    @Override
    protected DialogOptions getNavConfig() {
        DialogOptions navConfig = new DialogOptions();
        navConfig.setMessageResId(R.layout.bb2fa_home);
        navConfig.setSubtitle("index");
        navConfig.setTitleResId(R.string.app_name);
        navConfig.setCancelable(false);
        return navConfig;
    }

    @Override
    public void onChanged(Resource<Bb2faStateData> resource) {
        // Null or data-less updates are ignored, so the screen keeps what it last showed.
        if (resource != null && resource.hasData()) {

            updateUi(resource.getData());

        }

    }

    @Override
    protected Bb2faViewModel obtainViewModel() {
        // The view model is scoped to this activity, so the same instance survives configuration
        // changes such as rotation.
        return new ViewModelProvider(this).get(Bb2faViewModel.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logger.log(ReportLogger.infoLevel, Bb2faOnlyHomeActivity.class, "onCreate");
        DialogHelper.initGoodSdk(getApplicationContext(), this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            // Here the flag is true in landscape. The up button starts enabled in landscape and is
            // refined by updateActionBar once state arrives.
            boolean isHorizontal = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            actionBar.setDisplayHomeAsUpEnabled(isHorizontal);
            actionBar.setHomeButtonEnabled(isHorizontal);
        }


        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.home_pager);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.home_tab_dot_display);
        // Linking the tabs to the pager makes the tab count follow the adapter's page count.
        tabLayout.setupWithViewPager(viewPager);


        assignedProfiles = findViewById(R.id.assigned_profiles);
        serverText = findViewById(R.id.home_screen_server);

        viewModel = obtainViewModel();

        // Observation starts only after every view field is bound, because LiveData delivers any
        // value it already holds as soon as the activity becomes active.
        viewModel.getBb2faState().observe(this, this);
        viewModel.getPromptRequiredLiveData().observe(this, this::handlePromptRequired);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_help) {
            Intent intent = new Intent(Bb2faOnlyHomeActivity.this, HelpActivity.class);
            // Help opens at the index path, and about is told the activation type.
            intent.putExtra("HelpPath", "index");
            startActivity(intent);
            return true;
        } else if (id == R.id.action_about) {
            Intent intent = new Intent(Bb2faOnlyHomeActivity.this, AboutActivity.class);
            intent.putExtra("activation_type", "NON_MDM_BB2FA");
            startActivity(intent);
            return true;
        }
        // Other items, such as up navigation, are left to the base class.
        return super.onOptionsItemSelected(item);
    }
}
