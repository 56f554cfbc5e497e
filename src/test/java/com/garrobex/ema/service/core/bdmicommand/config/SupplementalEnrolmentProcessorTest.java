package com.garrobex.ema.service.core.bdmicommand.config;

import static org.junit.Assert.assertEquals;

import app.ContainerReset;
import app.ServiceContainer;

import com.brarovia.mdm.v1.dto.SupplementalEnrolmentInfo;
import com.garrobex.ema.service.core.config.ConfigTaskIdEnum;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.emalib.util.KnoxLicenseKeyType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

/**
 * The Knox licence type an enrolment records for its activation type: the container modes need the
 * premium key their container is created and removed with, Knox MDM the standard key.
 */
@RunWith(RobolectricTestRunner.class)
public class SupplementalEnrolmentProcessorTest {

    @After
    public void resetContainer() throws Exception {
        ContainerReset.reset();
    }

    private static KnoxLicenseKeyType licenceFor(String activationType) throws Exception {
        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        Db db = ServiceContainer.getInstance().getDb();
        db.saveProfile(db.loadProfile(DbEnum.DIRECT_BOOT_DATA));
        db.saveProfile(db.loadProfile(DbEnum.ENROL_DATA));
        SupplementalEnrolmentInfo info = new Persister().read(SupplementalEnrolmentInfo.class,
                "<supplementalEnrolmentInfo><attributes><item><itemId>activation</itemId><stringValue><value>"
                + activationType + "</value></stringValue></item></attributes></supplementalEnrolmentInfo>");
        new SupplementalEnrolmentProcessor(info, null, db,
                ConfigTaskIdEnum.CONFIG_SUPPLEMENTAL_ENROLLMENT_TASK_ID).run();
        return ((DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA)).getKnoxLicenseType();
    }

    @Test
    public void knoxContainerModeRecordsThePremiumLicence() throws Exception {
        assertEquals(KnoxLicenseKeyType.all, licenceFor("KNOX_DUAL_SPACE"));
    }

    @Test
    public void knoxMdmRecordsTheStandardLicence() throws Exception {
        assertEquals(KnoxLicenseKeyType.standard, licenceFor("MDM_CONTROLS_KNOX"));
    }
}
