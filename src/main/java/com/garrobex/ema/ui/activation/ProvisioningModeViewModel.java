/*
 * Collects provisioning extras from incoming intents into one outgoing intent and publishes the
 * resulting step as LiveData for the UI. onIntent first posts a VALIDATING state. processIntent
 * then copies values either from a zero-touch admin extras bundle or from the plain extras.
 * pushState derives the step from the keys now in provisioningIntent and from the license and PA
 * flags. onLicenseAccepted and onError republish later, while markPaAccepted only sets a flag for
 * the next pushState, and every published state refers to the same provisioningIntent instance.
 */
package com.garrobex.ema.ui.activation;

import util.PlatformCompat;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseViewModel;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.SecureCharValue;

import logging.ReportLogger;

/**
 * This class is the view model and the data provider for the Provisioning Mode
 */
public class ProvisioningModeViewModel extends BaseViewModel {
    private final ReportLogger logger = ReportLogger.getInstance();
    /**
     * Updated with postValue, so if several values are posted before the main thread runs,
     * observers receive only the last one.
     */
    private final MutableLiveData<AsyncResult<ProvisioningState>> resultLiveData = new MutableLiveData<>();
    private final Intent provisioningIntent = new Intent();
    /**
     * Stays false on the zero-touch path until onLicenseAccepted, which is what makes pushState
     * stop at LICENSE there.
     */
    private boolean mLicenseAccepted = false;
    private boolean mPaAccepted = false;

    /**
     * Private, so instances come only from ViewModelFactory; putting "isDeviceOwner" also ensures
     * provisioningIntent.getExtras() is non-null for isPaRequested.
     */
    private ProvisioningModeViewModel(Application application) {
        super(application);
        logger.log(ReportLogger.infoLevel, ProvisioningModeViewModel.class, "GetProvisioningModeViewModel constructor is called");
        resultLiveData.postValue(new AsyncResult<>(new ProvisioningState()));
        provisioningIntent.putExtra("isDeviceOwner", true);
    }

    // Fills the intent from the bundle for activation
    private void fillIntentFromBundle(Bundle bundle) {
        // The early return also skips setting mLicenseAccepted below, so null extras leave the
        // flag as it was.
        if (bundle == null) {
            logger.log(ReportLogger.debugLevel, ProvisioningModeViewModel.class, "bundle is null");
            return;
        }

        if (bundle.containsKey("isSynchronousAuthLaunch")) {
            provisioningIntent.putExtra("isSynchronousAuthLaunch", bundle.getBoolean("isSynchronousAuthLaunch"));
        }

        if (bundle.containsKey("shouldMigrateAccount")) {
            provisioningIntent.putExtra("shouldMigrateAccount", bundle.getBoolean("shouldMigrateAccount"));
        }

        if (bundle.containsKey("isBulkEnrollment")) {
            provisioningIntent.putExtra("isBulkEnrollment", bundle.getBoolean("isBulkEnrollment"));
        }

        if (bundle.containsKey("Server")) {
            String server = bundle.getString("Server");
            if (!TextUtils.isEmpty(server)) {
                provisioningIntent.putExtra("Server", server);
            }
        }

        if (bundle.containsKey("Login")) {
            String userName = bundle.getString("Login");
            if (!TextUtils.isEmpty(userName)) {
                provisioningIntent.putExtra("Login", userName);
                provisioningIntent.putExtra("DiscoveryEmail", userName);
            }
        }

        if (bundle.containsKey("Password")) {
            // TIRAMISU and later use the typed getParcelable, older versions the PlatformCompat
            // helper; unlike server and login, the key is copied even when its value is null, and
            // pushState only checks the key.
            provisioningIntent.putExtra("Password", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? bundle.getParcelable("Password", SecureCharValue.class)
                    : (SecureCharValue) PlatformCompat.getParcelable(bundle, "Password"));
        }

        //hide license info from the activation activity
        provisioningIntent.putExtra("hide_license_info", true);
        // With server, login and password present, this makes pushState go straight to ACTIVATE or
        // PAUSE instead of LICENSE.
        mLicenseAccepted = true;
    }

