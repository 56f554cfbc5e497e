package app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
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

/** The 2FA quick authentication the user asks for on the home screen, answered with the message the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Bb2faQuickAuthRequestJobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    /** Runs the job as the service's requestUpdate hands it over and returns what the screen receives. */
    private Bundle requestQuickAuth() throws Exception {
        JobRequest request = new JobRequest(JobType.BB2FA_QUICK_AUTH_REQUEST);
        Bundle[] received = new Bundle[1];
        request.putExtra("ResultReceiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                received[0] = resultData;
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

    /** The server's answer decides success or failure; without a network the server is not asked. */
    @Test
    public void quickAuthReportsTheServersAnswerAndTheMissingNetwork() throws Exception {
        ServiceContainer.getInstance().initialize(app, true);
        int[] status = {200};
        int[] asked = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/mdm/bb2fa/quickAuth", exchange -> {
            asked[0]++;
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        server.start();
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setToken("device-token");
        profile.setManagementServerUrls(Collections.singletonList("http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + server.getAddress().getPort() + "/tenant/mdm"));
        db.saveProfile(profile);
        try {
            Bundle accepted = requestQuickAuth();
            assertTrue(accepted.getBoolean("SUCCESS"));
            assertEquals(app.getString(R.string.bb2fa_auth_success), accepted.getString("MSG_TO_USER"));

            status[0] = 403;
            Bundle refused = requestQuickAuth();
            assertFalse(refused.getBoolean("SUCCESS"));
            assertEquals(app.getString(R.string.bb2fa_quick_auth_failed), refused.getString("MSG_TO_USER"));

            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            Bundle offline = requestQuickAuth();
            assertFalse(offline.getBoolean("SUCCESS"));
            assertEquals(app.getString(R.string.bb2fa_quick_auth_failed_no_network_connection), offline.getString("MSG_TO_USER"));
            assertEquals(2, asked[0]);
        } finally {
            server.stop(0);
        }
    }
}
