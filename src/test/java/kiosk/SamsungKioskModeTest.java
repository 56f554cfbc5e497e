package kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.KeyEvent;

import app.config.PolicySettings;
import app.config.PolicyStateHolder;

import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.kiosk.KioskMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Knox kiosk mode as the platform's state holder runs it for MDM_CONTROLS_KNOX. */
@RunWith(RobolectricTestRunner.class)
public class SamsungKioskModeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PlatformManager platform = new PlatformManager(app, null, true, "MDM_CONTROLS_KNOX", false,
            KnoxLicenseKeyType.none, false, -1);

    @After
    public void tearDown() {
        platform.getStateHolder().reset();
        platform.resetState();
    }

    @Test
    public void kioskIsEnabledThroughKnoxWithItsHardwareKeysBlockedThenReset() {
        Map<Integer, Boolean> keys = new HashMap<>();
        keys.put(KeyEvent.KEYCODE_HOME, false);
        keys.put(KeyEvent.KEYCODE_APP_SWITCH, false);
        keys.put(KeyEvent.KEYCODE_VOLUME_UP, true);
        PolicySettings settings = new PolicySettings(keys, null, false, false, false, false, false, false, false,
                false, false, false, false, false, Collections.emptyList(), Collections.emptyList());
        PolicyStateHolder kiosk = platform.getStateHolder();
        KioskMode knoxKiosk = EnterpriseDeviceManager.getInstance(app).getKioskMode();

        kiosk.applyPolicy(settings);

        assertTrue(kiosk instanceof SamsungKioskManager);
        assertTrue(knoxKiosk.isKioskModeEnabled());
        assertTrue(kiosk.isActive());
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_APP_SWITCH),
                knoxKiosk.getAllBlockedHardwareKeys());

        kiosk.reset();

        assertFalse(knoxKiosk.isKioskModeEnabled());
        assertEquals(Collections.emptyList(), knoxKiosk.getAllBlockedHardwareKeys());
    }
}