    //process the given intent
    private void processIntent(Intent intent) {
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        // keep the provisioning serial number
        if (intent.getExtras().containsKey(DevicePolicyManager.EXTRA_PROVISIONING_SERIAL_NUMBER)) {
            String serialNumber = intent.getStringExtra(DevicePolicyManager.EXTRA_PROVISIONING_SERIAL_NUMBER);
            provisioningIntent.putExtra("SERIAL_NUMBER_EXTRA", serialNumber);
        }


        // When an admin extras bundle is present the plain extras are not read at all; a bundle
        // lacking any of the three zero-touch keys fills nothing, so with no earlier values
        // pushState yields CREDENTIAL.
        if (intent.getExtras().containsKey(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)) {
            PersistableBundle adminBundle = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                    intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, PersistableBundle.class)
                    : (PersistableBundle) PlatformCompat.
                    getParcelableExtra(intent, DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);

            if (adminBundle != null && isZeroTouchBundle(adminBundle)) {
                fillZeroTouchIntent(adminBundle);
            }
        } else {
            fillIntentFromBundle(intent.getExtras());

        }
    }

    // Publishes the next provisioning step derived from the collected extras
    private void pushState() {
        // possible values are PASSWORD, LICENSE, ACTIVATE, PAUSE and CREDENTIAL
        boolean hasServer = false;
        boolean hasUserName = false;
        boolean hasPassword = false;
        if (provisioningIntent != null && provisioningIntent.getExtras() != null) {
            hasServer = provisioningIntent.getExtras().containsKey("Server");
            hasUserName = provisioningIntent.getExtras().containsKey("Login");
            hasPassword = provisioningIntent.getExtras().containsKey("Password");
        }
        logger.log(ReportLogger.debugLevel, ProvisioningModeViewModel.class, "hasServer:" + hasServer + ", hasUserName:" + hasUserName
                + " ,hasPassword:" + hasPassword + " ,mLicenseAccepted:" + mLicenseAccepted);
        ProvisioningState state;
        // Checked from the most advanced step down: server, login and password with license
        // accepted, PA true and not yet accepted gives PAUSE, and after markPaAccepted the next
        // push gives ACTIVATE; without license acceptance it is LICENSE, a server alone gives
        // PASSWORD, and no server gives CREDENTIAL even if login and password are set.
        ProvisioningState.Step step = hasServer && hasUserName && hasPassword && mLicenseAccepted && isPaRequested() && !mPaAccepted ? ProvisioningState.Step.PAUSE
                : hasServer && hasUserName && hasPassword && mLicenseAccepted && (!isPaRequested() || mPaAccepted) ? ProvisioningState.Step.ACTIVATE
                : hasServer && hasUserName && hasPassword ? ProvisioningState.Step.LICENSE
                : hasServer ? ProvisioningState.Step.PASSWORD : ProvisioningState.Step.CREDENTIAL;

        state = new ProvisioningState(step, provisioningIntent);
        resultLiveData.postValue(new AsyncResult<>(state));
    }

    //check if the bundle contains ZT (zero-touch)
    private boolean isZeroTouchBundle(PersistableBundle adminBundle) {
        // All three strings must be non-empty; a bundle with only "URL" and "stc" is not treated
        // as zero-touch.
        final String certificateHash = adminBundle.getString("CACFPrint");
        final String siteUrl = adminBundle.getString("URL");
        final String siteToken = adminBundle.getString("stc");
        return !TextUtils.isEmpty(certificateHash) && !TextUtils.isEmpty(siteUrl) && !TextUtils.isEmpty(siteToken);
    }

    // Fills the intent for zero-touch activation
    private void fillZeroTouchIntent(PersistableBundle adminBundle) {
        logger.log(ReportLogger.debugLevel, ProvisioningModeViewModel.class, "ZT activation found, fill intent");
        final String siteUrl = adminBundle.getString("URL");
        final String siteToken = adminBundle.getString("stc");
        final String certificateHash = adminBundle.getString("CACFPrint");

        provisioningIntent.putExtra("URL", siteUrl);
        // Storing the URL as "Server" alone moves pushState past CREDENTIAL to at least PASSWORD.
        provisioningIntent.putExtra("Server", siteUrl);
        provisioningIntent.putExtra("stc", siteToken);
        provisioningIntent.putExtra("CACFPrint", certificateHash);
        provisioningIntent.putExtra("zeroTouchEnrollment", true);

        if (adminBundle.containsKey("password")) {
            String password = adminBundle.getString("password");
            if (!TextUtils.isEmpty(password)) {
                provisioningIntent.putExtra("Password", new SecureCharValue(password));
            }
        }

        if (adminBundle.containsKey("Username")) {
            String userName = adminBundle.getString("Username");
            if (!TextUtils.isEmpty(userName)) {
                provisioningIntent.putExtra("Login", userName);
                provisioningIntent.putExtra("DiscoveryEmail", userName);
            }
        }

        if (adminBundle.containsKey("LT")) {
            // getLong returns the -1 default when "LT" holds a non-long, so the string form is
            // tried: "12345" parses to 12345 and is put as a long, while "abc" fails, keeps -1 and
            // is not put.
            long timeValue = adminBundle.getLong("LT", -1);
            if (timeValue == -1) {
                String timeString = adminBundle.getString("LT");
                try {
                    timeValue = Long.parseLong(timeString);
                } catch (NumberFormatException e) {
                    logger.log(ReportLogger.infoLevel, ProvisioningModeViewModel.class, "Unable to convert LT value from string to long - " + timeString);
                }
            }
            if (timeValue != -1) {
                logger.log(ReportLogger.infoLevel, ProvisioningModeViewModel.class, "Setting time value to - " + timeValue);
                provisioningIntent.putExtra("LT", timeValue);
            }
        }

        if (adminBundle.containsKey("PA")) {
            provisioningIntent.putExtra("PA", adminBundle.getBoolean("PA"));
        }
    }

    // returns whether the PA extra is present and set
    private boolean isPaRequested() {
        // True only for a stored boolean true; a stored false counts the same as an absent key.
        return provisioningIntent.getExtras().containsKey("PA") &&
                provisioningIntent.getExtras().getBoolean("PA");
    }

    // Upon license accept
    public void onLicenseAccepted() {
        mLicenseAccepted = true;
        pushState();
    }

    //on intent receive push the credentials to the enroll function
    public void onIntent(Intent intent) {
        // Both this and the later post use postValue, so observers may see only the final step.
        resultLiveData.postValue(new AsyncResult<>(new ProvisioningState()));
        //try and get credentials
        processIntent(intent);
        pushState();
    }

    /**
     * Calls startService only when "SHOULD_DISABLE_PERSONAL_DPC" is present and true and
     * serviceFacade is non-null; a RemoteException is logged, not rethrown.
     */
    public void disablePersonalDpc(Intent intent) {
        boolean shouldDisablePersonalDPC = intent.getExtras() != null && intent.getExtras().containsKey("SHOULD_DISABLE_PERSONAL_DPC")
                && intent.getExtras().getBoolean("SHOULD_DISABLE_PERSONAL_DPC");

        if (shouldDisablePersonalDPC && serviceFacade != null) {
            try {
                serviceFacade.startService();
            } catch (RemoteException e) {
                logger.logWithException(ReportLogger.errorLevel, ProvisioningModeViewModel.class, "Failed to disable personal side client instance", e);
            }
        }
    }

    public void onError(ErrorCode errorCode) {
        switch (errorCode) {
            // Credential errors return to PASSWORD with the collected intent unchanged, so server
            // and zero-touch extras are kept for the retry.
            case ERROR_BAD_USERNAME_OR_PASSWORD:
            case ERROR_NO_ACTIVATION_PASSWORD: {
                ProvisioningState state = new ProvisioningState(
                        ProvisioningState.Step.PASSWORD, provisioningIntent);
                resultLiveData.postValue(new AsyncResult<>(state));
                break;
            }
            default: {
                resultLiveData.postValue(new AsyncResult<>(errorCode, ""));
            }
        }
    }

    public LiveData<AsyncResult<ProvisioningState>> getResultLiveData() {
        return resultLiveData;
    }

    static class ViewModelFactory implements ViewModelProvider.Factory {
        private final Application application;

        ViewModelFactory(Application application) {
            this.application = application;
            ReportLogger.getInstance().log(ReportLogger.infoLevel, ViewModelFactory.class, "ViewModelFactory constructor is called");
        }

        @NonNull
        @SuppressWarnings("unchecked")
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            ReportLogger.getInstance().log(ReportLogger.infoLevel, ViewModelFactory.class, "ViewModelFactory create is called");
            // modelClass is not checked; each call returns a new ProvisioningModeViewModel.
            return (T) new ProvisioningModeViewModel(application);
        }
    }

    /**
     * Publishes nothing; the flag takes effect at the next pushState from onLicenseAccepted or
     * onIntent.
     */
    public void markPaAccepted() {
        mPaAccepted = true;
    }
}
