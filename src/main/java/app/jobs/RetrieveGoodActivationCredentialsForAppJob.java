/*
 * Result job that hands the ExtraData bundle from its intent to the Good Dynamics activation and
 * returns the credentials bundle built for another app. Parameter, network and MDM exceptions from
 * that call propagate out of computeResult.
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import com.garrobex.emalib.util.MdmException;

import activation.GoodDynamicsActivation;
import app.device2.InvalidParameterException2;
import app.device2.NetworkException;

public class RetrieveGoodActivationCredentialsForAppJob extends ResultJob {
    private final GoodDynamicsActivation activation;
    private final Bundle extraData;

    public RetrieveGoodActivationCredentialsForAppJob(GoodDynamicsActivation activation, Intent intent, CompletionHandler completionHandler, JobPriority priority) {
        super(intent, completionHandler, priority);
        this.activation = activation;
        // Read once at construction; a missing extra is stored as null and passed on as it is.
        extraData = intent.getBundleExtra("ExtraData");
    }

    @Override
    protected Bundle computeResult() throws InvalidParameterException2, NetworkException, MdmException {
        return activation.getCredentialsForOtherApp(extraData);
    }

    @Override
    protected String getJobName() {
        return "RetrieveGoodActivationCredentialsForAppJob";
    }
}
