/*
 * Passes the group name, credential name and credential id extras to the profile manager's
 * certificate import, and reports true in the result bundle once that call returns.
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import app.ServiceContainer;

public final class ImportSmartCredentialCertJob extends ResultJob {

    private final  Intent intent;

    public ImportSmartCredentialCertJob(final Intent intent, final CompletionHandler onCompletionHandler, final JobPriority priority) {
        super(intent, onCompletionHandler, priority);
        this.intent = intent;
    }

    @Override
    protected Bundle computeResult()  {
        final Bundle result = new Bundle();

        ServiceContainer
            .getInstance()
            .getProfileManager()
            .importSmartCredentialCerts(
                intent.getStringExtra("smart.credential.group.name"),
                intent.getStringExtra("smart.credential.name"),
                intent.getStringExtra("smart.credential.id"));

        // No checked exception can leave computeResult, so false is never reported; an unchecked
        // failure reaches ResultJob.execute, which sends it as an error result instead.
        result.putBoolean("smart.credential.result", true);

        return result;
    }

    @Override
    protected String getJobName() {
        return "ImportSmartCredentialCertJob";
    }
}
