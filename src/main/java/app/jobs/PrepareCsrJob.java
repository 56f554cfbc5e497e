package app.jobs;

import android.content.Intent;
import android.os.Bundle;
import app.device2.ConfigurationException;
import com.garrobex.ema.service.platform.PlatformManager;

/**
 * Prepares a certificate signing request for the token the caller gave.
 */
public class PrepareCsrJob extends ResultJob {
    private final String token;

    public PrepareCsrJob(final PlatformManager platformManager, final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(intent, handler, priority);
        token = intent.getStringExtra("token");
    }

    /** Runs during enrollment, before activation, so the activated check of Job.canRun does not apply. */
    @Override
    protected boolean canRun() {
        return !hasFailedUpgrade();
    }

    /**
     * The management server this client talks to signs no profile owner CSR (the MDM interface has
     * no such call), so the caller gets an error result.
     */
    @Override
    protected Bundle computeResult() throws ConfigurationException {
        throw new ConfigurationException("No CSR signing for token " + token, null);
    }

    @Override
    protected String getJobName() {
        return "PrepareCsrJob";
    }
}
