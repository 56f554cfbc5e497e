package app.jobs;

import android.content.Intent;
import android.os.Bundle;
import app.ServiceContainer;
import app.device2.ConfigurationException;

/**
 * Sends the profile owner's certificate signing request to the server.
 */
public class SendCsrForPoJob extends ResultJob {
    private final String csrRequest;

    public SendCsrForPoJob(final ServiceContainer container, final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(intent, handler, priority);
        csrRequest = intent.getStringExtra("csr.request.key");
    }

    /**
     * The management server this client talks to signs no profile owner CSR (the MDM interface has
     * no such call), so the caller gets an error result.
     */
    @Override
    protected Bundle computeResult() throws ConfigurationException {
        throw new ConfigurationException("No CSR signing for the profile owner request of " + csrRequest.length() + " chars", null);
    }

    @Override
    protected String getJobName() {
        return "SendCsrForPoJob";
    }
}
