/*
 * Provides a process-wide singleton that sends service requests through one of two HTTP runners,
 * each wrapping its own client with 60-second connect and read timeouts. The main runner's peer
 * certificate verification and retrying follow an entitlement. That entitlement is read at
 * construction, and the runner is rebuilt whenever the manager, registered as an entitlement
 * listener, hears it change. The second runner always verifies and retries. send picks the runner
 * by service name and submits a ServiceCall carrying the request, callback and retry delays.
 */
package serverselection;

import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import com.solmetro.gd.net.GDHttpClient;

import z2.EntitlementManager;

import app.http.HttpRequestRunner;
import app.http.RequestExecutor;

import apiclient.Request;
import apiclient.ServiceCall;

import apiclient.ApiResponse;
import apiclient.ResponseCallback;

import apiclient.RetryDelays;

import apiclient.HttpScheduler;

import launcherutil.GdLogger;

public class ServerRequestManager implements EntitlementManager.EntitlementListener {
    private EntitlementManager entitlementManager;
    private HttpRequestRunner executor;
    private HttpRequestRunner uemExecutor;

    private ServerRequestManager(EntitlementManager entitlementManager) {
        this.entitlementManager = entitlementManager;
        entitlementManager.addListener(this);
        boolean peerCertificateValidation = isCertificateValidationEnabled();
        GdLogger.logWarning(this, "constructor: creating RequestExecutor with peerVerification " + peerCertificateValidation);
        // Verification and retrying share one flag, so retrying is switched on only together with
        // verification.
        this.executor = createExecutor(peerCertificateValidation);
        this.executor.setRetrying(peerCertificateValidation);

        // This runner ignores the entitlement and is never rebuilt by onEntitlementChanged.
        this.uemExecutor = createUemExecutor(true);
        this.uemExecutor.setRetrying(true);

        GdLogger.logWarning(this,  "peer certificate UserEntitlementValuesFromServer: " + this.entitlementManager.entitlements.toString());
    }

    private HttpRequestRunner createUemExecutor(boolean peerVerification) {
        GdLogger.logWarning(this, "createUemExecutor");
        return createExecutor(peerVerification);
    }

    private boolean isCertificateValidationEnabled() {
        return entitlementManager.isEntitled("com.garrobex.feature.validatebemscertificate");
    }

    private GDHttpClient createClient(final boolean peerCertificateValidation) {
        GDHttpClient gdHttpClient = new GDHttpClient();
        if (peerCertificateValidation){
            GdLogger.logWarning(this, "Peer Verification Enabled");
        } else {
            GdLogger.logWarning(this, "Peer Verification Disabled");
            // Only the disabled case changes the client; otherwise verification stays at the
            // client's default.
            gdHttpClient.disablePeerVerification();
        }
        HttpParams httpParams = gdHttpClient.getParams();
        applyTimeouts(httpParams);
        return gdHttpClient;
    }

    private void applyTimeouts(HttpParams httpParams) {
        HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
        HttpConnectionParams.setSoTimeout(httpParams, 60000);
        // Stale checking tests a pooled connection before reuse, so a connection the server has
        // dropped is not handed to a request.
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, true);
    }

    private HttpRequestRunner createExecutor(boolean peerCertificateValidation) {
        GdLogger.logWarning(this, "createExecutor: creating RequestExecutor with peerVerification " + peerCertificateValidation);
        return new HttpScheduler(createClient(peerCertificateValidation), new RequestExecutor());
    }

    public static ServerRequestManager getInstance() {
        return RequestManagerHolder.instance;
    }

    public void send(Request request, RetryDelays<ApiResponse> delays, ResponseCallback listener) {
        HttpRequestRunner httpExecutor = this.executor;

        // App store requests always go through the executor with peer verification
        if ("com.garrobex.gdservice.appstore".equals(request.getServiceName())) {
            httpExecutor = this.uemExecutor;
        }

        GdLogger.logWarning(this,  "peer certificate verify: " + httpExecutor.getClient() + " Request: " + request.getServiceName() + request.getPath());
        httpExecutor.submit(new ServiceCall(request, listener, delays));
    }

    @Override
    public void onEntitlementChanged(final String packageName, final boolean enabled) {
        if (packageName.equals("com.garrobex.feature.validatebemscertificate")) {
            // send reads the field on every call, so only later send calls use the rebuilt runner.
            this.executor = createExecutor(enabled);
            this.executor.setRetrying(enabled);
        }
    }

    /**
     * The holder class delays building the singleton, and with it the entitlement lookup and both
     * runners, until getInstance is first called. Class initialization makes that construction
     * happen once.
     */
    private static final class RequestManagerHolder {
        private static final ServerRequestManager instance = new ServerRequestManager(EntitlementManager.getInstance());
    }
}
