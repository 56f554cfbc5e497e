package misabex;

import static org.junit.Assert.assertEquals;

import app.ContainerReset;
import app.ServiceContainer;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.MisaBexProfile;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The stored IT policy, as the kiosk mode reads it through MisaBexApplier: its launcher is the package the
 * policy makes the persistent preferred home activity (PolicyApplier.applyPreferredActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class MisaBexApplierTest {

    @Before
    public void setUp() {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
    }

    @After
    public void resetContainer() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void theDefaultLauncherIsThePolicysPersistentPreferredActivity() {
        Db db = ServiceContainer.getInstance().getDb();
        MisaBexProfile profile = db.getOrCreateProfile("MISABEX", DbEnum.IT_POLICY);
        Map<String, String> policies = new HashMap<>();
        policies.put("persistent.preferred.activity", "com.example.launcher");
        profile.setPolicies(policies);
        db.saveProfile(profile);

        assertEquals("com.example.launcher", ServiceContainer.getInstance().getPolicyApplier().getDefaultLauncher());
    }
}
