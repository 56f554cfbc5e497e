package com.garrobex.ema.ui.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.ui.compliance.ComplianceReportActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import logging.ReportLogger;

/** The notification screens: outdated Play Store / Play services, and the compliance notice. */
@RunWith(RobolectricTestRunner.class)
public class NotificationScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void outdatedStoreAndServicesSayItAndOkCloses() {
        Activity store = Robolectric.buildActivity(PlayStoreUpdateNotificationActivity.class).setup().get();
        assertEquals(app.getString(R.string.play_store_outdated), message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(store.isFinishing());

        Activity services = Robolectric.buildActivity(PlayServicesUpdateNotificationActivity.class).setup().get();
        assertEquals(app.getString(R.string.play_services_outdated_notification_text), message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(services.isFinishing());
    }

    @Test
    public void complianceNoticeMoreOpensTheReport() {
        Intent intent = new Intent(app, ComplianceFakeActivity.class)
                .putExtra("COMPLIANCE_TYPE", "ROOTED")
                .putExtra("NOTIFICATION_MESSAGE", "Your device is out of compliance");
        ComplianceFakeActivity activity = Robolectric.buildActivity(ComplianceFakeActivity.class, intent).setup().get();
        assertEquals("Your device is out of compliance", message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(ComplianceReportActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** How often EMAService queued the named job, from the client's log. */
    private static long queued(String job) throws IOException {
        long count = 0;
        for (File file : ReportLogger.getInstance().getLogDirectory().listFiles((dir, name) -> name.endsWith(".log"))) {
            count += Files.readAllLines(file.toPath()).stream().filter(line -> line.contains("Job added to queue: " + job)).count();
        }
        return count;
    }

    @Test
    public void passwordComplianceMoreAsksTheServiceToEnforceThePassword() throws Exception {
        // As on a device: unbinding does not call onServiceDisconnected (which unbinds again here).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        Intent intent = new Intent(app, ComplianceFakeActivity.class)
                .putExtra("COMPLIANCE_TYPE", "password")
                .putExtra("NOTIFICATION_MESSAGE", "Set a device password");
        ComplianceFakeActivity activity = Robolectric.buildActivity(ComplianceFakeActivity.class, intent).setup().get();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);

        // The bound EMAService took the request: its password enforcement job was queued, once.
        assertEquals(1, queued("EnforcePasswordJob"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void complianceNoticeIgnoreOnlyCloses() {
        Intent intent = new Intent(app, ComplianceFakeActivity.class).putExtra("NOTIFICATION_MESSAGE", "x");
        ComplianceFakeActivity activity = Robolectric.buildActivity(ComplianceFakeActivity.class, intent).setup().get();
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
