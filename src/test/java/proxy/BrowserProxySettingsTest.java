package proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import app.ServiceContainer;
import app.config.ConfigException;
import app.config.ProxySettings;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.ProxyProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.browser.BrowserPolicy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The platform's proxy settings for Knox MDM: the device-wide Knox browser proxy policy, which an AFW work space
 * without a Knox licence leaves alone.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserProxySettingsTest {

    private final BrowserPolicy browser =
            EnterpriseDeviceManager.getInstance(RuntimeEnvironment.getApplication()).getBrowserPolicy();

    @After
    public void tearDown() {
        browser.clearHttpProxy();
        new ServiceContainer() {{
            instance = new ServiceContainer() { };
        }};
    }

    /** The proxy the Knox browser policy holds (the stand-in keeps it in memory with no getter). */
    private Object browserProxy() throws Exception {
        Field values = BrowserPolicy.class.getDeclaredField("values");
        values.setAccessible(true);
        return ((Map<?, ?>) values.get(browser)).get("HttpProxy");
    }

    @Test
    public void knoxMdmAppliesTheStoredBrowserProxyToTheKnoxBrowserPolicy() throws Exception {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("MDM_CONTROLS_KNOX");
        directBoot.setPlatformActivated(true);
        db.saveProfile(directBoot);
        // As activation ends: the container is built again for the activated Knox MDM platform.
        ServiceContainer.reinitialize();
        ServiceContainer container = ServiceContainer.getInstance();
        Map<String, String> proxy = new HashMap<>();
        proxy.put("Proxies.applyToBrowser", "true");
        proxy.put("Proxies.HTTPProxy", "proxy.example");
        proxy.put("Proxies.HTTPPort", "3128");
        db.saveProfile(new ProxyProfile(0, "corporate", null, proxy));
        // A proxy profile that does not apply to the browser is not used.
        Map<String, String> other = new HashMap<>(proxy);
        other.put("Proxies.applyToBrowser", "false");
        other.put("Proxies.HTTPProxy", "other.example");
        db.saveProfile(new ProxyProfile(0, "wifi-only", null, other));

        container.getProxySettingsApplier().applyProxySettings();

        assertEquals("proxy.example:3128", browserProxy());
    }

    @Test
    public void afwWorkSpaceWithoutAKnoxLicenceSetsNoKnoxBrowserProxy() throws Exception {
        ProxySettings unlicensed = new PlatformManager(RuntimeEnvironment.getApplication(), null, true,
                "AFW_WORK_SPACE_ONLY", false, KnoxLicenseKeyType.none, false, -1).getProxySettings();

        unlicensed.setHttpProxy("other.example:80");

        assertNull(browserProxy());
    }

    @Test
    public void knoxMdmRefusesAnEmptyHostAndResetClearsTheKnoxBrowserProxy() throws Exception {
        ProxySettings knoxMdm = new PlatformManager(RuntimeEnvironment.getApplication(), null, true,
                "MDM_CONTROLS_KNOX", false, KnoxLicenseKeyType.none, false, -1).getProxySettings();
        knoxMdm.setHttpProxy("proxy.example:8080");

        // The refusal reaches the caller as ConfigException, and the proxy in force stays.
        ConfigException refused = assertThrows(ConfigException.class, () -> knoxMdm.setHttpProxy(""));
        assertEquals("Failed to set HTTP Proxy. The specified host name is empty.", refused.getMessage());
        assertEquals("proxy.example:8080", browserProxy());

        knoxMdm.reset();
        assertNull(browserProxy());
    }
}
