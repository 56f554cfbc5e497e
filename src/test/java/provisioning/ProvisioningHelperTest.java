package provisioning;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import app.ContainerReset;
import app.ServiceContainer;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.ui.task_manager.ReturnData;
import com.garrobex.ema.uiservicecontract.EnrollmentPendingStateData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import activation.KioskModeManager;

/**
 * The enrollment result handed to EnrollmentPendingActivity: its lock task flag sends the screen on to the GD
 * activation step, so an active kiosk mode alone must not set it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningHelperTest {

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void kioskModeDoesNotMarkTheResultForTheGdStep() {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_WORK_SPACE_ONLY");
        db.saveProfile(directBoot);
        db.saveProfile(db.loadProfile(DbEnum.KIOSK_MODE));
        KioskModeManager kioskModeManager = ServiceContainer.getInstance().getKioskModeManager();
        assertTrue(kioskModeManager.isKioskActive());

        Bundle result = new ProvisioningHelper().buildEnrollmentResult(kioskModeManager, new ReturnData(true));

        EnrollmentPendingStateData stateData = result.getParcelable("enrollmentStateData", EnrollmentPendingStateData.class);
        assertFalse(stateData.isLockTaskActive());
        assertTrue(stateData.isKioskActive());
    }
}
