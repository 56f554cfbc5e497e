/*
 * Holds one KnoxEnterpriseLicenseManager and logs each license call before making it. The license
 * key itself is kept out of the log lines.
 */
package app.knox.policy;

import android.content.Context;

import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

public class LicenseManagerWrapper extends KnoxPolicyWrapper {

    private final KnoxEnterpriseLicenseManager licenseManager;

    /**
     * The getInstance line is logged before the manager is obtained, so it appears even if
     * getInstance throws.
     */
    public LicenseManagerWrapper(Context context) {
        logCall("getInstance");
        licenseManager = KnoxEnterpriseLicenseManager.getInstance(context);
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_KnoxEnterpriseLicenseManager.";
    }

    public void deActivateLicense(String license) {
        logCall("deActivateLicense. ");
        licenseManager.deActivateLicense(license);
    }

    public void activateLicense(String license) {
        logCall("activateLicense. ");
        licenseManager.activateLicense(license);
    }
}
