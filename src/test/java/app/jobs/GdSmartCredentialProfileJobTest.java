package app.jobs;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.garrobex.ema.service.persistence.CertProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.solmetro.gd.pki.CredentialsProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;
import state.ActivationState;

/**
 * A GD credential change for a profile that is not installed asks the receiver to show the smart
 * credentials list.
 */
@RunWith(RobolectricTestRunner.class)
public class GdSmartCredentialProfileJobTest {

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void notInstalledProfileAnswersWithTheListRequest() {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.ACTIVATED);
        profile.setToken("device-token");
        db.saveProfile(profile);
        CertProfile cert = db.loadProfile("credential-1", DbEnum.CREDENTIAL_CERT);
        cert.setInstallStatus(CertProfile.CertificateInstallStatus.NOT_INSTALLED);
        db.saveProfile(cert);

        Bundle[] answer = new Bundle[1];
        Intent intent = new Intent();
        intent.putExtra("gd.smart.credential.change.intent",
                new Intent().putExtra(CredentialsProfile.EXTRA_ID, "credential-1"));
        intent.putExtra("ResultReceiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answer[0] = resultData;
            }
        });

        new GdSmartCredentialProfileJob(intent, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        }, JobPriority.HIGH).run();

        assertTrue(answer[0].getBoolean("show.smart.credentials.list.activity"));
    }
}
