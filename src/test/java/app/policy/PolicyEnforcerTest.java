package app.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.Signature;

import app.knox.policy.ContainerConfigurationPolicyWrapper;

import com.samsung.android.knox.container.ContainerConfigurationPolicy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PolicyEnforcerTest {

    private final PolicyEnforcer enforcer = new PolicyEnforcer(null, null, null, null, null);
    private ContainerConfigurationPolicyWrapper storage;

    @Before
    public void setUp() {
        storage = new ContainerConfigurationPolicyWrapper(new ContainerConfigurationPolicy());
        storage.addExternalStoragePackage("a", new Signature[0]);
        storage.addExternalStoragePackage("b", new Signature[0]);
    }

    @Test
    public void externalStorageWhitelistIsBroughtToTheRequestedList() {
        assertTrue(enforcer.setExternalStorageWhitelist(storage, "[\"b\",\"c\"]"));

        assertEquals(Arrays.asList("b", "c"), storage.getExternalStorageWhiteListPackages());
        assertTrue(storage.isExternalStorageEnabled());
    }

    @Test
    public void emptyWhitelistDisablesAndClearsExternalStorage() {
        assertTrue(enforcer.setExternalStorageWhitelist(storage, "[]"));

        assertFalse(storage.isExternalStorageEnabled());
        assertEquals(Collections.emptyList(), storage.getExternalStorageWhiteListPackages());
    }

    @Test
    public void unparsableWhitelistLeavesTheDeviceAlone() {
        assertFalse(enforcer.setExternalStorageWhitelist(storage, "not a list"));

        assertEquals(Arrays.asList("a", "b"), storage.getExternalStorageWhiteListPackages());
        assertTrue(storage.isExternalStorageEnabled());
    }
}
