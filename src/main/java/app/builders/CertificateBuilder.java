package app.builders;

import app.credentials.CertificateInstaller;
import com.garrobex.ema.uiservicecontract.CertificateWithPasswordStateDate;
import errors.CertInstallException;
import wifi.ProfileException;

import java.util.ArrayList;

/**
 * Lists the certificates that wait for a password from the user, one NOT_VERIFIED entry per
 * certificate name.
 */
public class CertificateBuilder {

    public ArrayList<CertificateWithPasswordStateDate> build(CertificateInstaller installer) throws ProfileException {
        final ArrayList<CertificateWithPasswordStateDate> certificates = new ArrayList<>();
        try {
            for (String alias : installer.getPendingCertificateIds()) {
                certificates.add(new CertificateWithPasswordStateDate(alias));
            }
        } catch (CertInstallException e) {
            throw new ProfileException("Failed to read certificates waiting for a password", e);
        }
        return certificates;
    }
}
