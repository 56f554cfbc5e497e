package com.solrator.identityGuard.mobilesc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;
import com.solrator.identityGuard.mobilesc.sdk.util.rootcheck.IgnoreRootCheckFor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class SmartCredentialSDKTest {

    @Before
    public void skipNativeChecks() {
        LogHelper.initLogger("test");
        // The JNI checks need the SDK's native library, which this build does not have.
        SmartCredentialSDK.addIgnoreRootChecks(EnumSet.of(IgnoreRootCheckFor.STANDARD, IgnoreRootCheckFor.INSTALLED_ROOTED_APPS));
    }

    @Test
    public void testKeysBuildIsRootedAndBlocksUsageUnlessAllowed() {
        ShadowBuild.setTags("test-keys");

        assertTrue(SmartCredentialSDK.isDeviceRooted());
        assertFalse(SmartCredentialSDK.isActivationOrUsageAllowed(false));
        assertTrue(SmartCredentialSDK.isActivationOrUsageAllowed(true));
    }

    @Test
    public void releaseBuildWithoutSuperUserIsNotRooted() {
        ShadowBuild.setTags("release-keys");
        // The PATH directories are scanned for su, so a host with su on its PATH counts as rooted.
        boolean suOnPath = false;
        for (String dir : System.getenv("PATH").split(":")) {
            suOnPath |= new File(dir, "su").exists();
        }

        assertEquals(suOnPath, SmartCredentialSDK.isDeviceRooted());
        assertEquals(!suOnPath, SmartCredentialSDK.isActivationOrUsageAllowed(false));
    }

    @Test
    public void versionFallsBackWhenNoVersionFileIsPackaged() {
        assertEquals("4.5.0", SmartCredentialSDK.getSdkVersion());
        assertEquals("4.5.0(0)", SmartCredentialSDK.getSdkFullVersion());
    }
}
