package com.garrobex.ema.ui.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.Button;
import android.view.View;
import android.widget.RatingBar;
import app.device2.ActivationChecker;
import com.garrobex.ema.service.EMAService;
import com.garrobex.ema.service.persistence.ServerCapabilitiesProfile;
import com.garrobex.emalib.util.BDMIUtils;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import android.widget.TextView;

import app.ContainerReset;
import app.ActivatedDevice;
import app.ServiceContainer;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.service.core.applications.ApkFileUtils;
import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.uiservicecontract.appdetailspage.AppData;
import com.garrobex.ema.uiservicecontract.appdetailspage.AppDetails;
import com.garrobex.ema.uiservicecontract.appdetailspage.AppDetailsPageStateData;
import com.garrobex.ema.uiservicecontract.appdetailspage.AppReviewData;
import com.garrobex.emalib.util.ApplicationPendingAction;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import state.ActivationState;

/**
 * The details page of one app over a bound service that answers APP_DETAILS_PAGE_STATE as EMAService does:
 * a hosted app not yet downloaded shows Download, and Download asks the service for its licence.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationDetailsPageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> licensed = new ArrayList<>();

    private HttpServer server;

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop(0);
            ActivationChecker.getInstance().setContext(null);
        }
        ContainerReset.reset();
    }

    /**
     * With the server's reviews capability stored, the service's page of Mail carries the server's review summary:
     * its stars (rounded down to a half) and count show, Write a review opens the form loading the owner's review,
     * and the stars open the public reviews list.
     */
    @Test
    public void serverReviewsCapabilityShowsTheAppsRatingAndOpensItsReviews() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/", exchange -> {
            byte[] body = ("<applicationReviewSummaries><applicationReviewSummary><applicationId>com.example.mail</applicationId>"
                    + "<avgRating>3.7</avgRating><numReviews>12</numReviews><status>PUBLIC</status>"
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
        db.saveProfile(mail);
        ActivationChecker.getInstance().setContext(app);
        ApplicationDetailsPage page = Robolectric.buildActivity(ApplicationDetailsPage.class,
                new Intent(app, ApplicationDetailsPage.class).putExtra("ApplicationId", "com.example.mail")).setup().get();
        // the service's job answers from its own thread
        RatingBar stars = page.findViewById(R.id.stars_bar);
        for (int i = 0; i < 250 && stars.getRating() == 0f; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(3.5f, stars.getRating(), 0f);
        assertTrue(((TextView) page.findViewById(R.id.stars_text)).getText().toString().startsWith("12 "));
        Button write = page.findViewById(R.id.app_review_button);
        assertEquals(View.VISIBLE, write.getVisibility());
        write.performClick();
        assertTrue(shadowOf(page).getNextStartedActivityForResult().intent.getBooleanExtra("LoadOldReview", false));
        page.findViewById(R.id.rating_layout).performClick();
        Intent list = shadowOf(page).getNextStartedActivity();
        assertEquals(AppReviewsListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("com.example.mail", list.getStringExtra("ApplicationId"));
        assertTrue(list.getBooleanExtra("ReviewStatusPublic", false));
    }

    @Test
    public void hostedAppShowsItsNameAndDownloadAsksForItsLicenceWhoseRefusalIsShown() {
        AppData appData = new AppData();
        appData.setTitle("Mail");
        appData.setPackageName("com.example.mail");
        appData.setState(AppData.AppState.NOT_DOWNLOADED);
        appData.setUpdatable(true);
        ApplicationDetailsPage page = openPage(appData, "app-1");

        assertEquals("Mail", ((TextView) page.findViewById(R.id.application_item_name)).getText().toString());
        Button action = page.findViewById(R.id.app_item_button);
        assertEquals(page.getString(R.string.download), action.getText().toString());
        action.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("app-1"), licensed);
        assertEquals(ErrorCode.ERROR_NETWORK_DISCONNECTED.getErrorMessage(page.getResources()),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void pageOfAnAppTheServerDeletedSaysSoAndCloses() {
        AppData appData = new AppData();
        appData.setPackageName("com.example.mail");
        appData.setState(AppData.AppState.DELETED);
        ApplicationDetailsPage page = openPage(appData, "com.example.mail");

        assertEquals(page.getString(R.string.assigned_work_app_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }

    /** An installed store app's Check for update opens the store page of its package. */
    @Test
    public void installedStoreAppCheckForUpdateOpensItsStorePage() {
        AppData appData = new AppData();
        appData.setTitle("Mail");
        appData.setPackageName("com.example.mail");
        appData.setState(AppData.AppState.INSTALLED);
        ApplicationDetailsPage page = openPage(appData, "com.example.mail");

        Button action = page.findViewById(R.id.app_item_button);
        assertEquals(page.getString(R.string.check_for_update), action.getText().toString());
        action.performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.example.mail", store == null ? null : store.getDataString());
    }

    /** An app with an update: a store app's Check for update opens its store page; a hosted app's Update asks for its licence. */
    @Test
    public void appWithAnUpdateUpdatesFromTheStoreOrTheServer() {
        AppData store = new AppData();
        store.setPackageName("com.example.mail");
        store.setState(AppData.AppState.HAS_UPDATE);
        ApplicationDetailsPage page = openPage(store, "com.example.mail");
        Button action = page.findViewById(R.id.app_item_button);
        assertEquals(page.getString(R.string.check_for_update), action.getText().toString());
        action.performClick();
        Intent storePage = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.example.mail", storePage == null ? null : storePage.getDataString());

        AppData hosted = new AppData();
        hosted.setPackageName("com.example.chat");
        hosted.setState(AppData.AppState.HAS_UPDATE);
        hosted.setUpdatable(true);
        page = openPage(hosted, "app-2");
        action = page.findViewById(R.id.app_item_button);
        assertEquals(page.getString(R.string.update), action.getText().toString());
        action.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("app-2"), licensed);
    }

    /**
     * A device owner's apps process poll installs the hosted Mail app, whose APK is already downloaded: Mail's page
     * shows the download dialog while the install runs and drops it when the install ends; Chat's page shows none.
     */
    @Test
    public void hostedInstallShowsItsDownloadOnlyOnItsOwnPageUntilItEnds() throws Exception {
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        // The platform was chosen at the start, before the app was the device owner: built again as the program does.
        ServiceContainer.reinitialize();
        for (String name : new String[]{"Mail", "Chat"}) {
            AppData appData = new AppData();
            appData.setTitle(name);
            appData.setPackageName("com.example." + name.toLowerCase());
            appData.setState(AppData.AppState.NOT_DOWNLOADED);
            openPage(appData, appData.getPackageName());
        }
        // The pages' own loading dialogs, shown until the service's answer arrives, are not the install's.
        int opening = ShadowDialog.getShownDialogs().size();
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        ApplicationProfile mail = db.getOrCreateProfile("com.example.mail", DbEnum.APP);
        mail.setName("Mail");
        mail.setVersion("42");
        mail.setSize("16");
        mail.setUri("apps/mail.apk");
        mail.setPendingAction(ApplicationPendingAction.PENDING_INSTALL_PRIORITY);
        db.saveProfile(mail);
        Files.write(Paths.get(ApkFileUtils.buildApkFilePath(app.getCacheDir().getPath(), "com.example.mail", "42", 16)), new byte[16]);

        // The poll waits for the installer's result, which the main looper delivers meanwhile.
        Thread poll = new Thread(ServiceContainer.getInstance().getAppManager()::processAppPendingAction);
        poll.start();
        for (int i = 0; poll.isAlive() && i < 1500; i++) {
            if (poll.getState() == Thread.State.WAITING) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            poll.join(20);
        }
        assertFalse("the apps process poll never ended", poll.isAlive());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(opening + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("Mail", shadowOf(ShadowDialog.getShownDialogs().get(opening)).getTitle());
        assertFalse(ShadowDialog.getShownDialogs().get(opening).isShowing());
    }

    /** The page's Help opens the applications help page; Up closes the page. */
    @Test
    public void helpOpensTheApplicationsHelpAndUpClosesThePage() {
        AppData appData = new AppData();
        appData.setTitle("Mail");
        appData.setPackageName("com.example.mail");
        appData.setState(AppData.AppState.INSTALLED);
        ApplicationDetailsPage page = openPage(appData, "com.example.mail");

        assertTrue(shadowOf(page).clickMenuItem(R.id.action_help));
        Intent help = shadowOf(page).getNextStartedActivity();
        assertEquals(com.garrobex.ema.ui.help.HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("applications_help", help.getStringExtra("HelpPath"));
        assertFalse(page.isFinishing());
        assertTrue(shadowOf(page).clickMenuItem(android.R.id.home));
        assertTrue(page.isFinishing());
    }

    /** Opens the page of the application with that id, bound to a service that serves the app's details. */
    private ApplicationDetailsPage openPage(AppData appData, String applicationId) {
        AppDetailsPageStateData state = new AppDetailsPageStateData();
        state.appData = appData;
        state.appDetails = new AppDetails();
        state.reviewData = new AppReviewData();
        IEMAService service = (IEMAService) Proxy.newProxyInstance(IEMAService.class.getClassLoader(),
                new Class<?>[]{IEMAService.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "IEMAService";
                    }
                    if (method.getName().equals("dispatch") && StateKey.APP_DETAILS_PAGE_STATE.getValue().equals(args[0])) {
                        assertEquals(applicationId, ((Bundle) args[1]).getString("APPLICATION_ID"));
                        Bundle reply = new Bundle();
                        reply.putParcelable(StateKey.APP_DETAILS_PAGE_STATE.name(), state);
                        ((ResultReceiver) args[2]).send(0, reply);
                    } else if (method.getName().equals("checkLicense")) {
                        licensed.add((String) args[0]);
                        ((ResultReceiver) args[1]).send(ErrorCode.ERROR_NETWORK_DISCONNECTED.getValue(), new Bundle());
                    }
                    return null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.garrobex.ema.service.IEMAService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, EMAService.class),
                new ComponentName(app, EMAService.class), binder);
        Intent intent = new Intent(app, ApplicationDetailsPage.class).putExtra("ApplicationId", applicationId);
        ApplicationDetailsPage page = Robolectric.buildActivity(ApplicationDetailsPage.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }
}
