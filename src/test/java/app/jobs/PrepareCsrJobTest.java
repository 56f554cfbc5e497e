package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ContainerReset;
import app.ServiceContainer;
import app.device2.ActivationChecker;
import app.jobs.result.JobResult;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EULAProfile;
import com.garrobex.emalib.util.SecureCharValue;
import h00oDor.JobIntentFactory;
import MeldeRex.JobFactory;
import mdmserver.StandInMdmServer;

/**
 * The work profile's certificate: the profile's client makes its CSR (PrepareCsrJob), the personal client of the
 * device enrolled with the management server's stand-in has it signed (SendCsrForPoJob), and the profile's
 * activation installs the signed chain with the private key kept under the token.
 */
@RunWith(RobolectricTestRunner.class)
public class PrepareCsrJobTest {
    @Rule
    public final TemporaryFolder tenant = new TemporaryFolder();
    private StandInMdmServer server;
    private Bundle answer;
    private final Job.CompletionHandler handler = new Job.CompletionHandler() {
        @Override
        public boolean checkGate(boolean background, int priority) {
            return false;
        }

        @Override
        public void complete(JobResult result, boolean reschedule) {
        }
    };

    @Before
    public void setUp() throws Exception {
        Path from = new File("stubs/mdmserver/tenant").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path each : (Iterable<Path>) files::iterator) {
                Path to = tenant.getRoot().toPath().resolve(from.relativize(each).toString());
                if (!Files.exists(to)) {
                    Files.copy(each, to);
                }
            }
        }
        server = new StandInMdmServer(tenant.getRoot());
        server.start();
        KeyStore caStore = KeyStore.getInstance("AndroidCAStore");
        caStore.load(null, null);
        caStore.setCertificateEntry("user:standin", server.getCaCertificate());
        ActivationChecker.getInstance().setContext(RuntimeEnvironment.getApplication());
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        Db db = ServiceContainer.getInstance().getDb();
        EULAProfile eula = db.loadProfile(DbEnum.EULA);
        eula.setIsAccepted(true);
        db.saveProfile(eula);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        ActivationChecker.getInstance().setContext(null);
        ContainerReset.reset();
    }

    /** Runs the job of the request as EMAService would, keeping the bundle of its successful answer. */
    private Bundle run(JobType type, String key, Object value) throws Exception {
        answer = null;
        JobRequest request = new JobRequest(type);
        request.putExtra(key, value);
        request.putExtra("ResultReceiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answer = resultCode == 0 ? resultData : answer;
            }
        });
        new JobFactory(RuntimeEnvironment.getApplication(), ServiceContainer.getInstance()).createIntentJob(
                JobIntentFactory.buildIntent(request, RuntimeEnvironment.getApplication()), handler).run();
        return answer;
    }

    @Test
    public void profileOwnerCsrIsSignedForTheEnrolledDeviceAndInstalledWithItsKey() throws Exception {
        Bundle login = new Bundle();
        login.putString("Server", server.getManagementAddress());
        login.putString("Login", "user@example.com");
        login.putParcelable("Password", new SecureCharValue("secret1"));
        assertTrue(run(JobType.ACTIVATION_JOB, "ExtraData", login).getBoolean("enrollmentResult"));

        // the personal side, whose activation stays in progress while the work profile's goes on
        ServiceContainer.getInstance().getActivationHelper().markActivationInProgress(ServiceContainer.getInstance().getDb());
        String csr = run(JobType.PREPARE_CSR_JOB, "token", "po-token").getString("csr.request.key");
        String signed = run(JobType.SEND_CSR_FOR_PO, "csr.request.key", csr).getString("csr.response.key");
        assertTrue(run(JobType.PREPARE_CSR_JOB, "token", "po-token").getBoolean("csr.already.generated.flag"));

        // the profile's activation, with the personal client's enrolment and the admin extras it handed to provisioning
        Bundle extras = ((DirectBootProfile) ServiceContainer.getInstance().getDb().getProfile(DbEnum.DIRECT_BOOT_DATA)).getBundle();
        extras.putBoolean("migrate_database", true);
        extras.putBoolean("shouldSendCsrFromPO", true);
        extras.putString("token", "po-token");
        extras.putString("secure_storage_provider_name", "AndroidKeyStore");
        extras.putString("csr.response.key", signed);
        ServiceContainer.getInstance().getActivationHelper().activate(extras);

        Certificate[] chain = ServiceContainer.getInstance().getPlatformManager().getCredentialStore().getCertificateChain("po-token");
        assertEquals(server.getCaCertificate(), chain[1]);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign((java.security.PrivateKey) ServiceContainer.getInstance().getPlatformManager().getCredentialStore().getPrivateKey("po-token"));
        signature.update(new byte[] {1});
        byte[] signedBytes = signature.sign();
        signature.initVerify(chain[0].getPublicKey());
        signature.update(new byte[] {1});
        assertTrue(signature.verify(signedBytes));
    }
}
