package com.garrobex.emalib.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * PlatformManager creates the corporate-owned Knox container only for work space only, and falls
 * back to delegated certificate installs only under Android Management, where the client is
 * neither device nor profile owner.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTypesTest {

    @Test
    public void onlyWorkSpaceOnlyGetsTheCorporateOwnedContainer() {
        assertTrue(ActivationTypes.toContainerType("KNOX_WORK_SPACE_ONLY"));
        assertTrue(ActivationTypes.toContainerType("knox_work_space_only"));
        assertFalse(ActivationTypes.toContainerType("KNOX_DUAL_SPACE"));
        assertFalse(ActivationTypes.toContainerType("KNOX_USER_PRIVACY"));
        assertFalse(ActivationTypes.toContainerType(null));
    }

    @Test
    public void delegatedCertificateInstallOnlyUnderAndroidManagement() {
        assertTrue(ActivationTypes.supportsDelegatedCertInstall("ANDROID_MANAGEMENT"));
        assertFalse(ActivationTypes.supportsDelegatedCertInstall("USER_PRIVACY"));
        assertFalse(ActivationTypes.supportsDelegatedCertInstall("AFW_USER_PRIVACY"));
        assertFalse(ActivationTypes.supportsDelegatedCertInstall(null));
    }
}
