package app.jobs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.EmaServiceFacade;
import app.ServiceContainer;

/**
 * Picks the private key alias for a certificate request of the app with the given uid: the client
 * IdP certificate when the URI names the IdP, else the alias the certificate usage profiles give
 * that app for the URI, else the alias the request started with.
 */
public class GetCertificateAliasJob extends ResultJob {

    private final String initialAlias;
    private final Uri uri;
    private final int uid;

    public GetCertificateAliasJob(Intent intent, CompletionHandler handler, JobPriority priority) {
        super(intent, handler, priority);
        initialAlias = intent.getStringExtra("INITIAL_CERTIFICATE_ALIAS_EXTRA");
        uri = intent.getParcelableExtra("URI_EXTRA");
        uid = intent.getIntExtra("UID_EXTRA", -1);
    }

    @Override
    protected Bundle computeResult() {
        String alias = EmaServiceFacade.getInstance().matchClientIdpUri(uri);
        if (alias == null) {
            String packageName = ServiceContainer.getInstance().getContext().getPackageManager().getNameForUid(uid);
            alias = EmaServiceFacade.getInstance().resolveUri(packageName, uri);
        }
        Bundle result = new Bundle();
        result.putString("INITIAL_CERTIFICATE_ALIAS_EXTRA", alias != null ? alias : initialAlias);
        return result;
    }

    @Override
    protected String getJobName() {
        return "GetCertificateAliasJob";
    }
}
