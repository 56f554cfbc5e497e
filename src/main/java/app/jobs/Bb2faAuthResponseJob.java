/*
 * Sends a two-factor authentication response built from the string extras of the triggering intent
 * and reports the outcome as an integer status. Each String extra becomes one config item in an
 * ItemList submitted to the server. The status is returned in the result bundle under "RESULT".
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.ServerRequestException;
import com.brarovia.mdm.v1.dto.ItemList;

import app.ServiceContainer;
import logging.ReportLogger;

/**
 * This class handles an attempt to send a two-factor authentication response
 */
public class Bb2faAuthResponseJob extends ResultJob {

    private final Bundle extras;

    public Bb2faAuthResponseJob(Intent intent, CompletionHandler handler, JobPriority priority) {
        super(intent, handler, priority);

        extras = intent.getExtras();
    }

    @Override
    protected boolean canRun() {
        return !hasFailedUpgrade();
    }

    @Override
    protected Bundle computeResult() {

        // Build ItemList to send to server
        ItemList response = new ItemList();
        // Bundle.getString returns null for extras whose value is not a String, so those keys are
        // left out of the response.
        for (String key : extras.keySet()) {
            String value = extras.getString(key);
            if (value != null) {
                response.getItem().add(BDMIUtils.createConfigItem(key, extras.getString(key)));
            }
        }

        // Status codes: 0 means the server accepted the response, 1 means the server refused it as
        // forbidden, and 2 means any other failure.
        int result;
        try {
            ServiceContainer.getInstance().getMdmFactory().getInterface().submitBb2faResponse(response);

            result = 0;

        } catch (ServerRequestException e) {

            // Only REQUEST_FORBIDDEN maps to 1. Every other ServerRequestException code gives the
            // same 2 as an unexpected exception.
            if (e.code == ServerRequestException.ErrorCode.REQUEST_FORBIDDEN) {
                result = 1;

            } else {
                result = 2;
            }

            logger.logException(e);

        } catch (Exception e) {

            result = 2;

            logger.log(ReportLogger.warningLevel, Bb2faAuthResponseJob.class, "Unable to send BB2FA response to the server");

            logger.logException(e);
        }

        final Bundle bundle = new Bundle();
        bundle.putInt("RESULT", result);

        return bundle;
    }

    @Override
    protected String getJobName() {
        return "Bb2faAuthResponseJob";
    }
}
