package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.uiservicecontract.SSAMCertData;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.garrobex.ema.service.JobIntentFactory;
import jobs.JobFactory;
import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;
import state.ActivationState;

/** The SSAM screen has the management server check the store address the user typed. */
@RunWith(RobolectricTestRunner.class)
public class VerifySsamUrlJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    /** Runs the job as the service's verifySsamUrl hands it over and returns what the screen receives. */
    private SSAMCertData verify(String url) throws Exception {
        Bundle value = new Bundle();
        value.putSerializable("ssam_verify_url", url);
        JobRequest request = new JobRequest(JobType.VERIFY_SSAM_URL);
        request.putExtra("value", value);
        SSAMCertData[] received = new SSAMCertData[1];
        request.putExtra("ResultReceiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                received[0] = resultData.getParcelable("key_result_verify_ssam_url", SSAMCertData.class);
            }
        });
        new JobFactory(app, ServiceContainer.getInstance()).createIntentJob(JobIntentFactory.buildIntent(request, app),
                new Job.CompletionHandler() {
                    @Override
                    public boolean checkGate(boolean background, int priority) {
                        return false;
                    }

                    @Override
                    public void complete(JobResult result, boolean reschedule) {
                    }
                }).run();
        return received[0];
    }

    /** An address the server accepts is valid; one it refuses is reported back as not valid. */
    @Test
    public void theServerDecidesWhetherTheStoreAddressIsValid() throws Exception {
        ServiceContainer.getInstance().initialize(app, true);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/mdm/ssamUrl/verify", exchange -> {
            boolean known = exchange.getRequestURI().getQuery().contains("store.example.com");
            exchange.sendResponseHeaders(known ? 200 : 403, -1);
            exchange.close();
        });
        server.start();
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.ACTIVATED);
        profile.setToken("device-token");
        profile.setManagementServerUrls(Collections.singletonList("http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + server.getAddress().getPort() + "/tenant/mdm"));
        db.saveProfile(profile);
        try {
            SSAMCertData accepted = verify("https://store.example.com/ssam");
            assertEquals("https://store.example.com/ssam", accepted.getCertificate());
            assertTrue(accepted.isEnabled());

            SSAMCertData refused = verify("https://other.example.org/ssam");
            assertEquals("https://other.example.org/ssam", refused.getCertificate());
            assertFalse(refused.isEnabled());
        } finally {
            server.stop(0);
        }
    }
}
