package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import app.ServiceContainer;

import java.util.ArrayList;

/**
 * Stores the keyed app states that managed apps sent, through the application manager's feedback
 * sender. The feedback list travels inside the "applicationFeedback" Bundle.
 */
public class StoreAppFeedbackJob extends Job {

    private final ArrayList<Bundle> feedback;
    private final boolean immediate;

    public StoreAppFeedbackJob(Intent intent, CompletionHandler handler, JobPriority priority) {
        super(handler, priority);
        feedback = intent.getBundleExtra("applicationFeedback").getParcelableArrayList("applicationFeedback");
        immediate = intent.getBooleanExtra("immediate", false);
    }

    @Override
    protected void execute() {
        ServiceContainer.getInstance().getAppManager().sendFeedbackBundles(feedback, immediate);
    }

    @Override
    protected String getJobName() {
        return "StoreAppFeedbackJob";
    }
}
