/*
 * Installs certificate credentials that come with passwords, taking the list from the triggering
 * intent. The constructor reads a nested bundle and the list inside it, both under the
 * CERTIFICATE_WITH_PASSWORD key name. computeResult passes the list to the CertificateInstaller
 * and, when installation does not throw, returns the list in the result bundle.
 */
package app.jobs;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.garrobex.ema.uiservicecontract.CertificateWithPasswordStateDate;
import com.garrobex.emalib.util.StateKey;
import util.PlatformCompat;
import app.credentials.CertificateInstaller;
import errors.CertInstallException;

import java.util.ArrayList;

/**
 * This class verifies and installs credentials with passwords
 */
public class VerifyAndInstallCertificatesWithPasswordJob extends ResultJob {
    private final CertificateInstaller installer;
    private final ArrayList<CertificateWithPasswordStateDate> certificates;

    public VerifyAndInstallCertificatesWithPasswordJob(Intent intent, CertificateInstaller installer, CompletionHandler handler,
                                                       JobPriority priority) {
        super(intent, handler, priority);

        this.installer = installer;
        final ArrayList<CertificateWithPasswordStateDate> certsWithPassword;
        // The list sits one level down. The outer extra is a Bundle, and the ArrayList is stored
        // inside it under the same key name.
        final Bundle bundle = intent.getBundleExtra(StateKey.CERTIFICATE_WITH_PASSWORD.name());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            certsWithPassword = (bundle != null)
                    ? bundle.getParcelableArrayList(StateKey.CERTIFICATE_WITH_PASSWORD.name(),
                    CertificateWithPasswordStateDate.class) : null;
        } else {
            certsWithPassword = (bundle != null)
                    ? PlatformCompat.getParcelableArrayList(bundle, StateKey.CERTIFICATE_WITH_PASSWORD.name()) : null;
        }
        // Without the outer bundle this stays null, and computeResult then returns an empty bundle
        // without calling the installer.
        this.certificates = certsWithPassword;
    }

    @Override
    protected Bundle computeResult() throws CertInstallException {

        Bundle result = new Bundle();

        if (this.certificates != null) {
            // Installation runs first, and if it throws CertInstallException no list is added to the
            // result. On success the same list is returned under the same key.
            installer.installCertificateCredentials(this.certificates);
            result.putParcelableArrayList(StateKey.CERTIFICATE_WITH_PASSWORD.name(), this.certificates);
        }

        // When there are no certificates, or installation throws, the caller receives no
        // CERTIFICATE_WITH_PASSWORD entry.
        return result;
    }

    @Override
    protected String getJobName() {
        return "VerifyAndInstallCertificatesWithPasswordJob";
    }
}
