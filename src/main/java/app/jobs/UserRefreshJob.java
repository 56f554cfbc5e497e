package app.jobs;

import scep.ReconcileTrigger;

import android.content.Intent;
import android.os.Bundle;

import app.ServiceContainer;
import app.device2.NetworkException;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import config.ConfigRetriever;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This job is responsible for performing the steps necessary for the server user trigger
 */
public class UserRefreshJob extends ResultJob {

    /**
     * Read once from the "forceRefresh" extra. It is false when the extra is absent.
     */
    private final boolean forceRefresh;

    public UserRefreshJob(Intent intent, CompletionHandler handler, JobPriority priority) {
        super(intent, handler, priority);
        forceRefresh = intent.getBooleanExtra("forceRefresh", false);
    }

    @Override
    protected Bundle computeResult() throws NetworkException {

        final Db db = ServiceContainer.getInstance().getDb();

        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        String token = directBootProfile.getToken();

        // Without a non-empty direct boot token nothing is refreshed, and an empty result is
        // returned.
        if (token == null || token.length() == 0) {
            return new Bundle();
        }

        // A forced refresh clears global signatures, the VPN and Wi-Fi signatures and the device
        // info cache before configuration is retrieved. The retrieval below therefore applies the
        // stored profiles again and still removes those the server no longer sends.
        if (forceRefresh) {
            db.clearGlobalSignatures();

            // Clear wifi and vpn profiles
            db.resetSignatures(DbEnum.VPN);
            db.resetSignatures(DbEnum.WIFI);

            ServiceContainer.getInstance().getDeviceInfoSender().clearDeviceInfoCache();
        }

        new ConfigRetriever(false).retrieve();

        JobRequest reconcileRequest = new JobRequest(JobType.SCEP_RECONCILIATION);
        reconcileRequest.putExtra("TRIGGER", ReconcileTrigger.USER_TRIGGER);
        ServiceContainer.getInstance().getJobScheduler().scheduleJob(reconcileRequest);

        ServiceContainer.getInstance().getJobScheduler().scheduleDefaultPolls();

        return new Bundle();
    }

    @Override
    public boolean equals(Object obj) {
        // Every UserRefreshJob equals every other whatever its intent or forceRefresh flag. This
        // matches hashCode, which uses only the fixed name.
        return (obj instanceof UserRefreshJob);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(getJobName())
                .toHashCode();
    }

    @Override
    protected String getJobName() {
        return "UserRefreshJob";
    }
}
