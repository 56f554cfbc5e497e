package com.garrobex.android.scep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SCEP enrolment runs in the maker's native libraries (sbgse, ascepxp), which are not here:
 * the service must stop with a ScepException before any native call, and try again next time.
 */
@RunWith(RobolectricTestRunner.class)
public class ScepServiceTest {

    private final List<String> logged = new ArrayList<>();

    private final ScepClient client = new ScepClient() {
        @Override
        public HttpResponse httpRequest(int operation, String url, String[] headerKeys, String[] headerValues, byte[] body) {
            throw new AssertionError("no request may be sent without the native library");
        }

        @Override
        public byte[] sendAscepViaMdmChannel(String channelName, byte[] aSCEPMessage) {
            throw new AssertionError("no request may be sent without the native library");
        }

        @Override
        public void log(int severity, String tag, String msg, Exception error) {
            logged.add(severity + " " + msg);
        }

        @Override
        public void log(int severity, String tag, String msg) {
            logged.add(severity + " " + msg);
        }
    };

    @Test
    public void enrolmentStopsWhereTheNativeLibrariesAreMissing() throws Exception {
        for (int attempt = 1; attempt <= 2; attempt++) {
            try {
                new ScepService(client, KeyPairGenerator.getInstance("RSA").getProvider());
                fail("ScepService started without its native libraries");
            } catch (ScepException e) {
                assertEquals("Failed to Load SCEP libraries", e.getMessage());
                assertTrue(e.getCause() instanceof UnsatisfiedLinkError);
            }
            // Each attempt loads again and reports the failure as an error (severity 0).
            assertEquals(attempt, logged.size());
            assertTrue(logged.get(attempt - 1).startsWith("0 Device Error - Device failed to load application libraries"));
        }
    }
}
