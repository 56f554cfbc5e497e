/*
 * Passes an account-add result intent to the PIM profile applier. It reads the status, account id
 * and email address extras, and acts only when the intent action maps to
 * EXCHANGE_ACCOUNT_ADD_RESULT. Any other action is logged at info level and ignored.
 */
package app.jobs;

import android.content.Intent;

import app.ServiceContainer;

import com.garrobex.ema.service.platform.common.pim.PimException;

import logging.ReportLogger;

public class KnoxPimEventJob extends Job {
    private final Intent intent;

    public KnoxPimEventJob(Intent intent, CompletionHandler completionHandler, JobPriority priority) {
        super(completionHandler, priority);
        this.intent = intent;
    }

    @Override
    protected void execute() throws PimException {
        // Defaults for absent extras are status 0, account id -1 and a null email address. They
        // are passed through unchanged.
        final int status = intent.getIntExtra("com.samsung.android.knox.intent.extra.STATUS", 0);
        final long accountId = intent.getLongExtra("com.samsung.android.knox.intent.extra.ACCOUNT_ID", -1);
        final String emailAddr = intent.getStringExtra("com.samsung.android.knox.intent.extra.EMAIL_ADDRESS");
        final String action = intent.getAction();

        final JobAction jobAction = JobAction.fromString(action);
        if (JobAction.EXCHANGE_ACCOUNT_ADD_RESULT == jobAction) {
            // A PimException thrown here propagates out of execute, as its throws clause allows.
            ServiceContainer.getInstance().getPimProfileApplier().handleKnoxAddResult(status, accountId, emailAddr);
        } else {
            logger.log(ReportLogger.infoLevel, KnoxPimEventJob.class, "Invalid intent action.");
        }
    }

    @Override
    protected String getJobName() {
        return "KnoxPIMEventJob";
    }
}
