package app.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.garrobex.ema.service.persistence.Db;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.result.JobResult;
import app.ActivatedDevice;

/**
 * The BB2FA response against a management server on loopback that refuses it.
 */
@RunWith(RobolectricTestRunner.class)
public class Bb2faAuthResponseJobTest {

    private HttpServer server;

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        ContainerReset.reset();
    }

    @Test
    public void aForbiddenAnswerIsResultOne() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/mdm/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "forbidden".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        Db db = ActivatedDevice.servedBy(server);

        Bundle[] answer = new Bundle[1];
        Intent intent = new Intent();
        intent.putExtra("response", "approved");
        intent.putExtra("ResultReceiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answer[0] = resultData;
            }
        });

        new Bb2faAuthResponseJob(intent, new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        }, JobPriority.NORMAL).run();

        assertEquals(1, answer[0].getInt("RESULT"));
    }
}
