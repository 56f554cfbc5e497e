package kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SamsungKioskManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The Knox stand-in lives for the whole run: unblock the keys for the next test.
        new SamsungKioskManager(context, null).reset();
    }

    @Test
    public void hardwareKeysAlreadyMergedAreSkippedAndFalseKeysBlocked() {
        SamsungKioskManager kiosk = new SamsungKioskManager(context, null);
        Map<Integer, Boolean> keys = new HashMap<>();
        keys.put(3, true);
        keys.put(4, true);
        keys.put(5, false);
        kiosk.kioskWrapper.allowHardwareKeys(Collections.singletonList(4), false);

        // Key 3 is unchanged from the merged keys; 4 is allowed again, 5 is blocked.
        assertTrue(kiosk.applyHardwareKeys(keys, Collections.singletonMap(3, true)));
        assertEquals(Collections.singletonList(5), kiosk.kioskWrapper.getAllBlockedHardwareKeys2());
    }

    @Test
    public void servicesThatTheKioskDisabledAreEnabledWhenItIsReset() {
        SamsungKioskManager kiosk = new SamsungKioskManager(context, null);
        ApplicationPolicy apps = EnterpriseDeviceManager.getInstance(context).getApplicationPolicy();
        kiosk.setAuxiliaryServices(false);

        kiosk.reset();

        assertTrue(apps.getApplicationStateEnabled("com.samsung.android.service.peoplestripe"));
        assertTrue(apps.getApplicationStateEnabled("com.samsung.android.app.cocktailbarservice"));
    }
}
