/*
 * Checks the SSAM URL found in the intent's nested "value" bundle under "ssam_verify_url" with the
 * MDM interface. The URL and a validity flag are returned as SSAMCertData under
 * "key_result_verify_ssam_url". The flag is true only when verifySsamUrl returns without throwing.
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import app.ServiceContainer;
import com.garrobex.ema.uiservicecontract.SSAMCertData;

public class VerifySsamUrlJob extends ResultJob {

    private final Intent intent;

    public VerifySsamUrlJob(Intent intent, CompletionHandler handler, JobPriority priority) {
        super(intent, handler, priority);
        this.intent = intent;
    }

    /**
     * Verifies the SSAM URL.
     *
     * @return bundle containing the SSAMCertData verification result
     */
    @Override
    protected Bundle computeResult() {

        final Bundle result = new Bundle();
        boolean urlValid = false;

        final Bundle bundle = intent.getExtras();

        if (bundle != null) {

            // The URL is looked up inside a nested bundle, not read directly from the intent
            // extras.
            final Bundle data = bundle.getBundle("value");

            if (data != null) {

                final String sSSAMCertUrl = data.getString("ssam_verify_url");

                try {
                    ServiceContainer.getInstance().getMdmFactory().getInterface().verifySsamUrl(sSSAMCertUrl);
                    // This line is reached only when verification does not throw, so the result
                    // here always carries true.
                    urlValid = true;
                    result.putParcelable("key_result_verify_ssam_url", new SSAMCertData(sSSAMCertUrl, urlValid));
                } catch (Exception e) {
                    // Any exception from verification is absorbed, and the URL is reported with
                    // urlValid still false.
                    result.putParcelable("key_result_verify_ssam_url", new SSAMCertData(sSSAMCertUrl, urlValid));
                }
                return result;
            }
        }
        // With no extras or no nested "value" bundle, the result still has the key, holding a null
        // URL and false.
        result.putParcelable("key_result_verify_ssam_url", new SSAMCertData(null, urlValid));
        return result;
    }

    @Override
    protected String getJobName() {
        return "VerifySsamUrlJob";
    }
}
