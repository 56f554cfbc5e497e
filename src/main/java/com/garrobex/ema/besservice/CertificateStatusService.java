/*
 * Exposes a bound Android service whose binder takes certificate status requests from clients. It
 * checks the serial number, issuer, issuer key and response PendingIntent, and hands each valid
 * request to the shared JobDispatcher along with the application context. The caller gets a
 * result-code map back synchronously. The PendingIntent is passed to the dispatcher, which is left
 * to deliver the actual status.
 */
package com.garrobex.ema.besservice;

import dispatch.JobDispatcher;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.ReportLogger;

/**
 * The certificate status service.
 */
public class CertificateStatusService extends Service {

    private final ReportLogger reportLogger = ReportLogger.getInstance();

    /**
     * All request handling lives in this binder, and the same instance is returned to every bind.
     */
    private final ICertificateStatusService.Stub binder = new ICertificateStatusService.Stub() {

        // Invalid arguments are reported under key 1000; valid input yields the single key 0.
        private Map<Integer, String> validateInput(final String serialNumber, final String issuer,
                final String issuerKey, final PendingIntent response) {
            final Map<Integer, String> error = new HashMap<>();
            // serialNumber, issuer and issuerKey must be non-null, since trim() runs before the
            // emptiness test; whitespace-only values count as empty.
            if (TextUtils.isEmpty(serialNumber.trim())) {
                reportLogger.log(ReportLogger.infoLevel, getClass(),
                        "Invalid serial number provided.");
                // Every failed check writes to the same key, so only the last failing name
                // survives: an empty issuer plus a null response yields {1000: "response"}.
                error.put(1000, "serialNumber");
            }
            if (TextUtils.isEmpty(issuer.trim())) {
                reportLogger.log(ReportLogger.infoLevel, getClass(),
                        "Invalid issuer provided.");
                error.put(1000, "issuer");
            }
            if (TextUtils.isEmpty(issuerKey.trim())) {
                reportLogger.log(ReportLogger.infoLevel, getClass(),
                        "Invalid issuer key provided.");
                error.put(1000, "issuerKey");
            }
            if (response == null) {
                reportLogger.log(ReportLogger.infoLevel, getClass(),
                        "Invalid response intent number provided.");
                error.put(1000, "response");
            }
            // The success marker is added only when no check failed, so the map never holds both
            // keys.
            if (error.size() == 0) {
                error.put(0, "");
            }
            return error;
        }

        @Override
        public Map<Integer, String> requestCertificateStatus(final String serialNumber,
                final String issuer, final String issuerKey,
                final List<String> crlDistributionPoints, final PendingIntent response) {
            final Map<Integer, String> error = validateInput(serialNumber, issuer, issuerKey,
                    response);
            // Dispatch happens only for the exact success map {0: ""}; the crlDistributionPoints
            // list is forwarded without any check.
            if (error.size() == 1 && error.containsKey(0)) {
                JobDispatcher.getInstance()
                        .requestCertificateStatus(getApplicationContext(), serialNumber, issuer,
                                issuerKey, crlDistributionPoints, response);
            }
            // The same map is returned whether or not a job was dispatched, so callers detect
            // success by key 0.
            return error;
        }

    };

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
