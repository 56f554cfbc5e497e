/*
 * Reads an app id, version id, base URL and hosted flag from the launching intent when the job is
 * built. It then asks the app manager to build that app's bundle, which ResultJob sends back with
 * code 0.
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import app.ServiceContainer;

public class ApplicationDetailsJob extends ResultJob {

    private final String appId;
    private final String appVersionId;
    private final String baseUrl;
    private final boolean isAppHosted;

    public ApplicationDetailsJob(Intent intent, CompletionHandler onCompletionHandler, JobPriority priority) {
        super(intent, onCompletionHandler, priority);
        appId = intent.getStringExtra("appId");
        appVersionId = intent.getStringExtra("appVersionId");
        baseUrl = intent.getStringExtra("baseUrl");
        // A missing flag defaults to false, and missing string extras arrive as null and are
        // passed on unchanged.
        isAppHosted = intent.getBooleanExtra("isAppHosted", false);
    }

    @Override
    protected Bundle computeResult() {
        return ServiceContainer.getInstance().getAppManager().buildAppBundle(appId, appVersionId, baseUrl, isAppHosted);
    }

    @Override
    protected String getJobName() {
        return "ApplicationDetailsJob";
    }
}
