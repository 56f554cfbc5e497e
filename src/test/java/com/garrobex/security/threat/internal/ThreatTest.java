package com.garrobex.security.threat.internal;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreatTest {

    @Test
    public void threatStatusIsUnavailableWithoutItsNativeLibrary() {
        assertNull(ThreatStatus.getInstance());
    }
}
