package app.jobs;

import android.content.Intent;

import activation.GoodDynamicsActivation;

import com.garrobex.ema.service.persistence.Db;

/**
 * Keeps the Good device id that the personal side read from the SDK and sends it to the server.
 */
public class SendGoodDeviceIdJob extends Job {

    private final GoodDynamicsActivation activation;
    private final String goodDeviceId;

    public SendGoodDeviceIdJob(GoodDynamicsActivation activation, Db db, Intent intent,
                               CompletionHandler completionHandler, JobPriority priority) {
        super(completionHandler, priority);
        this.activation = activation;
        this.goodDeviceId = intent.getStringExtra("goodDeviceId");
    }

    @Override
    protected void execute() {
        // The id comes raw from the SDK, so both the stored and the sent copy are encoded.
        activation.storeGoodDeviceId(goodDeviceId);
        activation.sendGoodDeviceId(goodDeviceId, true);
    }

    @Override
    protected String getJobName() {
        return "SendGoodDeviceIdJob";
    }
}
