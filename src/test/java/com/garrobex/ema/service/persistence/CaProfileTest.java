package com.garrobex.ema.service.persistence;

import static org.junit.Assert.assertEquals;

import com.brarovia.mdm.v1.dto.ConfigItem;
import com.garrobex.emalib.util.BDMIUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A SCEP profile from the server is loaded from its configuration items (ScepManager), whose ids are
 * the ones ScepManager validates; the enrollment reads them back through CaProfile.
 */
@RunWith(RobolectricTestRunner.class)
public class CaProfileTest {

    @Test
    public void theEnrollmentSettingsAreReadUnderTheItemIdsTheServerSends() {
        List<ConfigItem> items = Arrays.asList(
                BDMIUtils.createConfigItem("automaticRenewal", "30"),
                BDMIUtils.createConfigItem("certificateThumbprint", "a1b2c3"),
                BDMIUtils.createConfigItem("keyAlgorithm", "1"),
                BDMIUtils.createConfigItem("requestEncryptionAlgorithm", "3"),
                BDMIUtils.createConfigItem("requestHashFunction", "4"),
                BDMIUtils.createConfigItem("rsaStrength", "2048"),
                BDMIUtils.createConfigItem("subject", "MBExDzANBgNVBAMMBnVzZXIwMQ=="));
        CaProfile profile = new CaProfile("scep1", DbEnum.CA_PROFILE);
        profile.loadConfigItems(items);

        assertEquals(30, profile.getAutomaticRenewalDays());
        assertEquals("a1b2c3", profile.getCaCertificateFingerprintHex());
        assertEquals(1, profile.getKeyType());
        assertEquals(3, profile.getEncryptionType());
        assertEquals(4, profile.getHashType());
        assertEquals(2048, profile.getKeyStrength());
        assertEquals("MBExDzANBgNVBAMMBnVzZXIwMQ==", profile.getSubjectDerBase64());
    }
}
