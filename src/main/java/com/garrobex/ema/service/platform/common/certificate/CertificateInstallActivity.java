/*
 * Shows the user a certificate's name and password, then hands the certificate bytes to the system
 * credential installer and reports whether the install worked. onCreate reads the type, name,
 * password and data from the intent. The first onResume shows a dialog that cannot be cancelled;
 * its button sets installRequested and calls onResume again, which starts the KeyChain install
 * screen for a result. onActivityResult treats RESULT_OK as installed; a non-OK result that
 * returns very quickly starts polling until the installer has left, and then searches the Android
 * CA store for CA certificates. The outcome goes to CertificateInstallLauncher.publishResult as a
 * null status for success or a message for failure, and then the activity finishes.
 */
package com.garrobex.ema.service.platform.common.certificate;

import util.PlatformCompat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.KeyChain;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.emalib.util.CertType;
import com.garrobex.emalib.util.SecureCharValue;
import com.brarovia.mobilefusion.client.R;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.security.cert.X509Certificate;

import dialogs.DialogHelper;
import logging.ReportLogger;

/**
 * The class assists in installing certificates that require a user action.
 * It displays the certificate data in a UI prompt and then opens the device's
 * credential installation screen.
 *
 */
public class CertificateInstallActivity extends Activity {

    /**
     * Intent extra keys: the type and password are read as Parcelables (CertType,
     * SecureCharValue), the name as a String and the data as a byte array.
     */
    public static final String CERTIFICATE_TYPE = "CERTIFICATE_TYPE";
    public static final String CERTIFICATE_NAME = "CERTIFICATE_NAME";
    public static final String CERTIFICATE_PASSWORD = "CERTIFICATE_PASSWORD";
    public static final String CERTIFICATE_DATA = "CERTIFICATE_DATA";
    /**
     * Request code for the installer; onActivityResult ends with an error status for any other
     * code.
     */
    private static final int TRUSTED_CREDENTIALS_REQUEST = 1;
    /**
     * Used both as the delay before the first installer check and as the interval between later
     * checks.
     */
    private static final int DELAY_BEFORE_PROCESS_MS = 500;
    /**
     * A non-OK result that arrives sooner than this after launch starts a store check instead of
     * counting as a failure; for example, a result at 150 ms polls, while one at 900 ms is
     * reported as not added.
     */
    private static final int INSTALL_THRESHOLD_MS = 200;

    private final ReportLogger reportLogger = ReportLogger.getInstance();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private CertType certType;
    private String certificateName;
    private SecureCharValue certificatePassword;
    private byte[] certificateData;
    /**
     * installed and resultReceived stop onResume from starting the installer again, dialogShown
     * limits the dialog to one showing, and installRequested is set only by the dialog button.
     */
    private boolean installed = false;
    private boolean resultReceived = false;
    private boolean dialogShown = false;
    private boolean installRequested = false;
    private Date installStartTime = null;
    /**
     * Stays null on success; any non-null value is the failure text that gets published.
     */
    private String statusMessage = null;

