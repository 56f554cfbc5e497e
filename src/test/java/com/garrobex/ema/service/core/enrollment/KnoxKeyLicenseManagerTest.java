package com.garrobex.ema.service.core.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import app.ContainerReset;
import app.ServiceContainer;
import app.config.InvalidActivationException;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.emalib.util.KnoxLicenseKeyType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Knox licence keys of an activation: the licence ids they carry are kept in the enrolment data. */
@RunWith(RobolectricTestRunner.class)
public class KnoxKeyLicenseManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void activationKeepsTheLicenceKeyIdAndNotTheKeyItself() throws Exception {
        // An Android Enterprise activation that the server gave the Knox "all" licence type (no dark site server).
        Db db = activateKnoxLicence(KnoxLicenseKeyType.all);

        // The built-in premium entry: licence key id "ProdKpePremiumKey".
        assertEquals("ProdKpePremiumKey", ((EnrolProfile) db.getProfile(DbEnum.ENROL_DATA)).getKnoxLicenseKpePremiumId());
    }

    @Test
    public void standardLicenceActivationKeepsTheStandardLicenceKeyId() throws Exception {
        Db db = activateKnoxLicence(KnoxLicenseKeyType.standard);

        // The built-in standard entry: licence key id "ProdKpeStandardKey".
        assertEquals("ProdKpeStandardKey", ((EnrolProfile) db.getProfile(DbEnum.ENROL_DATA)).getKnoxLicenseKpeStandardId());
    }

    private Db activateKnoxLicence(KnoxLicenseKeyType licenceType) {
        ServiceContainer.getInstance().initialize(app, true);
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_WORK_SPACE_ONLY");
        directBoot.setKnoxLicenseType(licenceType);
        db.saveProfile(directBoot);
        db.saveProfile(db.loadProfile(DbEnum.ENROL_DATA));

        // Without Knox on the device the licence is not activated.
        assertThrows(InvalidActivationException.class,
                () -> ServiceContainer.getInstance().createEnrollmentExecutor().applyKnoxLicenseKey(false));
        return db;
    }
}
