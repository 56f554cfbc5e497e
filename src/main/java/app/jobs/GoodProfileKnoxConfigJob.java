package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import app.ServiceContainer;

import app.device2.ServiceException;

public class GoodProfileKnoxConfigJob extends ResultJob {

    public GoodProfileKnoxConfigJob(Intent intent, CompletionHandler onCompletionHandler, JobPriority priority) {
        super(intent, onCompletionHandler, priority);
    }

    @Override
    protected Bundle computeResult() throws ServiceException {
        ServiceContainer.getInstance().getGoodDynamicsActivation().requestExtensionActivation();
        // Success is reported with code 0 and a null bundle; a ServiceException goes out as
        // an error result instead.
        return null;
    }

    @Override
    protected String getJobName() {
        return "ConfigureGoodProfileInKnoxContainerJob";
    }
}
