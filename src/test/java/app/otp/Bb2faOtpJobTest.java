package app.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Base64;

import com.brarovia.mdm.v1.dto.GenericProfiles;
import com.brarovia.mdm.v1.dto.ItemList;
import com.garrobex.emalib.util.BDMIUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import jobs.JobFactory;
import app.ActivatedDevice;
import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.JobAction;
import app.jobs.result.JobResult;
import x1.XmlPayloadUtils;

/**
 * A BB2FA profile with OTP on has the server's seed sent to the key pair made for it; the generate-OTP job then
 * answers the time-based code of that seed.
 */
@RunWith(RobolectricTestRunner.class)
public class Bb2faOtpJobTest {

    private static final byte[] SEED = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);

    private HttpServer server;

    @After
    public void tearDown() {
        server.stop(0);
        ContainerReset.reset();
    }

    @Test
    public void seedFromTheServerGivesTheCodesOfTheGenerateOtpJob() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/mdm/seed", exchange -> {
            try {
                String key = BDMIUtils.findItemListValue("publicKey", XmlPayloadUtils.fromXml(ItemList.class,
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT))));
                ItemList answer = new ItemList();
                answer.getItem().add(BDMIUtils.createConfigItem("seed", Base64.encodeToString(cipher.doFinal(SEED), Base64.NO_WRAP)));
                answer.getItem().add(BDMIUtils.createConfigItem("algorithm", "RSA/ECB/PKCS1Padding"));
                byte[] bytes = XmlPayloadUtils.toXml(answer).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            }
        });
        server.start();
        ActivatedDevice.servedBy(server);
        ServiceContainer.getInstance().getBb2faOtpManager().applyProfile(XmlPayloadUtils.fromXml(GenericProfiles.class,
                "<genericProfiles><profiles><profile name=\"2FA\" signature=\"b-1\"><properties>"
                        + "<item><itemId>otp.device.enabled</itemId><stringValue><value>true</value></stringValue></item>"
                        + "<item><itemId>otp.device.pwdlength</itemId><stringValue><value>6</value></stringValue></item>"
                        + "</properties></profile></profiles></genericProfiles>").getProfiles().getProfile().get(0));

        Bundle[] answer = new Bundle[1];
        Intent intent = new Intent(JobAction.BB2FA_GENERATE_OTP.toString());
        intent.putExtra("ResultReceiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                answer[0] = data;
            }
        });
        long step = System.currentTimeMillis() / 30000;
        new JobFactory(RuntimeEnvironment.getApplication(), ServiceContainer.getInstance()).createIntentJob(intent,
                new Job.CompletionHandler() {
                    @Override
                    public boolean checkGate(boolean background, int priority) {
                        return true;
                    }

                    @Override
                    public void complete(JobResult result, boolean reschedule) {
                    }
                }).run();

        assertTrue(answer[0].getBoolean("SEED_EXISTS"));
        String otp = answer[0].getString("OTP");
        assertEquals(6, otp.length());
        assertTrue(otp, Arrays.asList(OtpGenerator.generateOtp(SEED, step, 6, "HmacSHA512"),
                OtpGenerator.generateOtp(SEED, step + 1, 6, "HmacSHA512")).contains(otp));
    }
}
