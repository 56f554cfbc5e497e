package com.garrobex.ema.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.webkit.WebView;
import android.widget.TextView;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.EMAService;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.uiservicecontract.BugReportStateData;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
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
import z1.ReportLogger;

/** The help screens: the text help named by its extras, and the web help page named by HelpPath. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A bound service that takes the screens' requests and answers none of them. */
    @Before
    public void bindSilentService() {
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : null);
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
    }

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
    public void reportSharesTheLogArchiveAndTellsTheServiceWhenDone() {
        List<String> calls = new ArrayList<>();
        Uri archive = Uri.parse("content://com.brarovia.mobilefusion.client.fileprovider/external_cache/UEMClient.zip");
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    calls.add(method.getName());
                    Bundle reply = new Bundle();
                    if (method.getName().equals("sendBugReport")) {
                        // as SendBugReportJob answers without a GD recipient
                        reply.putParcelable("ReportBundle", new BugReportStateData(true, archive));
                        ((ResultReceiver) args[0]).send(0, reply);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, "com.garrobex.ema.service.EMAService"), binder);
        Intent intent = new Intent(app, HelpNoWebviewActivity.class)
                .putExtra("HelpTitle", R.string.help_email_title)
                .putExtra("HelpBody", R.string.help_email_body);
        HelpNoWebviewActivity activity = Robolectric.buildActivity(HelpNoWebviewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_report));
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(archive, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals("bugReportShared", calls.get(calls.size() - 1));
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
        // the client's log directory, which the application configures at start
        ReportLogger.getInstance().configure(app.getDir("log", Context.MODE_PRIVATE), true, false);
        ActivationChecker.getInstance().setContext(app);
        ServiceContainer.getInstance().initialize(app, true);
        DirectBootProfile directBoot = ServiceContainer.getInstance().getDb().loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        ServiceContainer.getInstance().getDb().saveProfile(directBoot);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EMAService.class),
                Robolectric.buildService(EMAService.class).create().get().onBind(new Intent()));
        Intent intent = new Intent(app, HelpNoWebviewActivity.class)
                .putExtra("HelpTitle", R.string.help_email_title)
                .putExtra("HelpBody", R.string.help_email_body);
        HelpNoWebviewActivity activity = Robolectric.buildActivity(HelpNoWebviewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_report));
        // the service answers from its job thread
        Intent chooser = null;
        for (int i = 0; chooser == null; i++) {
            assertTrue("no report offered", i < 250);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            chooser = next == null ? null : next.intent;
        }
        Uri stream = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://com.brarovia.mobilefusion.client.fileprovider/external_cache/UEMClient.zip", stream.toString());
        assertTrue(new File(app.getExternalCacheDir(), "UEMClient.zip").length() > 0);
    }
}