    private void showCredentialDialog() {
        AlertDialog.Builder alertDialogBuilder = DialogHelper.createDefaultDialog(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = findViewById(R.id.credential_notification);
        View dialogLayout = inflater.inflate(R.layout.credential_notification, layout, false);
        TextView showPasswordTextView = dialogLayout.findViewById(R.id.credential_notification_cert_password_value);
        // A null password hides the password row and shows no notice, while a present but empty
        // password hides the row and shows the empty-password notice instead.
        if (certificatePassword == null || certificatePassword.isEmpty()) {
            dialogLayout.findViewById(R.id.credential_notification_cert_password).setVisibility(View.GONE);
            showPasswordTextView.setVisibility(View.GONE);
            if (certificatePassword != null) {
                dialogLayout.findViewById(R.id.credential_notification_empty_cert_password).setVisibility(View.VISIBLE);
            }
        } else {
            showPasswordTextView.setText(certificatePassword.getChars(), 0, certificatePassword.getChars().length);
        }
        CheckBox checkBox = dialogLayout.findViewById(R.id.credential_notification_check_box);
        alertDialogBuilder.setView(dialogLayout);
        TextView textView = dialogLayout.findViewById(R.id.credential_notification_cert_name);
        textView.setText(certificateName);
        Dialog dialog = alertDialogBuilder.create();
        Button button = (Button) dialogLayout.findViewById(R.id.credential_notification_button);
        // The button starts disabled, and the checkbox listener keeps it enabled only while the
        // box is checked.
        button.setEnabled(false);

        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> updateButtonEnabled(button, buttonView, isChecked));
        button.setOnClickListener(v -> onInstallClicked(dialog, v));
        // Because the dialog cannot be cancelled, the install button is the only way forward from
        // it.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * A null statusMessage is published as success, and the publish happens while holding the
     * launcher class lock. finish() then leads to onDestroy, which publishes again only when
     * neither installed nor statusMessage is set, so an outcome already reported here is not sent
     * twice.
     */
    private void reportResultAndFinish() {
        if (statusMessage != null) {
            reportLogger.log(ReportLogger.warningLevel, this.getClass(), statusMessage);
        }

        synchronized (CertificateInstallLauncher.class) {
            CertificateInstallLauncher.publishResult(statusMessage);
        }

        finish();
    }

    private void onInstallClicked(Dialog dialog, View view) {
        dialog.cancel();
        // The flag must be set before onResume runs so that onResume takes the branch that starts
        // the installer rather than the dialog branch.
        installRequested = true;
        onResume();
    }

    private static void updateButtonEnabled(Button button, CompoundButton buttonView, boolean isChecked) {
        button.setEnabled(isChecked);
    }

    /**
     * Returns true if any running task's top activity component string contains the installer
     * package name, and false for an empty task list.
     */
    private boolean isCertInstallerRunning() {
        String packageName = "com.android.certinstaller";
        ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(Integer.MAX_VALUE);
        boolean isInstallerRunning = false;
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).topActivity.toString().contains(packageName)) {
                isInstallerRunning = true;
                break;
            }
        }
        return isInstallerRunning;
    }

    private void verifyAfterInstallerExits() {
        if (isCertInstallerRunning()) {
            // Reschedules itself every 500 ms for as long as the installer is found; verification
            // runs only once it is gone.
            handler.postDelayed(this::verifyAfterInstallerExits, DELAY_BEFORE_PROCESS_MS);
            return;
        }
        if (verifyInstalledCertificate()) {
            installed = true;
            reportLogger.log(ReportLogger.infoLevel, this.getClass(), "Credential is done: " + certificateName);
        } else {
            statusMessage = "Credential not added: " + certificateName;
            reportLogger.log(ReportLogger.warningLevel, this.getClass(), statusMessage);
        }
        reportResultAndFinish();
    }

    /**
     * Only CA certificates are actually checked: the bytes are parsed, and each alias in
     * AndroidCAStore is compared by issuer DN, subject DN and public key. For any other type it
     * logs that it cannot tell and returns true, so the caller marks the credential installed. Any
     * parse or store exception gives false.
     */
    private boolean verifyInstalledCertificate() {
        boolean success = true;
        if (certType == CertType.CA) {
            X509Certificate certificate;
            try {
                certificate = X509Certificate.getInstance(certificateData);
                KeyStore androidCAStore = KeyStore.getInstance("AndroidCAStore");
                if (androidCAStore == null) {
                    success = false;
                } else {
                    androidCAStore.load(null, null);

                    // Reset before the scan so that an empty store or a store with no match counts
                    // as failure.
                    success = false;
                    for (Enumeration<String> aliases = androidCAStore.aliases(); aliases.hasMoreElements(); ) {
                        String alias = aliases.nextElement();
                        java.security.cert.X509Certificate nextCert = (java.security.cert.X509Certificate) androidCAStore.getCertificate(alias);
                        if (nextCert.getIssuerDN().equals(certificate.getIssuerDN())
                                && nextCert.getSubjectDN().equals(certificate.getSubjectDN())
                                && nextCert.getPublicKey().equals(certificate.getPublicKey())) {
                            reportLogger.log(ReportLogger.infoLevel, this.getClass(), "Certs match - certificate was installed successfully");
                            success = true;
                            break;
                        }
                    }
                }
            } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | javax.security.cert.CertificateException e) {
                reportLogger.logException(e);
                success = false;
            }
        } else {
            reportLogger.log(ReportLogger.warningLevel, this.getClass(), "Cannot determine if user certificate with name " + certificateName + " has been installed");
        }
        return success;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == TRUSTED_CREDENTIALS_REQUEST) {
            // Forwards the installer's code as this activity's result; the fast path below
            // replaces it with RESULT_OK.
            setResult(resultCode);
            if (resultCode != Activity.RESULT_OK) {
                long timeElapsed;
                if (installStartTime != null) {
                    timeElapsed = new Date().getTime() - installStartTime.getTime();
                } else {
                    // With no start time, the elapsed time equals the threshold, so the check
                    // below (200 < 200) fails and the result counts as not added.
                    timeElapsed = INSTALL_THRESHOLD_MS;
                }
                // Set before either branch so that a later onResume never starts the installer
                // again.
                resultReceived = true;
                if (timeElapsed < INSTALL_THRESHOLD_MS) {
                    setResult(RESULT_OK);
                    // Checks every 500 ms and goes on only once the installer is no longer running.
                    handler.postDelayed(this::verifyAfterInstallerExits, DELAY_BEFORE_PROCESS_MS);
                    return;
                } else {
                    statusMessage = "Credential not added: " + certificateName;
                    reportLogger.log(ReportLogger.warningLevel, this.getClass(), statusMessage);
                }
            } else {
                // statusMessage stays null here, so a success is published.
                installed = true;
                reportLogger.log(ReportLogger.infoLevel, this.getClass(), "Credential is added: " + certificateName);
            }
        } else {
            statusMessage = "Unknown request code: " + requestCode;
            reportLogger.log(ReportLogger.errorLevel, this.getClass(), statusMessage);
        }

        reportResultAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DialogHelper.initGoodSdk(getApplicationContext(), this);

        setContentView(R.layout.certificate_install);

        // Cleared on every create, so each new instance starts at the dialog step.
        dialogShown = false;
        installRequested = false;
        installed = false;

        Intent intent = getIntent();
        // API 33 and later use the typed getParcelableExtra; older versions go through
        // PlatformCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            certType = intent.getParcelableExtra(CERTIFICATE_TYPE, CertType.class);
        } else {
            certType = (CertType) PlatformCompat.getParcelableExtra(intent, CERTIFICATE_TYPE);
        }

        if (certType != CertType.CA && certType != CertType.USER) {
            //do nothing
        }

        certificateName = intent.getStringExtra(CERTIFICATE_NAME);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            certificatePassword = intent.getParcelableExtra(CERTIFICATE_PASSWORD, SecureCharValue.class);
        } else {
            certificatePassword = (SecureCharValue) PlatformCompat.getParcelableExtra(intent, CERTIFICATE_PASSWORD);
        }

        // Passed unchanged to the installer, as EXTRA_CERTIFICATE for CA or EXTRA_PKCS12 for USER.
        certificateData = intent.getByteArrayExtra(CERTIFICATE_DATA);

    }

    @Override
    protected void onDestroy() {
        // Removes pending installer checks so that verifyAfterInstallerExits cannot run on a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (isChangingConfigurations()) {
            // The recreated screen goes on with the same install and password.
            super.onDestroy();
            return;
        }
        // Publishes a failure only when no outcome has been reported yet: a reported failure
        // leaves statusMessage set, and a success leaves installed true.
        if (!installed && statusMessage == null) {
            statusMessage = "CertInstallDialog destroyed - cert not installed";
            reportLogger.log(ReportLogger.warningLevel, this.getClass(), statusMessage);
            CertificateInstallLauncher.publishResult(statusMessage);
        }
        if (certificatePassword != null) {
            certificatePassword.wipe();
        }
        super.onDestroy();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onResume() {
        // After the button is pressed, the installer starts only if no result has come back yet.
        // installStartTime is stamped just before the launch so that onActivityResult can measure
        // how long it took.
        if (installRequested) {
            if (!installed && !resultReceived) {
                Intent intent = KeyChain.createInstallIntent();
                // If the type is neither CA nor USER, no certificate bytes are attached, only the
                // name.
                if (certType == CertType.CA) {
                    intent.putExtra(KeyChain.EXTRA_CERTIFICATE, certificateData);
                } else if (certType == CertType.USER) {
                    intent.putExtra(KeyChain.EXTRA_PKCS12, certificateData);
                }
                intent.putExtra(KeyChain.EXTRA_NAME, certificateName);
                installStartTime = new Date();
                startActivityForResult(intent, TRUSTED_CREDENTIALS_REQUEST);
                return;
            }
        } else if (!dialogShown) {
            showCredentialDialog();
            dialogShown = true;
        }
        super.onResume();
    }
}
