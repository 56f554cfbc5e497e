/*
 * Job that takes the gdAuthToken extra from its intent, wraps it as a single config item in a
 * GoodSdkInfo and reports it through the MDM interface. An MdmException from the report is
 * rethrown as an EmaException with UNKNOWN_ERROR. The token is marked as sent only when the report
 * returns normally.
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.MdmException;
import com.brarovia.mdm.v1.dto.GoodSdkInfo;

import app.ServiceContainer;
import app.device2.NetworkException;
import z.EmaException;
import logging.ReportLogger;

/**
 * Async job that delivers the Good SDK auth token taken from the intent extras.
 */
public class DeliverGoodSdkInfoJob extends Job {
    /**
     * The intent is kept whole, and its extras are read only when execute runs.
     */
    private final Intent intent;

    public DeliverGoodSdkInfoJob(Intent intent, CompletionHandler completionHandler,
                                 JobPriority priority) {
        super(completionHandler, priority);
        ReportLogger.getInstance();
        this.intent = intent;
    }

    @Override
    protected void execute() throws NetworkException, EmaException {
        Bundle bundle = intent.getExtras();
        final String authToken;
        // Null or empty extras give an empty token instead of failing, but a non-empty bundle
        // without gdAuthToken still yields null from getString.
        if (bundle != null && !bundle.isEmpty()) {
            authToken = bundle.getString("gdAuthToken");
        } else {
            authToken = "";
        }
        GoodSdkInfo sdkInfo = new GoodSdkInfo();
        sdkInfo.getItem().add(BDMIUtils.createConfigItem("gdAuthToken", authToken));
        try {
            ServiceContainer.getInstance().getMdmFactory().getInterface().reportSdkInfo(sdkInfo);
        } catch (MdmException e) {
            throw new EmaException(ErrorCode.UNKNOWN_ERROR, e.getMessage(), e);
        }
        // The auth token is marked as sent only after the push returned without throwing.
        ServiceContainer.getInstance().getGoodDynamicsActivation().markGdAuthTokenSent();
    }

    @Override
    protected String getJobName() {
        return "DeliverGoodSdkInfoJob";
    }
}
