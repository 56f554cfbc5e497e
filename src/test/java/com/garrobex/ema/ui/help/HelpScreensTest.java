package com.garrobex.ema.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import app.ContainerReset;
import app.ServiceContainer;
import app.device2.ActivationChecker;
import state.ActivationState;
import logging.ReportLogger;

/** The help screens: the text help named by its extras, and the web help page named by HelpPath. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void textHelpShowsTitleBodyAndClientVersionAndHomeCloses() {
        Intent intent = new Intent(app, HelpNoWebviewActivity.class)
                .putExtra("HelpTitle", R.string.help_email_title)
                .putExtra("HelpBody", R.string.help_email_body);
        HelpNoWebviewActivity activity = Robolectric.buildActivity(HelpNoWebviewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.help_email_title), ((TextView) activity.findViewById(R.id.help_title)).getText().toString());
        assertEquals(activity.getString(R.string.help_email_body), ((TextView) activity.findViewById(R.id.help_body)).getText().toString());
        assertEquals(activity.getString(R.string.about_uem_client) + " 12.43.2.157934",
                ((TextView) activity.findViewById(R.id.help_client_version)).getText().toString());
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webHelpLoadsThePageOfItsPath() throws IOException {
        Intent intent = new Intent(app, HelpActivity.class).putExtra("HelpPath", "compliance_report_help");
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        WebView page = activity.findViewById(R.id.help_webview);
        assertEquals("file:///android_asset/help/en_US/compliance_report_help.html", shadowOf(page).getLastLoadedUrl());
        activity.getAssets().open("help/en_US/compliance_report_help.html").close();
    }

    /** Report in the help menu: the service's log archive is offered to a share app, and the service is told once sharing ends. */
    @Test
    public void reportSharesTheLogArchiveAndTellsTheServiceWhenDone() throws Exception {
        DirectBootProfile directBoot = ServiceContainer.getInstance().getDb().loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        ServiceContainer.getInstance().getDb().saveProfile(directBoot);
        HelpNoWebviewActivity activity = openReport();

        Intent chooser = offeredReport(activity);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.brarovia.mobilefusion.client.fileprovider/external_cache/UEMClient.zip"),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // The service's response job runs and logs the outcome in the client's log.
        File logs = ContextCompat.createDeviceProtectedStorageContext(app).getDir("log", Context.MODE_PRIVATE);
        boolean told = false;
        for (int i = 0; !told && i < 250; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            for (File log : logs.listFiles()) {
                told |= new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("Bug report not shared");
            }
        }
        assertTrue("the service was not told", told);
    }

    private HelpNoWebviewActivity openReport() {
        Intent intent = new Intent(app, HelpNoWebviewActivity.class)
                .putExtra("HelpTitle", R.string.help_email_title)
                .putExtra("HelpBody", R.string.help_email_body);
        HelpNoWebviewActivity activity = Robolectric.buildActivity(HelpNoWebviewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_report));
        return activity;
    }

    /** The share chooser the screen opens once the service answers from its job thread. */
    private static Intent offeredReport(Activity activity) throws InterruptedException {
        Intent chooser = null;
        for (int i = 0; chooser == null; i++) {
            assertTrue("no report offered", i < 250);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            chooser = next == null ? null : next.intent;
        }
        return chooser;
    }

    @After
    public void tearDown() throws Exception {
        ActivationChecker.getInstance().setContext(null);
        ReportLogger.getInstance().configure(null, false, false);
        ContainerReset.reset();
    }

    /** Report bound to EMAService without GD: the service zips the client's logs in the cache and offers that archive. */
    @Test
    public void reportOffersTheLogArchiveTheServiceMade() throws Exception {
        // The client's log directory is the one the Application configured at start.
        DirectBootProfile directBoot = ServiceContainer.getInstance().getDb().loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        ServiceContainer.getInstance().getDb().saveProfile(directBoot);

        Intent chooser = offeredReport(openReport());
        Uri stream = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://com.brarovia.mobilefusion.client.fileprovider/external_cache/UEMClient.zip", stream.toString());
        assertTrue(new File(app.getExternalCacheDir(), "UEMClient.zip").length() > 0);
    }
}
