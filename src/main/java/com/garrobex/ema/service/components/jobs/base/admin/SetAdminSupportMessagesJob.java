/*
 * Stores the support message map carried in an intent under "messageTypesMap" through the service
 * container's support message sync. It then returns an empty result bundle to the ResultReceiver
 * that was taken from the same intent.
 */
package com.garrobex.ema.service.components.jobs.base.admin;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import app.ServiceContainer;
import app.jobs.JobPriority;
import app.jobs.ResultReceiverJob;

import java.util.HashMap;

public class SetAdminSupportMessagesJob extends ResultReceiverJob {

    private final Intent intent;

    public SetAdminSupportMessagesJob(Intent intent, CompletionHandler callback, JobPriority priority) {
        // Requires the intent to have extras; the receiver is read from the "ResultReceiver" key.
        super((ResultReceiver) intent.getExtras().getParcelable("ResultReceiver"), callback, priority);
        this.intent = intent;
    }
    @Override
    protected String getJobName() {
        return "SetAdminSupportMessagesJob";
    }

    @Override
    protected Bundle buildResult() {
        Bundle arguments = intent.getExtras();
        // When the extras are empty or have no map, nothing is stored, but an empty Bundle is
        // still returned.
        if (!arguments.isEmpty() && arguments.get("messageTypesMap") != null) {
            HashMap messageTypesMap = (HashMap) arguments.get("messageTypesMap");
            ServiceContainer.getInstance().getSupportMessageSync().storeSupportMessages(messageTypesMap);
        }
        return new Bundle();
    }
}
