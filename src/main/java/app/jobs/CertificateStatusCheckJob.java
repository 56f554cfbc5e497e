package app.jobs;

import android.app.PendingIntent;
import android.content.Intent;

import app.ServiceContainer;
import app.device2.NetworkException;

import com.brarovia.mdm.v1.dto.CertificateStatusRequest;

import java.util.List;

import x1.KnoxStatus;

import logging.ReportLogger;

/**
 * Asks the server for the status of the certificate a GD app named (serial number, issuer, issuer
 * key and CRL distribution points) and answers through the app's "response" pending intent.
 */
public class CertificateStatusCheckJob extends Job {

    private final String serialNumber;
    private final CertificateStatusRequest request = new CertificateStatusRequest();
    private final PendingIntent response;

    public CertificateStatusCheckJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
        serialNumber = intent.getStringExtra("serialNumber");
        request.setSerialNumber(serialNumber);
        request.setIssuer(intent.getStringExtra("issuer"));
        request.setIssuerKey(intent.getStringExtra("issuerKey"));
        request.setCrlDistributionPoints((List<String>) intent.getSerializableExtra("crlDistributionList"));
        response = intent.getParcelableExtra("response");
    }

    @Override
    protected void execute() throws NetworkException {
        final KnoxStatus status = ServiceContainer.getInstance().getMdmFactory().getInterface()
                .requestCertificateStatus(request);
        final Intent result = new Intent();
        result.putExtra("serialNumber", serialNumber);
        result.putExtra("status", String.valueOf(status.getStatus()));
        result.putExtra("errorCode", status.getErrorCode());
        try {
            response.send(ServiceContainer.getInstance().getContext(), 0, result);
        } catch (PendingIntent.CanceledException e) {
            logger.log(ReportLogger.warningLevel, getClass(), "Certificate status requester is gone");
        }
    }

    @Override
    protected String getJobName() {
        return "CertificateStatusCheckJob";
    }
}
