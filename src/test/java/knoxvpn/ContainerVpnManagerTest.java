package knoxvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import certs.KnoxCredentialStore;

import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import vpn.VpnConfigException;
import vpn.VpnProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vpnapi.VpnManager;

@RunWith(RobolectricTestRunner.class)
public class ContainerVpnManagerTest {
    private Context context;
    private boolean appAllowed;
    private final List<String> exemptions = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        appAllowed = true;
        for (String client : new String[] {"com.example.vpnclient", "com.example.othervpn", "com.example.blockedvpn"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = client;
            shadowOf(context.getPackageManager()).installPackage(info);
        }
    }

    private VpnManager newManager() {
        ApplicationManager appManager = (ApplicationManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ApplicationManager.class},
                (proxy, method, args) -> method.getName().equals("isAppAllowed") ? appAllowed : null);
        KnoxCredentialStore store = (KnoxCredentialStore) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {KnoxCredentialStore.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addExemptPackage")) {
                        exemptions.add((String) args[1]);
                    } else if (method.getName().equals("removeExemptPackage")) {
                        exemptions.remove((String) args[1]);
                    }
                    return null;
                });
        return new ContainerVpnManager(appManager, null, store, context,
                new ComponentName(context, "admin"), null, null);
    }

    private static VpnProfile profile(String name, String bundleId) {
        VpnProfile profile = new VpnProfile(name);
        profile.setBundleId(bundleId);
        profile.setJsonConfig("{\"profile_attribute\":{\"profileName\":\"" + name + "\"}}");
        profile.setPersistent(true);
        profile.setEnableFips(false);
        return profile;
    }

    private static GenericVpnPolicy knoxPolicy(Context context, String bundleId) {
        return EnterpriseKnoxManager.getInstance(context).getGenericVpnPolicy(bundleId, 0);
    }

    /**
     * Runs the call on another thread while the main looper delivers Knox's bind result, which the
     * managers wait for (up to two minutes) after each policy request; the call must end well before.
     */
    private <T> T withKnoxBound(Callable<T> call) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                result.set(e);
            }
        });
        thread.setDaemon(true);
        thread.start();
        long end = System.currentTimeMillis() + 20000;
        while (thread.isAlive()) {
            assertTrue("no Knox bind result", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(20);
        }
        if (result.get() instanceof Exception) {
            throw (Exception) result.get();
        }
        @SuppressWarnings("unchecked") T value = (T) result.get();
        return value;
    }

    @Test
    public void profileIsCreatedActivatedAndRemovedThroughKnox() throws Exception {
        VpnManager manager = newManager();
        VpnProfile profile = profile("corp", "com.example.vpnclient");
        profile.setAllowedApps("com.example.mail");
        profile.setAllowedAppsEnabled(true);

        withKnoxBound(() -> {
            manager.addProfile(profile, false);
            return manager.isConnected(profile);
        });
        GenericVpnPolicy policy = knoxPolicy(context, "com.example.vpnclient");
        assertNotNull(policy.getVpnProfile("corp"));
        assertEquals(1, policy.getState("corp"));
        assertTrue(withKnoxBound(() -> manager.isSupported(profile)));
        assertEquals(Collections.singletonList("com.example.vpnclient"), exemptions);

        withKnoxBound(() -> {
            manager.remove(profile);
            return null;
        });
        assertNull(policy.getVpnProfile("corp"));
        assertTrue(exemptions.isEmpty());
    }

    @Test
    public void activatingAProfileKnoxDoesNotHoldFails() throws Exception {
        VpnManager manager = newManager();
        VpnProfile profile = profile("missing", "com.example.othervpn");
        try {
            withKnoxBound(() -> manager.isConnected(profile));
            fail("activation of an unknown profile must fail");
        } catch (VpnConfigException e) {
            assertTrue(e.getMessage().contains("Failed to activate vpn profile: missing"));
        }
        assertTrue(exemptions.isEmpty());
    }

    @Test
    public void knoxCannotBindAClientThatIsNotInstalled() throws Exception {
        VpnManager manager = newManager();
        VpnProfile profile = profile("absent", "com.example.absentvpn");

        withKnoxBound(() -> {
            manager.addProfile(profile, false);
            return null;
        });

        assertNull(knoxPolicy(context, "com.example.absentvpn").getVpnProfile("absent"));
    }

    @Test
    public void clientThatIsNotAllowedGetsNoProfile() throws Exception {
        appAllowed = false;
        VpnManager manager = newManager();
        VpnProfile profile = profile("blocked", "com.example.blockedvpn");
        withKnoxBound(() -> {
            manager.addProfile(profile, false);
            return null;
        });
        assertNull(knoxPolicy(context, "com.example.blockedvpn").getVpnProfile("blocked"));
        assertFalse(manager.isSupported(profile));
    }
}
