package com.solmetro.gd.mtd;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garrobex.security.mtd.datacollection.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * A configuration change reported by the native MTD side sets data collection up again through the
 * sensor manager's policy application; the MTD common library it reads is native and absent here, so
 * the run stops at its init, inside that application.
 */
@RunWith(RobolectricTestRunner.class)
public class MtdNotifierTest {

    @Test
    public void aConfigurationChangeAppliesTheMtdPolicyToDataCollection() {
        UnsatisfiedLinkError stop = assertThrows(UnsatisfiedLinkError.class,
                () -> MtdNotifier.getInstance().checkConfig(RuntimeEnvironment.getApplication()));

        assertTrue(Arrays.stream(stop.getStackTrace()).anyMatch(frame ->
                frame.getClassName().equals(SensorManager.class.getName()) && frame.getMethodName().equals("applyPolicy")));
    }
}
