package com.solmetro.gt.MDMProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.solmetro.gt.MDMConsumer.MDMConsumer;
import com.solmetro.gt.context.GTBaseContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The MDM provider service answers its binder's calls from the app's MDMProviderListener; a
 * consumer binds to it by class name and reads the status.
 */
@RunWith(RobolectricTestRunner.class)
public class MDMProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> enrollment = new ArrayList<>();
    private MDMStatus statusV2;
    private boolean enrolled = true;

    private final MDMProviderListener listener = new MDMProviderListener() {
        @Override public boolean onStatusRequest() { return enrolled; }
        @Override public MDMStatus onStatusRequestV2() { return statusV2; }
        @Override public String getEnrollmentFailureReason() { return "none"; }
        @Override public void onComplianceStateChange(ComplianceStatus complianceStatus) { }
        @Override public void onDeviceID(String deviceID) { }
        @Override public void onEnrollmentKey(String url, String key, String email) {
            enrollment.add(url + "|" + key + "|" + email);
        }
    };

    @Before
    public void setUp() {
        GTBaseContext.getInstance().setContext(app);
        MDMProviderControl.getInstance().initialize(app, listener, null);
    }

    @After
    public void tearDown() {
        MDMProviderControl.getInstance().shutdown(app);
    }

    private MDMProviderService bind() {
        IBinder binder = Robolectric.buildService(MDMProvider.class).create().get().onBind(new Intent());
        return MDMProviderService.Stub.asInterface(binder);
    }

    @Test
    public void boundProviderAnswersStatusAndTakesEnrollmentKey() throws Exception {
        byte[] nonce = {1, 2, 3, 4};
        Bundle status = bind().getStatusUpdate(nonce);

        assertEquals("MDM-ON", status.getString("status"));
        assertEquals("none", status.getString("errorreason"));
        assertArrayEquals(nonce, status.getByteArray("nonce"));
        // No private key was given, so nothing is signed.
        assertNull(status.getByteArray("signature"));

        bind().setEnrollmentKey("https://server", "KEY", "a@b.c");
        assertEquals("https://server|KEY|a@b.c", enrollment.get(0));
    }

    @Test
    public void statusV2OverridesStatusAndReason() throws Exception {
        statusV2 = new MDMStatus(false, "not enrolled");
        Bundle status = bind().getStatusUpdate(new byte[] {9});

        assertEquals("MDM-OFF", status.getString("status"));
        assertEquals("not enrolled", status.getString("errorreason"));
    }

    @Test
    public void notEnrolledProviderReportsOff() throws Exception {
        enrolled = false;
        assertEquals("MDM-OFF", bind().getStatusUpdate(new byte[] {9}).getString("status"));
    }

    @Test
    public void withoutListenerProviderReportsOff() throws Exception {
        MDMProviderControl.getInstance().shutdown(app);
        Bundle status = bind().getStatusUpdate(new byte[] {9});

        assertEquals("MDM-OFF", status.getString("status"));
        assertEquals("", status.getString("errorreason"));
    }

    @Test
    public void consumerBindsProviderAndStopsAtNativeNonce() {
        ComponentName provider = new ComponentName(app.getPackageName(), MDMProvider.class.getName());
        IBinder binder = Robolectric.buildService(MDMProvider.class).create().get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(provider, binder);
        List<Boolean> results = new ArrayList<>();

        assertFalse(MDMConsumer.getInstance().validate(new byte[][] {{1}}, null, app.getPackageName()));
        assertTrue(MDMConsumer.getInstance().validate(new byte[][] {{1}},
                (result, index, error, reason) -> results.add(result), app.getPackageName()));

        // The consumer's nonce comes from the GT library's native crypto, which is not loaded.
        assertThrows(UnsatisfiedLinkError.class, () -> shadowOf(Looper.getMainLooper()).idle());
        assertTrue(results.isEmpty());
    }
}
