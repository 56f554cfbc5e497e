package com.garrobex.security.threat.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreatTest {

    @Test
    public void threatObjectsAreMadeByTypeAndFailedNativeReadsGiveNull() {
        Threat software = ThreatCreator.createThreatObject(ThreatType.DeviceSoftware);
        assertTrue(software instanceof ThreatDeviceSoftware);
        assertNull(software.getRiskLevel());
        assertNull(((ThreatDeviceSoftware) software).getDeviceOSRisk());

        Threat malware = ThreatCreator.createThreatObject(ThreatType.AppMalware);
        assertEquals(ThreatType.AppMalware, malware.getType());
    }

    @Test
    public void threatStatusIsUnavailableWithoutItsNativeLibrary() {
        assertNull(ThreatStatus.getInstance());
    }
}
