package com.garrobex.ema.ui;

import static start.HostLooper.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EULAProfile;
import com.garrobex.emalib.util.SecureCharValue;

import java.security.KeyStore;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ContainerReset;
import app.ServiceContainer;
import app.device2.ActivationChecker;
import app.jobs.Job;
import app.jobs.JobRequest;
import app.jobs.JobType;
import app.jobs.result.JobResult;
import com.garrobex.ema.service.JobIntentFactory;
import jobs.JobFactory;
import mdmserver.StandInMdmServer;
import logging.ReportLogger;

/**
 * The debug options screen: the server choice is saved through the bound EMAService, whose save job stores
 * DEV_NOC_SERVER_URL_STATE in the direct boot data; debug logging is switched in the logger and the prefs; a
 * reapply makes the service's refresh job retrieve the configuration from the management server (its stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class DebugOptionsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInMdmServer server;

    @After
    public void resetDebugLogging() {
        ReportLogger.getInstance().setDebugEnabled(false);
        ActivationChecker.getInstance().setContext(null);
        if (server != null) {
            server.stop();
        }
        ContainerReset.reset();
    }

    private DebugOptionsActivity open(boolean activated) {
        ActivationChecker.getInstance().setContext(app);
        Intent intent = new Intent(app, DebugOptionsActivity.class).putExtra("activated", activated);
        DebugOptionsActivity activity = Robolectric.buildActivity(DebugOptionsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dev NOC server URL stored in the direct boot data. */
    private static String savedServer() {
        DirectBootProfile directBoot = ServiceContainer.getInstance().getDb().getProfile(DbEnum.DIRECT_BOOT_DATA);
        return directBoot == null ? null : directBoot.getDevNocServerUrl();
    }

    private static void storeServer(String url) {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setDevNocServerUrl(url);
        db.saveProfile(directBoot);
    }

    /** Activates the device against the management server's stand-in, as the enrolment screens' job does. */
    private void activateAtTheStandIn() throws Exception {
        server = new StandInMdmServer();
        server.start();
        KeyStore caStore = KeyStore.getInstance("AndroidCAStore");
        caStore.load(null, null);
        caStore.setCertificateEntry("user:standin", server.getCaCertificate());
        ServiceContainer.getInstance().initialize(app, true);
        Db db = ServiceContainer.getInstance().getDb();
        EULAProfile eula = db.loadProfile(DbEnum.EULA);
        eula.setIsAccepted(true);
        db.saveProfile(eula);
        Bundle extras = new Bundle();
        extras.putString("Server", server.getManagementAddress());
        extras.putString("Login", "user@example.com");
        extras.putParcelable("Password", new SecureCharValue("secret1"));
        JobRequest request = new JobRequest(JobType.ACTIVATION_JOB);
        request.putExtra("ExtraData", extras);
        request.putExtra("ResultReceiver", new ResultReceiver(null));
        new JobFactory(app, ServiceContainer.getInstance()).createIntentJob(
                JobIntentFactory.buildIntent(request, app), new Job.CompletionHandler() {
                    @Override
                    public boolean checkGate(boolean background, int priority) {
                        return false;
                    }

                    @Override
                    public void complete(JobResult jobResult, boolean reschedule) {
                    }
                }).run();
        assertTrue(ActivationChecker.getInstance().isActivated());
    }

    private static void chooseCustomServer(DebugOptionsActivity activity, String url) {
        ((Spinner) activity.findViewById(R.id.noc_server_spinner)).setSelection(1);
        idle();
        EditText urlField = activity.findViewById(R.id.custom_noc_server_edit_text);
        assertEquals(View.VISIBLE, urlField.getVisibility());
        urlField.setText(url);
        activity.findViewById(R.id.debug_screen_ok_button).performClick();
        idle();
    }

    @Test
    public void customServerIsSavedAndTheScreenCloses() {
        DebugOptionsActivity activity = open(true);
        chooseCustomServer(activity, "https://noc.example.test");
        idleUntil(() -> savedServer() != null);

        assertEquals("https://noc.example.test", savedServer());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void customServerWithoutHostIsRefused() {
        DebugOptionsActivity activity = open(true);
        chooseCustomServer(activity, "https://");

        assertEquals(activity.getString(R.string.noc_server_incorrect_url_toast), ShadowToast.getTextOfLatestToast());
        assertNull(savedServer());
        assertFalse(activity.isFinishing());
    }

    /** Production saves no URL: a custom one stored before is cleared. */
    @Test
    public void debugLoggingIsSwitchedOnAndProductionSavesNoUrl() {
        storeServer("https://noc.example.test");
        DebugOptionsActivity activity = open(true);
        ((CheckBox) activity.findViewById(R.id.debug_logging_checkbox)).setChecked(true);
        activity.findViewById(R.id.debug_screen_ok_button).performClick();
        idle();

        assertTrue(ReportLogger.getInstance().isDebugEnabled());
        assertTrue(ActivationChecker.getInstance().isDebugLoggingMode());
        assertEquals(10, shadowOf(activity).getResultCode());
        idleUntil(() -> savedServer() == null);
        assertNull(savedServer());
    }

    /**
     * Once activated, a confirmed reapply asks the service to refresh every configuration, which it retrieves from
     * the management server again (the supplemental enrolment); its answer ends the wait.
     */
    @Test
    public void confirmedReapplyRefreshesTheConfigurationUntilTheServiceAnswers() throws Exception {
        activateAtTheStandIn();
        int before = server.getRequests().size();
        DebugOptionsActivity activity = open(true);
        activity.findViewById(R.id.reapply_configuration_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.reapply_configuration_alert_dialog_text),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(); // the button's handler runs from the main looper: it closes the question and opens the progress dialog

        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        idleUntil(() -> !progress.isShowing());
        assertFalse(progress.isShowing());
        List<String> refreshed = server.getRequests().subList(before, server.getRequests().size());
        assertTrue(refreshed.toString(), refreshed.contains("GET profile {uuid=supplementalEnrolment}"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void beforeActivationThereIsNoReapplyAndCancelReturnsCanceled() {
        DebugOptionsActivity activity = open(false);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.reapply_configuration_button).getVisibility());
        activity.findViewById(R.id.debug_screen_cancel_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
