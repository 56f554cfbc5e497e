package app.jobs;

import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;

import app.ContainerReset;
import app.ServiceContainer;
import app.device2.NetworkException;
import app.jobs.result.JobResult;

import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The certificate status request carries the certificate the GD app named. */
@RunWith(RobolectricTestRunner.class)
public class CertificateStatusCheckJobTest {

    private HttpServer server;

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        ContainerReset.reset();
    }

    @Test
    public void requestNamesTheCertificate() throws Exception {
        final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            in.transferTo(out);
            bodies.add(out.toString("UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        ServiceContainer container = ServiceContainer.getInstance();
        container.initialize(RuntimeEnvironment.getApplication(), true);
        DirectBootProfile directBoot = container.getDb().getProfileByType(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementServerUrls(Collections.singletonList("http://"
                + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/mdm"));
        container.getDb().saveProfile(directBoot);

        Intent intent = new Intent();
        intent.putExtra("serialNumber", "skid-1");
        intent.putExtra("issuer", "aki-1");
        intent.putExtra("issuerKey", "pem-1");
        intent.putExtra("crlDistributionList", new ArrayList<>(Arrays.asList("http://crl.example/a.crl")));
        intent.putExtra("response", PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0,
                new Intent("certificate.status"), PendingIntent.FLAG_IMMUTABLE));
        Job.CompletionHandler handler = new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
            }
        };
        try {
            new CertificateStatusCheckJob(intent, handler, JobPriority.NORMAL).execute();
        } catch (NetworkException e) {
            // the stand-in server answers with no status
        }
        String sent = String.join("\n", bodies);
        assertTrue(sent, sent.contains("skid-1") && sent.contains("aki-1") && sent.contains("pem-1")
                && sent.contains("http://crl.example/a.crl"));
    }
}
