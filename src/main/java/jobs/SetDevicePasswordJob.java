/*
 * Passes a password and a reset token taken from the intent to the verifyCredential call of the
 * platform restriction manager, then returns an empty bundle. An EmaException from that call
 * propagates out of buildResult.
 */
package jobs;

import util.PlatformCompat;

import app.ServiceContainer;
import app.jobs.ResultReceiverJob;
import app.jobs.Job;
import app.jobs.JobPriority;

import android.content.Intent;
import android.os.Bundle;

import com.garrobex.emalib.util.SecureCharValue;

import z.EmaException;

public class SetDevicePasswordJob extends ResultReceiverJob {

    /**
     * Both fields are read once in the constructor: password from the extras bundle, resetToken
     * through getByteArrayExtra. Either is null when its key is absent.
     */
    char[] password;
    byte[] resetToken;

    public SetDevicePasswordJob(final Intent intent,
                                final Job.CompletionHandler completionHandler,
                                final JobPriority priority) {
        super(PlatformCompat.getResultReceiver(intent.getExtras()), completionHandler, priority);
        password = intent.getExtras().getCharArray("PASSWORD_EXTRA");
        resetToken = intent.getByteArrayExtra("PASSWORD_RESET_TOKEN");
    }

    @Override
    protected Bundle buildResult() throws EmaException {
        ServiceContainer.getInstance().getPlatformManager().getRestrictionManager()
                .verifyCredential(new SecureCharValue(password), resetToken);
        return new Bundle();
    }

    @Override
    protected String getJobName() {
        return "SetDevicePasswordJob";
    }
}
