package com.garrobex.ema.service.platform.common.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.emalib.util.CertType;
import com.garrobex.emalib.util.SecureCharValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.device2.CertificateConfig;

/** The user certificate install screen that a certificate install job launches and waits on. */
@RunWith(RobolectricTestRunner.class)
public class CertificateInstallActivityTest {

    /** A rotation neither ends the job's wait as a failed install nor loses the password the job handed over. */
    @Test
    public void aRotatedScreenGoesOnWithTheSameInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CertificateConfig certificate = new CertificateConfig("Corp user", new byte[]{1, 2, 3}, CertType.USER,
                new SecureCharValue("pw"), false, false, false, 0, null);
        Thread job = new Thread(() -> {
            try {
                CertificateInstallLauncher.launch(app, certificate);
            } catch (Exception e) {
                // a failed install ends the job
            }
        });
        job.start();
        while (job.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<CertificateInstallActivity> controller =
                Robolectric.buildActivity(CertificateInstallActivity.class, started).setup();

        controller.recreate();
        job.join(300);
        assertTrue(job.isAlive());
        assertEquals("pw", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.credential_notification_cert_password_value)).getText().toString());
        controller.pause().stop().destroy();
        job.join(5000);
    }
}
