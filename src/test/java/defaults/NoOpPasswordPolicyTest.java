package defaults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import password.PasswordPolicy2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The USER_PRIVACY / ANDROID_MANAGEMENT policy manager answers the PasswordPolicy2 calls through
 * the names of passwordpolicy.BasePasswordPolicy.
 */
@RunWith(RobolectricTestRunner.class)
public class NoOpPasswordPolicyTest {

    @Test
    public void policyCallsReachTheNoOpAnswers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PasswordPolicy2 policy = new NoOpPasswordPolicy(context, new ComponentName(context, "Admin"), null);
        Map<String, String> policies = new HashMap<>();
        policies.put("password.quality", "numeric");

        assertEquals(0, policy.getPolicyCount(policies));
        assertNull(policy.getPolicyStatus());
        assertFalse(policy.isSupported());
        assertFalse(policy.validatePolicies(policies));
        assertFalse(policy.isPasswordSet());
        // Encryption is reported as disabled by this policy, like isStorageEncrypted.
        assertFalse(policy.isEncryptionActive());
        policy.enforcePolicies(policies, new ArrayList<>());
        assertEquals(0, policy.getPasswordAttempts());
    }
}
