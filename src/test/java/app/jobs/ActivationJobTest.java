package app.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.UserManager;

import H00oDor.ProvisioningHelper;
import MeldeRex.JobFactory;

import app.ContainerReset;
import app.ServiceContainer;
import app.device2.ActivationChecker;
import app.jobs.result.JobResult;
import h00oDor.JobIntentFactory;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.emalib.util.CryptoUtils;
import com.garrobex.emalib.util.KeyStoreUtils;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The activation job as the enrolment screens start it. */
@RunWith(RobolectricTestRunner.class)
public class ActivationJobTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        ActivationChecker.getInstance().setContext(null);
        ContainerReset.reset();
    }

    /**
     * The work profile's activation after the platform created it: the client there has stored nothing yet, and the
     * extras are the admin extras the personal side handed to the provisioning (its profile bundles, the management
     * type, the migrate flag). The job takes the profiles over from them and goes on to activate.
     */
    @Test
    public void workProfileActivationTakesOverThePersonalSidesProfiles() throws Exception {
        ActivationChecker.getInstance().setContext(context);
        ServiceContainer.getInstance().initialize(context, true);
        Db db = ServiceContainer.getInstance().getDb();
        // The personal side's stored data, as its provisioning step bundles it.
        DirectBootProfile personal = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        personal.setToken("0a1b-2c3d");
        personal.setManagementType("AFW_USER_PRIVACY");
        personal.setManagementServerUrls(Collections.singletonList("http://127.0.0.1:9/tenant/mdm"));
        db.saveProfile(personal);
        db.saveProfile(db.loadProfile(DbEnum.ENROL_DATA));
        db.saveProfile(db.loadProfile(DbEnum.EULA));
        Bundle extras = new ProvisioningHelper().buildProfileBundle(db);
        extras.putBoolean("migrate_database", true);
        extras.putBoolean("account_migrated", false);
        extras.putString("management_type", "AFW_USER_PRIVACY");
        // The client's stores, sealed with the token as the personal side's provisioning seals them.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        String sealed = CryptoUtils.encryptString("0a1b-2c3d", new KeyStoreUtils().storeToBytes(store, KeyStoreUtils.emptyPassword));
        extras.putString("client.keystore", sealed);
        extras.putString("client.truststore", sealed);
        // The work profile's own client: a fresh install that owns the profile.
        for (DbEnum type : new DbEnum[]{DbEnum.DIRECT_BOOT_DATA, DbEnum.ENROL_DATA, DbEnum.EULA, DbEnum.MISC_DATA}) {
            db.clearProfiles(type);
        }
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).setProfileOwner(new ComponentName(context,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        shadowOf((UserManager) context.getSystemService(Context.USER_SERVICE)).setManagedProfile(true);
        List<String> progress = new ArrayList<>();
        JobRequest request = new JobRequest(JobType.ACTIVATION_JOB);
        request.putExtra("ExtraData", extras);
        request.putExtra("ResultReceiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                progress.add(resultData.getString("ProgressDescription"));
            }
        });

        new JobFactory(context, ServiceContainer.getInstance()).createIntentJob(JobIntentFactory.buildIntent(request, context),
                new Job.CompletionHandler() {
                    @Override
                    public boolean checkGate(boolean background, int priority) {
                        return false;
                    }

                    @Override
                    public void complete(JobResult result, boolean reschedule) {
                    }
                }).run();

        assertTrue(progress.toString(), progress.contains(context.getString(R.string.activation_stage_activating)));
    }
}
