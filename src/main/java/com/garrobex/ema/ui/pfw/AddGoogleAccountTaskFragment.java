/*
 * A retained fragment with no UI runs a provisioning step in the background and hands a Boolean
 * outcome and a details Bundle to its host activity through ProvisioningCallback. newInstance
 * packs three options into the arguments; onCreate reads them and starts the task only once. The
 * task disables three app components and then takes one of three paths: it verifies the work
 * environment, adds a work account through the dpcsupport library, or adds a "com.google" account
 * through AccountManager. Each completion callback sets result and resultBundle and calls
 * reportResult. A result is delivered only while a host is attached; a recreated host reads it
 * back through getResult.
 */
package com.garrobex.ema.ui.pfw;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.garrobex.ema.besservice.CertificateStatusService;
import com.garrobex.ema.ui.SplashScreenActivity;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver;

import java.io.IOException;

import logging.ReportLogger;

public class AddGoogleAccountTaskFragment extends Fragment {

    /**
     * Implemented by the host activity; onCreate and onAttach cast the activity to this type, so a
     * host that does not implement it fails with ClassCastException.
     */
    interface ProvisioningCallback {
        void onProvisioningResult(boolean result, Bundle resultBundle);
    }

    /**
     * Cleared in onDetach, so a result produced while no activity is attached is stored but not
     * delivered.
     */
    private ProvisioningCallback callback;
    private final ReportLogger logger = ReportLogger.getInstance();
    private Context context;
    private boolean ensureWorkingEnvironment;
    private boolean isGooglePlayAccount;
    /**
     * Makes sure the task starts at most once for this instance.
     */
    private boolean firstRun = true;
    private String googleAccountData;
    /**
     * null while pending; the task's callbacks set it to true or false.
     */
    private Boolean result = null;
    /**
     * Receives "googleGsfKey" when a GSF ID is read, and "errorMessageKey" with a reason on any
     * failure.
     */
    private final Bundle resultBundle = new Bundle();

    public static AddGoogleAccountTaskFragment newInstance(boolean ensureWorkingEnvironment, boolean isGooglePlayAccount, String googleAccountData) {
        AddGoogleAccountTaskFragment instance = new AddGoogleAccountTaskFragment();
        Bundle dataBundle = new Bundle();
        dataBundle.putBoolean("ensureWorkingEnvironment", ensureWorkingEnvironment);
        dataBundle.putBoolean("isGooglePlayAccount", isGooglePlayAccount);
        dataBundle.putString("googleAccountData", googleAccountData);
        instance.setArguments(dataBundle);
        return instance;
    }

    /**
     * @return a {@link Boolean} or null if no result is available yet
     */
    public Boolean getResult() {
        return result;
    }

