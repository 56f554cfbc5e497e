package app.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import password.ErrorList;

@RunWith(RobolectricTestRunner.class)
public class ProfileOwnerPoliciesTest {

    @Test
    public void knoxProfileOwnerPoliciesAreAppliedThroughKnoxAndReadBack() {
        ProfileOwnerPolicies policies = new ProfileOwnerPolicies(RuntimeEnvironment.getApplication());
        Map<String, String> config = new HashMap<>();
        config.put("onesdk.po.maximum.character.sequence.length", "4");
        config.put("onesdk.po.maximum.numeric.sequence.length", "3");
        config.put("onesdk.po.minimum.changed.characters", "2");
        config.put("onesdk.set.camera.state.container", "false");

        ErrorList errors = policies.applyPolicies(config);

        assertTrue(errors.getErrors().toString(), errors.isEmpty());
        Map<String, Object> status = policies.getPolicyStatus();
        assertEquals(4, status.get("onesdk.po.maximum.character.sequence.length"));
        assertEquals(3, status.get("onesdk.po.maximum.numeric.sequence.length"));
        assertEquals(2, status.get("onesdk.po.minimum.changed.characters"));
        assertEquals(false, status.get("onesdk.set.camera.state.container"));
    }

    @Test
    public void negativeMinimumChangedCharactersIsReportedAndNotApplied() {
        ProfileOwnerPolicies policies = new ProfileOwnerPolicies(RuntimeEnvironment.getApplication());
        int before = (Integer) policies.getPolicyStatus().get("onesdk.po.minimum.changed.characters");
        Map<String, String> config = new HashMap<>();
        config.put("onesdk.po.minimum.changed.characters", "-1");

        ErrorList errors = policies.applyPolicies(config);

        assertTrue(errors.getErrors().contains("onesdk.po.minimum.changed.characters"));
        assertEquals(before, policies.getPolicyStatus().get("onesdk.po.minimum.changed.characters"));
    }
}
