package com.garrobex.ema.ui.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;

import app.ContainerReset;
import app.ActivatedDevice;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.EMAService;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.service.core.applications.AppReviewData2;
import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.emalib.util.ApplicationPendingAction;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.ServerCapabilitiesProfile;
import com.garrobex.emalib.util.BDMIUtils;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The work apps screen over a bound service that answers getAppCatalog as EMAService does: the catalog's
 * new and updated apps fill the list fragment of the Changed tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private HttpServer server;

    /** The screen's request to the service's review job (IEMAService.cancel). */
    private final ResultReceiver[] reviewRequest = new ResultReceiver[1];

    /** App ids the screen hands to the service's catalog cleanup. */
    private final List<String> cleanedUpApps = new ArrayList<>();

    /** App ids whose licence the screen asks the service to check before an install. */
    private final List<String> licensed = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        if (server != null) {
            server.stop(0);
        }
        ContainerReset.reset();
    }

    /**
     * With the server's reviews capability stored, the service's catalog job carries the server's review summary and
     * Mail's row shows its rating and review count; tapping the row opens Mail's page with them.
     */
    @Test
    public void serverReviewsCapabilityShowsTheRatingInTheAppsRow() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/", exchange -> {
            byte[] body = ("<applicationReviewSummaries><applicationReviewSummary><applicationId>com.example.mail</applicationId>"
                    + "<avgRating>4</avgRating><numReviews>12</numReviews><status>PRIVATE</status>"
                    + "</applicationReviewSummary></applicationReviewSummaries>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/applicationReviewSummaries") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Db db = ActivatedDevice.servedBy(server);
        ServerCapabilitiesProfile capabilities = db.loadProfile(DbEnum.SERVER_CAPABILITIES);
        capabilities.loadConfigItems(Collections.singletonList(BDMIUtils.createConfigItem("server.cap.application.reviews", "true")));
        db.saveProfile(capabilities);
        ApplicationProfile mail = db.getOrCreateProfile("com.example.mail", DbEnum.APP);
        mail.setName("Mail");
        mail.setUri("https://play.google.com/store/apps/details?id=com.example.mail");
        mail.setIsNew(true);
        db.saveProfile(mail);
        ApplicationsActivity activity = Robolectric.buildActivity(ApplicationsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The bound EMAService's catalog job answers the screen's request; its answer is posted to the main looper and
        // fills the tabs.
        String tag = "android:switcher:" + R.id.viewpager + ":" + ApplicationFilter.CHANGED.getValue();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment tab = activity.getSupportFragmentManager().findFragmentByTag(tag);
            ListView shown = tab == null || tab.getView() == null ? null : tab.getView().findViewById(R.id.applications_list);
            if (shown != null && shown.getAdapter() != null && shown.getAdapter().getCount() > 0) {
                break;
            }
            Thread.sleep(20);
        }
        Fragment changedTab = activity.getSupportFragmentManager().findFragmentByTag(tag);
        ListView list = changedTab.getView().findViewById(R.id.applications_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.rating_layout).getVisibility());
        assertEquals("(12)", ((TextView) row.findViewById(R.id.stars_text)).getText().toString());

        row.findViewById(R.id.application_item).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApplicationDetailsPage.class.getName(), details.getComponent().getClassName());
        assertEquals("com.example.mail", details.getStringExtra("ApplicationId"));
        assertEquals(true, details.getBooleanExtra("ApplicationReviewsSupported", false));
        assertEquals(12, details.getIntExtra("NumberOfReviews", 0));
    }

    /** The service's catalog answer: no categories, no required apps. */
    private static Bundle catalog(ArrayList<AppReviewData2> all, ArrayList<AppReviewData2> newOrUpdated) {
        Bundle reply = new Bundle();
        reply.putSerializable("categories", new TreeSet<String>());
        reply.putSerializable("all_apps", all);
        reply.putSerializable("required_apps", new ArrayList<AppReviewData2>());
        reply.putSerializable("new_updated_apps", newOrUpdated);
        return reply;
    }

    private static AppReviewData2 app(String name) {
        AppReviewData2 data = new AppReviewData2();
        data.setProfile(new ApplicationProfile(name));
        return data;
    }

    private ResultReceiver[] bindService() {
        ResultReceiver[] catalogRequest = new ResultReceiver[1];
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    if (method.getName().equals("getAppCatalog")) {
                        catalogRequest[0] = (ResultReceiver) args[0];
                    }
                    if (method.getName().equals("cancel")) {
                        reviewRequest[0] = (ResultReceiver) args[0];
                    }
                    if (method.getName().equals("checkLicense")) {
                        licensed.add((String) args[0]);
                    }
                    if (method.getName().equals("installApk")) {
                        cleanedUpApps.add((String) args[0]);
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, EMAService.class),
                new ComponentName(app, EMAService.class), binder);
        return catalogRequest;
    }

    /** The catalog comes after the screen is laid out, as it does from the running service. */
    @Test
    public void catalogAppsFillTheListOfTheirTab() {
        ResultReceiver[] catalogRequest = bindService();
        ApplicationsActivity activity = Robolectric.buildActivity(ApplicationsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Bundle reply = new Bundle();
        reply.putSerializable("categories", new TreeSet<String>());
        ArrayList<AppReviewData2> all = new ArrayList<>();
        all.add(app("Mail"));
        all.add(app("Docs"));
        reply.putSerializable("all_apps", all);
        ArrayList<AppReviewData2> required = new ArrayList<>();
        required.add(app("Mail"));
        reply.putSerializable("required_apps", required);
        ArrayList<AppReviewData2> changed = new ArrayList<>();
        changed.add(app("Docs"));
        changed.add(app("Chat"));
        reply.putSerializable("new_updated_apps", changed);
        catalogRequest[0].send(0, reply);
        shadowOf(Looper.getMainLooper()).idle();

        Fragment changedTab = activity.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.viewpager + ":" + ApplicationFilter.CHANGED.getValue());
        assertEquals(2, ((ListView) changedTab.getView().findViewById(R.id.applications_list)).getAdapter().getCount());
        Fragment requiredTab = activity.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.viewpager + ":" + ApplicationFilter.REQUIRED.getValue());
        assertEquals(1, ((ListView) requiredTab.getView().findViewById(R.id.applications_list)).getAdapter().getCount());
    }

    /** A new Play Store app's Install button in the Changed tab opens the store page of that app's package. */
    @Test
    public void installButtonOpensTheStorePageOfTheAppsPackage() {
        ResultReceiver[] catalogRequest = bindService();
        ApplicationsActivity activity = Robolectric.buildActivity(ApplicationsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AppReviewData2 mail = app("com.example.mail");
        mail.getProfile().setName("Mail");
        mail.getProfile().setUri("https://play.google.com/store/apps/details?id=com.example.mail");
        mail.getProfile().setInstallRequiresUserInteraction(true);
        ArrayList<AppReviewData2> apps = new ArrayList<>();
        apps.add(mail);
        Bundle reply = catalog(apps, apps);
        catalogRequest[0].send(0, reply);
        shadowOf(Looper.getMainLooper()).idle();

        Fragment changedTab = activity.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.viewpager + ":" + ApplicationFilter.CHANGED.getValue());
        ListView list = changedTab.getView().findViewById(R.id.applications_list);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.application_item_button).performClick();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertNotNull(store);
        assertEquals("market://details?id=com.example.mail", store.getDataString());
    }

    /** The install pass offers a required hosted app that needs the user only once its APK is downloaded. */
    @Test
    public void installPassOffersOnlyDownloadedHostedAppsThatNeedTheUser() {
        ResultReceiver[] catalogRequest = bindService();
        Robolectric.buildActivity(ApplicationsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<AppReviewData2> all = new ArrayList<>();
        for (String name : new String[]{"Mail", "Docs"}) {
            AppReviewData2 hosted = app("com.example." + name.toLowerCase());
            hosted.getProfile().setName(name);
            hosted.getProfile().setDisposition("MANDATORY");
            hosted.getProfile().setUri("apps/" + name + ".apk");
            hosted.getProfile().setInstallRequiresUserInteraction(true);
            all.add(hosted);
        }
        all.get(1).getProfile().setServerHostedApkFilePath(app.getCacheDir() + "/Docs.apk");
        Bundle reply = catalog(all, new ArrayList<AppReviewData2>());
        catalogRequest[0].send(0, reply);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertEquals(app.getString(R.string.apps_to_install_message) + "\n\n- Docs", message);

        // Docs.apk was never written: installing it says the app cannot be found
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.error_cannot_find_application),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * The install pass left open when the user leaves the screen is dropped, and offered again by the catalog that
     * comes after the return, and again after a rotation.
     */
    @Test
    public void installPassLeftOpenIsOfferedAgainAfterAReturnAndARotation() {
        ResultReceiver[] catalogRequest = bindService();
        // As on a device: unbinding does not call onServiceDisconnected (which unbinds again here).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ActivityController<ApplicationsActivity> controller = Robolectric.buildActivity(ApplicationsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AppReviewData2 docs = app("com.example.docs");
        docs.getProfile().setName("Docs");
        docs.getProfile().setDisposition("MANDATORY");
        docs.getProfile().setUri("apps/Docs.apk");
        docs.getProfile().setInstallRequiresUserInteraction(true);
        docs.getProfile().setServerHostedApkFilePath(app.getCacheDir() + "/Docs.apk");
        Bundle reply = catalog(new ArrayList<>(List.of(docs)), new ArrayList<AppReviewData2>());
        catalogRequest[0].send(0, reply);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();

        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isShowing());
        catalogRequest[0].send(0, reply);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(first, again);
        assertTrue(again.isShowing());
        assertEquals(app.getString(R.string.apps_to_install_message) + "\n\n- Docs",
                ((TextView) again.findViewById(android.R.id.message)).getText().toString());

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        catalogRequest[0].send(0, reply);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rotated = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(again, rotated);
        assertEquals(app.getString(R.string.apps_to_install_message) + "\n\n- Docs",
                ((TextView) rotated.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * A category chosen in the spinner (Games, restored as the screen saves it) narrows the All tab to the apps filed
     * under it, in any case; "Uncategorized" lists the apps filed under none; all categories show a row each, with
     * its apps in the row's horizontal list.
     */
    @Test
    public void chosenCategoryNarrowsTheAllTab() {
        // As on a device, a spinner reports its selection once laid out, not within setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ResultReceiver[] catalogRequest = bindService();
        Bundle saved = new Bundle();
        saved.putInt("selectedIndexExtra", 1);
        saved.putString("selectedCategoryExtra", "Games");
        ApplicationsActivity activity = Robolectric.buildActivity(ApplicationsActivity.class).setup(saved).get();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<AppReviewData2> all = new ArrayList<>();
        for (String[] entry : new String[][]{{"Chess", "puzzle,games"}, {"Docs", "Tools"}, {"Notes", ""}}) {
            AppReviewData2 data = app("com.example." + entry[0].toLowerCase());
            data.getProfile().setName(entry[0]);
            data.getProfile().setCategories(entry[1]);
            all.add(data);
        }
        Bundle reply = new Bundle();
        reply.putSerializable("categories", new TreeSet<>(List.of("Games", "Tools", "Uncategorized")));
        reply.putBoolean("support_categories", true);
        reply.putSerializable("all_apps", all);
        reply.putSerializable("required_apps", new ArrayList<AppReviewData2>());
        reply.putSerializable("new_updated_apps", new ArrayList<AppReviewData2>());
        catalogRequest[0].send(0, reply);
        shadowOf(Looper.getMainLooper()).idle();

        Fragment allTab = activity.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.viewpager + ":" + ApplicationFilter.ALL.getValue());
        android.widget.Spinner spinner = activity.findViewById(R.id.spinner);
        for (int position : new int[]{1, 3}) {
            if (position != 1) {
                spinner.setSelection(position);
                shadowOf(Looper.getMainLooper()).idle();
            }
            ListView list = allTab.getView().findViewById(R.id.applications_list);
            assertEquals(1, list.getAdapter().getCount());
            assertEquals(position == 1 ? "Chess" : "Notes", ((TextView) list.getAdapter().getView(0, null, list)
                    .findViewById(R.id.application_item_name)).getText().toString());
        }
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Games", ((TextView) allTab.getView().findViewById(R.id.applications_group_title)).getText().toString());
        assertEquals(1, ((org.lucasr.twowayview.TwoWayView) allTab.getView().findViewById(R.id.applications_group_list))
                .getAdapter().getCount());
    }

    /** Fresh ratings from the service's review job, answered after the catalog, are shown in the app's row. */
    @Test
    public void freshRatingsFromTheReviewJobAreShownInTheAppsRow() {
        ResultReceiver[] catalogRequest = bindService();
        ApplicationsActivity activity = Robolectric.buildActivity(ApplicationsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle reply = catalog(new ArrayList<AppReviewData2>(), new ArrayList<>(List.of(app("com.example.mail"))));
        catalogRequest[0].send(0, reply);
        shadowOf(Looper.getMainLooper()).idle();

        // as ApplicationReviewCache answers a fresh load
        AppReviewData2 summary = app("com.example.mail");
        summary.setRating(4.5f);
        summary.setNumReviews(7);
        summary.setStatus(AppReviewData2.ReviewStatus.PRIVATE);
        Bundle reviews = new Bundle();
        reviews.putBoolean("review_feature_enabled", true);
        reviews.putSerializable("app_catalog_review_key", new ArrayList<>(List.of(summary)));
        reviews.putBoolean("app_catalog_review_iscached_key", false);
        reviewRequest[0].send(0, reviews);
        shadowOf(Looper.getMainLooper()).idle();

        Fragment changedTab = activity.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.viewpager + ":" + ApplicationFilter.CHANGED.getValue());
        ListView list = changedTab.getView().findViewById(R.id.applications_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.rating_layout).getVisibility());
        assertEquals("(7)", ((TextView) row.findViewById(R.id.stars_text)).getText().toString());
    }

    /** A server without app categories: the All tab lists every catalog app (null category shows all). */
    @Test
    public void withoutCategoriesTheAllTabListsEveryApp() {
        ResultReceiver[] catalogRequest = bindService();
        ApplicationsActivity activity = Robolectric.buildActivity(ApplicationsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Bundle reply = new Bundle();
        reply.putSerializable("categories", new TreeSet<String>());
        reply.putBoolean("support_categories", false);
        ArrayList<AppReviewData2> all = new ArrayList<>();
        all.add(app("Mail"));
        all.add(app("Docs"));
        reply.putSerializable("all_apps", all);
        reply.putSerializable("required_apps", new ArrayList<AppReviewData2>());
        reply.putSerializable("new_updated_apps", new ArrayList<AppReviewData2>());
        catalogRequest[0].send(0, reply);
        shadowOf(Looper.getMainLooper()).idle();

        Fragment allTab = activity.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.viewpager + ":" + ApplicationFilter.ALL.getValue());
        assertEquals(2, ((ListView) allTab.getView().findViewById(R.id.applications_list)).getAdapter().getCount());
    }

    /**
     * An installed app the server removes with the user: the pass lists it, OK opens the platform's uninstall of its
     * package, and when the user keeps it the service is asked to clean up the app's catalog state.
     */
    @Test
    public void uninstallPassOpensTheUninstallAndAKeptAppIsCleanedUp() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.mail";
        shadowOf(app.getPackageManager()).installPackage(installed);
        ResultReceiver[] catalogRequest = bindService();
        ApplicationsActivity activity = Robolectric.buildActivity(ApplicationsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AppReviewData2 mail = app("com.example.mail");
        mail.getProfile().setName("Mail");
        mail.getProfile().setPendingAction(ApplicationPendingAction.PENDING_DELETE);
        mail.getProfile().setUninstallRequiresUserInteraction(true);
        ArrayList<AppReviewData2> all = new ArrayList<>();
        all.add(mail);
        Bundle reply = catalog(all, new ArrayList<AppReviewData2>());
        catalogRequest[0].send(0, reply);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.app_interactive_uninstallation_dialog_message) + "\n\n- Mail",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult uninstall = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DELETE, uninstall.intent.getAction());
        assertEquals("package:com.example.mail", uninstall.intent.getDataString());

        shadowOf(activity).receiveResult(uninstall.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("com.example.mail"), cleanedUpApps);
    }

    /**
     * A store app the device installs without the user: its Install button shows the install progress and asks the
     * service for its licence; after a rotation the catalog finds it still pending and the progress is shown again.
     */
    @Test
    public void silentInstallShowsItsProgressAgainAfterARotation() {
        ResultReceiver[] catalogRequest = bindService();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ActivityController<ApplicationsActivity> controller = Robolectric.buildActivity(ApplicationsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AppReviewData2 mail = app("com.example.mail");
        mail.getProfile().setName("Mail");
        mail.getProfile().setUri("https://play.google.com/store/apps/details?id=com.example.mail");
        mail.getProfile().setPendingAction(ApplicationPendingAction.PENDING_INSTALL);
        Bundle reply = catalog(new ArrayList<>(List.of(mail)), new ArrayList<>(List.of(mail)));
        catalogRequest[0].send(0, reply);
        shadowOf(Looper.getMainLooper()).idle();

        Fragment changedTab = controller.get().getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.viewpager + ":" + ApplicationFilter.CHANGED.getValue());
        ListView list = changedTab.getView().findViewById(R.id.applications_list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.application_item_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String installing = app.getString(R.string.installing_wait_dialog_title) + " Mail";
        assertEquals(installing, shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertEquals(List.of("com.example.mail"), licensed);

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.reset();
        catalogRequest[0].send(0, reply);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(installing, shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    /** A downloaded hosted app's Install button hands its APK to the platform's package installer. */
    @Test
    public void installButtonOfADownloadedHostedAppOpensThePackageInstaller() throws Exception {
        ResultReceiver[] catalogRequest = bindService();
        ApplicationsActivity activity = Robolectric.buildActivity(ApplicationsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        java.io.File apk = new java.io.File(app.getCacheDir(), "Docs.apk");
        java.nio.file.Files.write(apk.toPath(), new byte[16]);
        AppReviewData2 docs = app("com.example.docs");
        docs.getProfile().setName("Docs");
        docs.getProfile().setUri("apps/Docs.apk");
        docs.getProfile().setInstallRequiresUserInteraction(true);
        docs.getProfile().setServerHostedApkFilePath(apk.getPath());
        Bundle reply = catalog(new ArrayList<>(List.of(docs)), new ArrayList<>(List.of(docs)));
        catalogRequest[0].send(0, reply);
        shadowOf(Looper.getMainLooper()).idle();

        Fragment changedTab = activity.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.viewpager + ":" + ApplicationFilter.CHANGED.getValue());
        ListView list = changedTab.getView().findViewById(R.id.applications_list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.application_item_button).performClick();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertNotNull(installer);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getDataString().endsWith("/Docs.apk"));
    }
}
