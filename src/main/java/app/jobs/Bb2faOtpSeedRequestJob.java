/*
 * Asks the OTP manager to provision a seed and returns null instead of a result bundle; this job
 * neither reads nor reports the seed.
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import app.ServiceContainer;

public class Bb2faOtpSeedRequestJob extends ResultJob
{
    public Bb2faOtpSeedRequestJob(Intent intent, CompletionHandler handler, JobPriority jobInfo)
    {
        super(intent, handler, jobInfo);
    }

    @Override
    protected Bundle computeResult()
    {
        ServiceContainer services = ServiceContainer.getInstance();

        services.getBb2faOtpManager().provisionOtpSeed();

        return null;
    }

    @Override
    protected String getJobName()
    {
        return "Bb2faOtpSeedRequestJob";
    }
}
