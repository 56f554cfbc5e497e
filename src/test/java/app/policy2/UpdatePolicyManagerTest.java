package app.policy2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.garrobex.ema.service.platform.common.srrestriction.FreezePeriodsDTO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UpdatePolicyManagerTest {

    private DevicePolicyManager dpm;
    private UpdatePolicyManager manager;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(context, "com.garrobex.ema.EMADeviceAdmin");
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        manager = new UpdatePolicyManager(context, admin);
    }

    private static FreezePeriodsDTO period(int startMonth, int startDay, int endMonth, int endDay) {
        FreezePeriodsDTO dto = new FreezePeriodsDTO();
        dto.setStartMonth(startMonth);
        dto.setStartDay(startDay);
        dto.setEndMonth(endMonth);
        dto.setEndDay(endDay);
        return dto;
    }

    @Test
    public void serverUpdatePolicyIsAppliedWithItsFreezePeriods() {
        manager.applyUpdatePolicy(1, 120, 300, Collections.singletonList(period(11, 20, 12, 31)));

        SystemUpdatePolicy policy = dpm.getSystemUpdatePolicy();
        assertEquals(SystemUpdatePolicy.TYPE_INSTALL_WINDOWED, policy.getPolicyType());
        assertEquals(120, policy.getInstallWindowStart());
        assertEquals(300, policy.getInstallWindowEnd());
        assertEquals(1, policy.getFreezePeriods().size());
        assertEquals(java.time.MonthDay.of(11, 20), policy.getFreezePeriods().get(0).getStart());
        // A window that ends later is a new policy.
        manager.applyUpdatePolicy(1, 120, 360, null);
        assertEquals(360, dpm.getSystemUpdatePolicy().getInstallWindowEnd());
    }

    @Test
    public void modesMapToPostponeAutomaticOrClear() {
        manager.applyUpdatePolicy(2, -1, -1, null);
        assertEquals(SystemUpdatePolicy.TYPE_POSTPONE, dpm.getSystemUpdatePolicy().getPolicyType());

        manager.applyUpdatePolicy(1, -1, 300, null);
        assertEquals(SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC, dpm.getSystemUpdatePolicy().getPolicyType());

        manager.applyUpdatePolicy(0, -1, -1, null);
        assertNull(dpm.getSystemUpdatePolicy());
    }

    @Test
    public void invalidFreezePeriodsLeaveThePolicyWithoutThem() {
        // Two periods closer than 60 days apart fail the platform's validation.
        manager.applyUpdatePolicy(2, -1, -1, java.util.Arrays.asList(period(1, 1, 1, 10), period(1, 20, 1, 25)));

        SystemUpdatePolicy policy = dpm.getSystemUpdatePolicy();
        assertEquals(SystemUpdatePolicy.TYPE_POSTPONE, policy.getPolicyType());
        assertEquals(0, policy.getFreezePeriods().size());
    }
}
