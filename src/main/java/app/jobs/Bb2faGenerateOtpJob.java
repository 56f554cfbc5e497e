/*
 * Produces a result bundle for a one-time password. When the OTP manager returns null, only
 * SEED_EXISTS=false is set; otherwise SEED_EXISTS=true is set along with the code under "OTP" and
 * its remaining lifetime in milliseconds under "REMAINING_MS".
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import app.ServiceContainer;
import app.otp.Bb2faOtpManager;

public class Bb2faGenerateOtpJob extends ResultJob
{
    public Bb2faGenerateOtpJob(Intent intent, CompletionHandler handler, JobPriority jobInfo)
    {
        super(intent, handler, jobInfo);
    }

    /**
     * Replaces the inherited canRun, so the failed-upgrade flag is the only thing that can block
     * this job.
     */
    @Override
    protected boolean canRun()
    {
        return !hasFailedUpgrade();
    }

    @Override
    protected Bundle computeResult()
    {
        Bundle b = new Bundle();

        ServiceContainer services = ServiceContainer.getInstance();
        final Bb2faOtpManager.OtpResult otpState = services.getBb2faOtpManager().generateOtp();
        if (otpState == null)
        {
            b.putBoolean("SEED_EXISTS", false);
        }
        else
        {
            b.putBoolean("SEED_EXISTS", true);
            b.putString("OTP", otpState.getOtp());
            b.putLong("REMAINING_MS", otpState.getRemainingMillis());
        }

        return b;
    }

    @Override
    protected String getJobName()
    {
        return "Bb2faGenerateOtpJob";
    }
}
