package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import app.ServiceContainer;

import java.util.HashMap;

/**
 * Stores the Good Dynamics key and certificate handed over by the personal side (key 1: private
 * key, key 2: certificate) and starts the foreground service once they are in place.
 */
public class StoreGoodCertAndInitJob extends Job {

    private final HashMap<Integer, byte[]> certificateData;

    @SuppressWarnings("unchecked")
    public StoreGoodCertAndInitJob(Intent intent, CompletionHandler completionHandler, JobPriority priority) {
        super(completionHandler, priority);
        final Bundle bundle = intent.getBundleExtra("hashMap");
        certificateData = bundle != null
                ? (HashMap<Integer, byte[]>) bundle.getSerializable("hashMap")
                : (HashMap<Integer, byte[]>) intent.getSerializableExtra("hashMap");
    }

    @Override
    protected void execute() {
        ServiceContainer.getInstance().getGoodDynamicsActivation().storeGoodDeviceCertificate(certificateData);
    }

    @Override
    protected String getJobName() {
        return "StoreGoodCertAndInitJob";
    }
}