    public Bundle getResultBundle() {
        return resultBundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Retain this instance after configuration changes
        setRetainInstance(true);
        callback = (ProvisioningCallback) getActivity();
        if (firstRun) {
            // Uses the application context so the task does not hold on to an activity that may be
            // destroyed.
            context = getActivity().getApplicationContext();
            ensureWorkingEnvironment = getArguments().getBoolean("ensureWorkingEnvironment");
            isGooglePlayAccount = getArguments().getBoolean("isGooglePlayAccount");
            googleAccountData = getArguments().getString("googleAccountData");
            ProvisioningTask task = new ProvisioningTask();
            task.execute();
            firstRun = false;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The retained instance is attached again to the activity recreated after a rotation.
        callback = (ProvisioningCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.callback = null;
    }

    /**
     * Runs doInBackground on a background thread, but the account and environment operations it
     * starts are asynchronous; their callbacks produce the result, not the task's return value.
     */
    private class ProvisioningTask extends AsyncTask<Void, Void, Void> {
        private AndroidForWorkAccountSupport workAccountSupport;

        /**
         * Disables the splash activity, the device admin receiver and the certificate service on
         * every path, each with DONT_KILL_APP so the running process is not killed by the change.
         */
        private void disableComponents() {
            PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(new ComponentName(context, SplashScreenActivity.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            logger.log(ReportLogger.debugLevel, this.getClass(), "Component SplashScreenActivity successfully disabled");
            pm.setComponentEnabledSetting(new ComponentName(context, ClientDeviceAdminReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            logger.log(ReportLogger.debugLevel, this.getClass(), "Component ClientDeviceAdminReceiver successfully disabled");
            pm.setComponentEnabledSetting(new ComponentName(context, CertificateStatusService.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            logger.log(ReportLogger.debugLevel, this.getClass(), "Component CertificateStatusService successfully disabled");
        }

        private void storeGsfIdResult() {
            String gsfId = readGsfId();
            // True only when a non-empty GSF ID was read, so an account that was added but has no
            // readable ID still reports failure.
            result = !TextUtils.isEmpty(gsfId);
            if (result) {
                resultBundle.putString("googleGsfKey", gsfId);
            } else {
                resultBundle.putString("errorMessageKey", "Unable to retrieve KNOX GSF ID");
            }
        }

        private void addGoogleManagedAccount() {
            AccountManagerCallback<Bundle> callback = ProvisioningTask.this::onAccountAdded;

            AccountManager accountManager = AccountManager.get(context);
            Bundle options = new Bundle();
            options.putString("authAccount", googleAccountData);
            // Adds an account of type "com.google" with no auth token type or required features,
            // passing the account name as "authAccount". Passing the activity lets AccountManager
            // start the authenticator's own screens.
            accountManager.addAccount("com.google",
                    null,
                    null,
                    options,
                    getActivity(),
                    callback,
                    null);
        }

        /**
         * Does nothing while detached or before a result exists; the host then picks up the stored
         * result through getResult.
         */
        private void reportResult() {
            if (callback != null && result != null) {
                String resultRepresentation = String.valueOf(result);
                logger.log(ReportLogger.debugLevel, this.getClass(), "Reporting result to activity: " + resultRepresentation);
                callback.onProvisioningResult(result, resultBundle);
            }
        }

        private void onAccountAdded(AccountManagerFuture<Bundle> accountManagerFuture) {
            Bundle bundle;
            try {
                bundle = accountManagerFuture.getResult();
                // keySet unparcels the bundle, so the log line below prints its entries rather
                // than only its parcelled size.
                bundle.keySet();
                logger.log(ReportLogger.infoLevel, AccountManagerCallback.class, "Account added: " + bundle);
                storeGsfIdResult();
                reportResult();
            } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                logger.logWithException(ReportLogger.errorLevel, AccountManagerCallback.class, "Failed to add Google managed account to KNOX", e);
                result = false;
                resultBundle.putString("errorMessageKey", e.getMessage());
                reportResult();
            }
        }

        private void addKnoxPfwAccount() {
            final ComponentName deviceAdminReceiver = new ComponentName(context, "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
            workAccountSupport = new AndroidForWorkAccountSupport(context,
                    deviceAdminReceiver);
            logger.log(ReportLogger.infoLevel, ProvisioningTask.class, "Adding KNOX PFW account started");
            // onSuccess still depends on a readable GSF ID, through storeGsfIdResult.
            workAccountSupport.addAccount(googleAccountData, new WorkAccountAddedCallback() {
                @Override
                public void onError(WorkAccountAddedCallback.Error error) {
                    logger.log(ReportLogger.errorLevel, ProvisioningTask.class, "Failed to add KNOX PFW account, reason: " + error.toString());
                    result = false;
                    resultBundle.putString("errorMessageKey", error.toString());
                    reportResult();
                }

                @Override
                public void onSuccess(Account account, String authtoken) {
                    logger.log(ReportLogger.infoLevel, ProvisioningTask.class, "KNOX PFW account added successfully");
                    storeGsfIdResult();
                    reportResult();
                }
            });
        }

        /**
         * Reads the GSF ID from the com.google.android.gsf.gservices content provider.
         *
         * @return Gsf Id as a hex string or empty string if it cannot be read.
         */
        private String readGsfId() {
            logger.log(ReportLogger.debugLevel, ProvisioningTask.class, "Reading KNOX GSF ID from content://com.google.android.gsf.gservices");
            Uri googleProviderURI = Uri.parse("content://com.google.android.gsf.gservices");
            String[] paramValues = new String[]{"android_id"};
            try (Cursor cursor = context.getContentResolver().query(googleProviderURI, null, null, paramValues, null)) {
                // The value is read from column index 1, so a null cursor, a cursor with no rows
                // or one with fewer than two columns gives "".
                if (cursor != null && cursor.moveToFirst() && cursor.getColumnCount() >= 2) {
                    try {
                        // Turns the decimal value into hex: "255" becomes "ff", and "-1" becomes
                        // "ffffffffffffffff" because toHexString treats the long as unsigned.
                        String gsfIdResult = Long.toHexString(Long.parseLong(cursor.getString(1)));
                        logger.log(ReportLogger.debugLevel, ProvisioningTask.class, "KNOX GSF ID: " + gsfIdResult);
                        return gsfIdResult;
                    } catch (NumberFormatException e) {
                        logger.logWithException(ReportLogger.errorLevel, ProvisioningTask.class, "Unable to parse value " + cursor.getString(1) + " when trying to retrieve KNOX GSF ID", e);
                        return "";
                    }
                } else {
                    logger.log(ReportLogger.errorLevel, ProvisioningTask.class, "Empty value for KNOX GSF ID");
                    return "";
                }
            } catch (Exception e) {
                logger.logWithException(ReportLogger.errorLevel, ProvisioningTask.class, "An exception occurred when trying to retrieve KNOX GSF ID", e);
                return "";
            }
        }

        /**
         * The only path that does not read the GSF ID: onReady sets the result to true directly.
         */
        private void verifyKnoxPfwEnvironment() {
            final ComponentName deviceAdminReceiver = new ComponentName(context, "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
            workAccountSupport = new AndroidForWorkAccountSupport(context,
                    deviceAdminReceiver);
            logger.log(ReportLogger.infoLevel, ProvisioningTask.class, "PFW account environment for KNOX verification started");
            workAccountSupport.ensureWorkingEnvironmentWithDefaults(new WorkingEnvironmentCallback() {
                @Override
                public void onReady() {
                    logger.log(ReportLogger.infoLevel, ProvisioningTask.class, "PFW environment verification for KNOX PFW completed successfully");
                    result = true;
                    reportResult();
                }

                @Override
                public void onError(WorkingEnvironmentCallback.Error error) {
                    logger.log(ReportLogger.errorLevel, ProvisioningTask.class, "PFW environment verification for KNOX PFW failed, reason: " + error.toString());
                    result = false;
                    resultBundle.putString("errorMessageKey", error.toString());
                    reportResult();
                }
            });
        }

        /**
         * ensureWorkingEnvironment takes precedence, so if both flags are true only the
         * verification runs. The method returns at once, and the operation it started finishes
         * later in its callback.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            disableComponents();
            if (ensureWorkingEnvironment) {
                verifyKnoxPfwEnvironment();
            } else if (isGooglePlayAccount) {
                addKnoxPfwAccount();
            } else {
                addGoogleManagedAccount();
            }
            return null;
        }
    }
}
