package app.jobs;

import android.content.Intent;
import android.os.Bundle;
import app.ServiceContainer;
import app.device2.NetworkException;
import com.garrobex.emalib.util.MdmException;
import x1.XmlPayloadUtils;

/**
 * Sends the profile owner's certificate signing request to the server.
 */
public class SendCsrForPoJob extends ResultJob {
    private final ServiceContainer container;
    private final String csrRequest;

    public SendCsrForPoJob(final ServiceContainer container, final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(intent, handler, priority);
        this.container = container;
        csrRequest = intent.getStringExtra("csr.request.key");
    }

    /**
     * Runs while the work profile's enrolment goes on, before this side's activation is complete, so the activated
     * check of Job.canRun does not apply.
     */
    @Override
    protected boolean canRun() {
        return !hasFailedUpgrade();
    }

    /**
     * The server signs the work profile's request for this enrolled device; its answer, the
     * CertificateSigningResponse in the client's XML, goes back to the profile for its activation.
     */
    @Override
    protected Bundle computeResult() throws NetworkException, MdmException {
        Bundle result = new Bundle();
        result.putString("csr.response.key", XmlPayloadUtils.toXml(container.getMdmFactory().getInterface().requestProfileOwnerCertificate(csrRequest)));
        return result;
    }

    @Override
    protected String getJobName() {
        return "SendCsrForPoJob";
    }
}
