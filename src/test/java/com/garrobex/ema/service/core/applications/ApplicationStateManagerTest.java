package com.garrobex.ema.service.core.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import app.ContainerReset;
import app.ServiceContainer;
import app.device2.NotificationHelper;

import com.brarovia.mdm.v1.dto.Applications;
import com.brarovia.mdm.v1.dto.ItemList;
import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.emalib.util.ApplicationInstallStatus;
import com.garrobex.emalib.util.ApplicationPendingAction;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.ErrorCode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import state.ActivationState;
import x1.XmlPayloadUtils;

/**
 * The application catalog job: the server's catalog is kept as application profiles, each app's
 * info is fetched from the management server, and the catalog bundle the UI reads is built from them.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStateManagerTest {

    private HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private ApplicationStateManager appManager;
    private Db db;

    @Before
    public void setUp() throws Exception {
        // The management server's application operations, on loopback.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mdm/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            String body = exchange.getRequestURI().getPath().endsWith("/applicationInfo")
                    ? "<applicationInfo><name>Mail &lt;b&gt;Pro&lt;/b&gt;</name><vendorName>Garrobex</vendorName>"
                    + "<description>Corporate mail</description><size>2048</size><version>42</version></applicationInfo>"
                    : "<applicationDetails><price>1.5</price></applicationDetails>";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();

        ServiceContainer container = ServiceContainer.getInstance();
        db = container.getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementServerUrls(Collections.singletonList(
                "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/mdm"));
        db.saveProfile(directBoot);
        appManager = container.getAppManager();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // A fresh container for the next test.
        ContainerReset.reset();
    }

    private static Applications catalog(String... entries) {
        StringBuilder xml = new StringBuilder("<applications><catalog>");
        for (String entry : entries) {
            xml.append(entry);
        }
        xml.append("</catalog><applicationsSettings/></applications>");
        return XmlPayloadUtils.fromXml(Applications.class, xml.toString());
    }

    private static String hostedEntry(String id, String version) {
        return "<catalogEntry><applicationVersionId>" + id + "</applicationVersionId><properties>"
                + "<item><itemId>generic.version</itemId><stringValue><value>" + version + "</value></stringValue></item>"
                + "<item><itemId>application.size</itemId><stringValue><value>2048</value></stringValue></item>"
                + "<item><itemId>application.description</itemId><stringValue><value>Corporate app</value></stringValue></item>"
                + "</properties><publishingDate>2026-12-01</publishingDate><uri>apps/" + id + ".apk</uri></catalogEntry>";
    }

    @Test
    public void catalogFromTheServerIsKeptAndShownInTheCatalogBundle() {
        assertTrue(appManager.onAppCatalogReceived(catalog(hostedEntry("com.example.mail", "42"))));

        ApplicationProfile kept = (ApplicationProfile) db.findProfile("com.example.mail", DbEnum.APP);
        assertNotNull(kept);
        // Name and vendor come from the server's application info, with the HTML stripped.
        assertEquals("Mail Pro", kept.getName());
        assertEquals("Garrobex", kept.getVendorName());
        assertEquals("42", kept.getVersion());
        assertTrue(requests.get(0), requests.get(0).endsWith("/applicationInfo?package=com.example.mail"));

        Bundle bundle = appManager.buildDeviceBundle();
        ArrayList<?> all = (ArrayList<?>) bundle.getSerializable("all_apps");
        assertEquals(1, all.size());
        assertEquals("com.example.mail", ((AppReviewData2) all.get(0)).getProfile().getProfileName());
    }

    @Test
    public void sameVersionAgainIsNotFetchedAndAppMissingFromTheCatalogIsMarkedForDeletion() {
        appManager.onAppCatalogReceived(catalog(hostedEntry("com.example.mail", "42"),
                hostedEntry("com.example.chat", "7")));
        int fetched = requests.size();

        appManager.onAppCatalogReceived(catalog(hostedEntry("com.example.mail", "42")));

        assertEquals("an unchanged version needs no new application info", fetched, requests.size());
        ApplicationProfile chat = (ApplicationProfile) db.findProfile("com.example.chat", DbEnum.APP);
        assertEquals(ApplicationPendingAction.PENDING_DELETE, chat.getPendingAction());

        // The pending delete is carried out by the apps process poll: the app is not on the device, so
        // its profile is dropped.
        assertTrue(appManager.processAppPendingAction());
        assertNull(db.findProfile("com.example.chat", DbEnum.APP));
        assertNotNull(db.findProfile("com.example.mail", DbEnum.APP));
    }

    @Test
    public void removedMandatoryHostedAppIsMarkedNotInstalledAndQueuedAgain() {
        ApplicationProfile mail = db.getOrCreateProfile("com.example.mail", DbEnum.APP);
        mail.setDisposition("MANDATORY");
        mail.setUri("apps/com.example.mail.apk");
        mail.setStatus(ApplicationInstallStatus.INSTALLED);
        db.saveProfile(mail);

        // The package is gone from the device.
        appManager.onAppRemovalRequested("com.example.mail");

        ApplicationProfile kept = (ApplicationProfile) db.findProfile("com.example.mail", DbEnum.APP);
        assertEquals(ApplicationPendingAction.PENDING_INSTALL, kept.getPendingAction());
        assertEquals(ApplicationInstallStatus.NOT_INSTALLED, kept.getStatus());
    }

    @Test
    public void detailsComeFromTheServerWhileConnected() {
        Bundle details = appManager.buildAppBundle("com.example.mail", "com.example.mail", "en", true);

        assertEquals(1.5f, details.getFloat("price"), 0f);
        assertTrue(requests.get(0), requests.get(0).contains("/applicationDetails?"));
        assertFalse(details.getBoolean("installed_only_on_personal_side"));
    }

    /** Without SSAM, a Play Store app that needs the user is not handed on for installation. */
    @Test
    public void userInstallOfAPlayStoreAppNeedingTheUserIsNotStartedWithoutSsam() throws Exception {
        ApplicationProfile play = db.getOrCreateProfile("com.example.play", DbEnum.APP);
        play.setName("Play");
        play.setUri("https://play.google.com/store/apps/details?id=com.example.play");
        play.setInstallRequiresUserInteraction(true);
        db.saveProfile(play);

        appManager.requestHostedAppInstall("com.example.play");
        ServiceContainer.getInstance().getPlatformManager().getActivityLauncher().setForeground(true);

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The details page's screenshots come from the server once, are kept, and are decoded at a reduced size. */
    @Test
    public void screenshotsAreDownloadedOnceAndThenShownFromTheDatabase() throws Exception {
        BufferedImage image = new BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        List<String> downloads = Collections.synchronizedList(new ArrayList<>());
        server.createContext("/mdm/mdm/applicationDetails", exchange -> reply(exchange, ("<applicationDetails><screenshotsUrls>"
                + "<screenshotUrls><item>https://store.example.com/shots/1.png</item></screenshotUrls>"
                + "</screenshotsUrls></applicationDetails>").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/mdm/mdm/file", exchange -> {
            downloads.add(exchange.getRequestURI().getQuery());
            reply(exchange, png.toByteArray());
        });

        for (int i = 0; i < 2; i++) {
            Bundle details = appManager.buildAppBundle("com.example.mail", "com.example.mail", "en", true);
            ArrayList<Bitmap> shots = details.getParcelableArrayList("screenshots");
            assertEquals(1, shots.size());
            assertEquals(600, shots.get(0).getWidth());
            assertEquals(400, shots.get(0).getHeight());
        }
        assertEquals(1, downloads.size());
        assertTrue(downloads.get(0), downloads.get(0).contains("id=https://store.example.com/shots/1.png"));
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Test
    public void hostedInstallRequestsAreRefusedForUnknownOrDeletedApps() throws Exception {
        try {
            appManager.requestHostedAppInstall("com.example.unknown");
            fail("no profile, no install");
        } catch (appmanager.ApplicationException expected) {
            assertTrue(expected.getMessage().contains("not found"));
        }
        appManager.onAppCatalogReceived(catalog(hostedEntry("com.example.mail", "42")));
        appManager.onAppCatalogReceived(catalog());
        try {
            appManager.requestHostedAppInstall("com.example.mail");
            fail("an app marked for deletion is not installed");
        } catch (appmanager.ApplicationException expected) {
            assertTrue(expected.getMessage().contains("marked for deletion"));
        }
        appManager.onAppCatalogReceived(catalog(hostedEntry("com.example.chat", "7")));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        try {
            appManager.requestHostedAppInstall("com.example.chat");
            fail("no install is requested while offline");
        } catch (appmanager.ApplicationException expected) {
            assertTrue(expected.getMessage().contains("No network"));
        }
    }

    @Test
    public void pendingHostedAppIsDownloadedCommittedToThePackageInstallerAndSettledByItsResult() throws Exception {
        byte[] apk = pendingHostedMailOnADeviceOwner();
        Application app = RuntimeEnvironment.getApplication();

        runAppsProcessPoll();

        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.contains("/file?") && r.contains("mail.apk")));
        PackageInstaller.SessionInfo session = app.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals("com.example.mail", session.getAppPackageName());
        // Robolectric's installer reports the commit without a status extra, which the program
        // counts as a failed install: the app is marked not installable, its pending install dropped
        // and the install state closed with an error (the downloaded APK stays for a later try).
        ApplicationProfile kept = (ApplicationProfile) db.findProfile("com.example.mail", DbEnum.APP);
        assertEquals(ApplicationInstallStatus.NOT_INSTALLABLE, kept.getStatus());
        assertEquals(ApplicationPendingAction.NO_PENDING_ACTION, kept.getPendingAction());
        assertEquals(ApplicationInstallInfo.State.COMPLETE, appManager.getInstallStatus().getState());
        assertEquals(ErrorCode.UNKNOWN_ERROR, appManager.getInstallStatus().getError());
        assertEquals(apk.length, new java.io.File(kept.getServerHostedApkFilePath()).length());
        // The download's progress bar reached 100 % and was taken down; the install's wait notice took its id, and
        // the failed commit leaves it.
        android.app.Notification installing = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(20);
        assertEquals(app.getString(com.brarovia.mobilefusion.client.R.string.installing_wait_dialog_title) + " Mail",
                shadowOf(installing).getContentTitle());
        assertEquals(0, shadowOf(installing).getMax());
    }

    @Test
    public void userRetryOfAFailedHostedInstallCommitsTheApkAlreadyDownloaded() throws Exception {
        pendingHostedMailOnADeviceOwner();
        Application app = RuntimeEnvironment.getApplication();
        // The first install fails (Robolectric's installer reports no status); the APK stays.
        runAppsProcessPoll();
        String apkPath = ((ApplicationProfile) db.findProfile("com.example.mail", DbEnum.APP)).getServerHostedApkFilePath();
        assertTrue(new java.io.File(apkPath).exists());

        // The user asks again: the complete APK on disk is the one committed to a new session.
        appManager.requestHostedAppInstall("com.example.mail");
        runAppsProcessPoll();

        assertEquals(2, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertTrue(new java.io.File(apkPath).exists());
    }

    @Test
    public void userInstallOfAHostedAppWhoseDownloadedApkIsGoneIsRefusedAndTheApkForgotten() throws Exception {
        // A plain device admin: the user installs hosted apps from the APK the client downloaded.
        ApplicationProfile mail = db.getOrCreateProfile("com.example.mail", DbEnum.APP);
        mail.setName("Mail");
        mail.setUri("apps/mail.apk");
        mail.setInstallRequiresUserInteraction(true);
        mail.setServerHostedApkFilePath(RuntimeEnvironment.getApplication().getCacheDir() + "/gone.apk");
        db.saveProfile(mail);
        try {
            appManager.requestHostedAppInstall("com.example.mail");
            fail("no APK, no install");
        } catch (appmanager.ApplicationException expected) {
            assertEquals(ErrorCode.ERROR_APPLICATION_CANT_FIND, expected.errorCode);
        }

        // The lost APK is forgotten, so the next request downloads it again.
        appManager.requestHostedAppInstall("com.example.mail");
        mail = (ApplicationProfile) db.findProfile("com.example.mail", DbEnum.APP);
        assertEquals("", mail.getServerHostedApkFilePath());
        assertEquals(ApplicationPendingAction.PENDING_INSTALL_PRIORITY, mail.getPendingAction());
    }

    @Test
    public void userInstallOfAHostedAppWhoseApkIsDownloadedAsksTheUserToInstallIt() throws Exception {
        // A plain device admin: the user installs hosted apps from the APK the client downloaded.
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), "mail.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        }
        ApplicationProfile mail = db.getOrCreateProfile("com.example.mail", DbEnum.APP);
        mail.setName("Mail");
        mail.setUri("apps/mail.apk");
        mail.setInstallRequiresUserInteraction(true);
        mail.setServerHostedApkFilePath(apk.getPath());
        db.saveProfile(mail);
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        NotificationHelper.createChannels(app.getSystemService(NotificationManager.class), "General", "Low", "High");

        appManager.requestHostedAppInstall("com.example.mail");
        assertEquals(ApplicationPendingAction.PENDING_USER_INTERACTION_INSTALL,
                ((ApplicationProfile) db.findProfile("com.example.mail", DbEnum.APP)).getPendingAction());

        // The application change poll it schedules tells the user, and the notice opens the apps screen on the APK.
        assertTrue(appManager.handlePendingInstallActions());
        Intent opened = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8).contentIntent)
                .getSavedIntent();
        assertEquals("com.example.mail", opened.getStringExtra("extra.app.id"));
        assertEquals(apk.getPath(), opened.getStringExtra("extra.apk.path"));

        // The apps process poll then asks the user to install the downloaded APK.
        appManager.processAppPendingAction();
        ServiceContainer.getInstance().getPlatformManager().getActivityLauncher().setForeground(true);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("install_action", started.getStringExtra("Action"));
        assertEquals(apk.getPath(), started.getStringExtra("FilePath"));
    }

    @Test
    public void runningDownloadOfAnAppTheServerDropsIsStopped() {
        pendingHostedMailOnADeviceOwner();
        // A 2 MB app comes in 1 MB chunks: after one poll its download is still running.
        ApplicationProfile mail = (ApplicationProfile) db.findProfile("com.example.mail", DbEnum.APP);
        mail.setSize("2097152");
        db.saveProfile(mail);
        appManager.processAppPendingAction();
        assertEquals(ApplicationInstallInfo.State.DOWNLOAD_IN_PROGRESS, appManager.getInstallStatus().getState());

        appManager.onAppCatalogReceived(catalog());

        assertEquals(ApplicationInstallInfo.State.COMPLETE, appManager.getInstallStatus().getState());
        assertEquals(ApplicationPendingAction.PENDING_DELETE,
                ((ApplicationProfile) db.findProfile("com.example.mail", DbEnum.APP)).getPendingAction());
    }

    /** A new app in the server's catalog: the application change poll tells the user, opening the apps screen on its New tab. */
    @Test
    public void newAppInTheCatalogIsNoticedOnTheNewAppsTab() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        NotificationHelper.createChannels(app.getSystemService(NotificationManager.class), "General", "Low", "High");
        appManager.onAppCatalogReceived(catalog(hostedEntry("com.example.mail", "42").replace("</properties>",
                "<item><itemId>application.isNew</itemId><stringValue><value>true</value></stringValue></item></properties>")));

        assertTrue(appManager.handlePendingInstallActions());
        Intent opened = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8).contentIntent)
                .getSavedIntent();
        assertEquals("NEW", opened.getStringExtra("TAB_TO_SHOW"));
    }

    /** An app over 1 MB comes in 1 MB chunks: the next apps process poll goes on from where the file ends and installs it whole. */
    @Test
    public void largeAppDownloadGoesOnAtTheNextPollAndIsInstalledWhole() throws Exception {
        pendingHostedMailOnADeviceOwner();
        byte[] apk = new byte[1024 * 1024 + 512];
        new java.util.Random(7).nextBytes(apk);
        server.removeContext("/mdm/mdm/file");
        server.createContext("/mdm/mdm/file", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            requests.add(query);
            int from = Integer.parseInt(query.replaceAll(".*offset=(\\d+).*", "$1"));
            int to = Integer.parseInt(query.replaceAll(".*guid=(\\d+).*", "$1"));
            exchange.sendResponseHeaders(200, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk, from, to - from + 1);
            }
        });
        ApplicationProfile mail = (ApplicationProfile) db.findProfile("com.example.mail", DbEnum.APP);
        mail.setSize(String.valueOf(apk.length));
        db.saveProfile(mail);
        appManager.processAppPendingAction();
        assertEquals(ApplicationInstallInfo.State.DOWNLOAD_IN_PROGRESS, appManager.getInstallStatus().getState());

        runAppsProcessPoll();

        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.contains("offset=1048576") && r.contains("guid=1049087")));
        String path = ((ApplicationProfile) db.findProfile("com.example.mail", DbEnum.APP)).getServerHostedApkFilePath();
        assertTrue(java.util.Arrays.equals(apk, java.nio.file.Files.readAllBytes(new File(path).toPath())));
        assertEquals("com.example.mail", RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller()
                .getAllSessions().get(0).getAppPackageName());
    }

    /** A pending hosted app on an activated device owner, which installs hosted apps itself through a PackageInstaller session; returns the APK served. */
    private byte[] pendingHostedMailOnADeviceOwner() {
        byte[] apk = new byte[2048];
        server.createContext("/mdm/mdm/file", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        ApplicationProfile mail = db.getOrCreateProfile("com.example.mail", DbEnum.APP);
        mail.setName("Mail");
        mail.setVersion("42");
        mail.setSize("2048");
        mail.setUri("apps/mail.apk");
        mail.setPendingAction(ApplicationPendingAction.PENDING_INSTALL);
        db.saveProfile(mail);
        return apk;
    }

    /**
     * Runs the apps process poll, which waits for the installer's INSTALL_COMPLETE broadcast; that is delivered on the
     * main looper once the poll waits.
     */
    private void runAppsProcessPoll() throws InterruptedException {
        Thread poll = new Thread(appManager::processAppPendingAction);
        poll.start();
        long end = System.currentTimeMillis() + 20000;
        while (poll.isAlive() && System.currentTimeMillis() < end) {
            if (poll.getState() == Thread.State.WAITING) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            poll.join(20);
        }
        assertFalse("the poll is still waiting for the install result", poll.isAlive());
    }

    /** The package as it is on the device, at the given version code. */
    private static void onTheDevice(String packageName, int versionCode) {
        PackageInfo installed = new PackageInfo();
        installed.packageName = packageName;
        installed.versionCode = versionCode;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
    }

    /** The hosted mail app installed on a device owner at the version the server last served. */
    private void installedMailOnADeviceOwner(int versionCode) {
        pendingHostedMailOnADeviceOwner();
        ApplicationProfile mail = (ApplicationProfile) db.findProfile("com.example.mail", DbEnum.APP);
        mail.setVersion(String.valueOf(versionCode));
        mail.removePendingAction();
        db.saveProfile(mail);
        onTheDevice("com.example.mail", versionCode);
    }

    /** The managed configuration the server sends with the catalog becomes the app's restrictions on a device owner. */
    @Test
    public void appSettingsInTheCatalogBecomeTheAppsRestrictions() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        // Stored by the activation, as the applied settings' signatures are.
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        String settings = "<itemList>"
                + "<item><itemId>server</itemId><stringValue><value>mail.example.com</value></stringValue></item>"
                + "<item><itemId>port</itemId><integerValue><value>993</value></integerValue></item>"
                + "<item><itemId>ssl</itemId><booleanValue><value>true</value></booleanValue></item>"
                + "<item><itemId>account</itemId><itemListValue><value><item><itemId>user</itemId>"
                + "<stringValue><value>jdoe</value></stringValue></item></value></itemListValue></item></itemList>";
        String xml = "<applications><catalog>" + hostedEntry("com.example.mail", "42") + "</catalog><applicationsSettings>"
                + "<applicationSettings signature=\"s1\"><groups><group groupId=\"appConfigProfileGroupSetting\"><items>"
                + "<item><itemId>settings</itemId><stringValue><value>" + settings.replace("<", "&lt;").replace(">", "&gt;")
                + "</value></stringValue></item></items></group></groups>"
                + "<identity><applicationId>com.example.mail</applicationId></identity></applicationSettings>"
                + "</applicationsSettings></applications>";

        appManager.onAppCatalogReceived(XmlPayloadUtils.fromXml(Applications.class, xml));

        Bundle restrictions = app.getSystemService(DevicePolicyManager.class).getApplicationRestrictions(admin, "com.example.mail");
        assertEquals("mail.example.com", restrictions.getString("server"));
        assertEquals(993, restrictions.getInt("port"));
        assertTrue(restrictions.getBoolean("ssl"));
        assertEquals("jdoe", restrictions.getBundle("account").getString("user"));
    }

    /** A catalog entry with new permission settings on an activated device owner: the app's permissions are fetched and granted or denied. */
    @Test
    public void changedAppPermissionsAreFetchedAndSetOnTheDeviceOwner() throws Exception {
        pendingHostedMailOnADeviceOwner();
        ItemList permissions = new ItemList();
        permissions.getItem().add(BDMIUtils.createConfigItem("android.permission.CAMERA", "DENY"));
        permissions.getItem().add(BDMIUtils.createConfigItem("android.permission.RECORD_AUDIO", "GRANT"));
        byte[] body = XmlPayloadUtils.toXml(permissions).getBytes(StandardCharsets.UTF_8);
        server.createContext("/mdm/mdm/permissions", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });

        appManager.onAppCatalogReceived(catalog(hostedEntry("com.example.mail", "42").replace("</properties>",
                "<item><itemId>permissions.hashCode</itemId><stringValue><value>h1</value></stringValue></item></properties>")));

        DevicePolicyManager dpm = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(RuntimeEnvironment.getApplication(),
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED,
                dpm.getPermissionGrantState(admin, "com.example.mail", "android.permission.CAMERA"));
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                dpm.getPermissionGrantState(admin, "com.example.mail", "android.permission.RECORD_AUDIO"));
    }

    @Test
    public void newerVersionOfAnInstalledAppIsOfferedAndTheUpdateGoesToThePackageInstaller() throws Exception {
        installedMailOnADeviceOwner(41);

        appManager.onAppCatalogReceived(catalog(hostedEntry("com.example.mail", "42")));
        assertEquals(ApplicationInstallStatus.INSTALLED_UPGRADE_AVAILABLE,
                ((ApplicationProfile) db.findProfile("com.example.mail", DbEnum.APP)).getStatus());

        // The user takes the update.
        appManager.requestHostedAppInstall("com.example.mail");
        runAppsProcessPoll();

        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.contains("/file?") && r.contains("mail.apk")));
        assertEquals("com.example.mail", RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller()
                .getAllSessions().get(0).getAppPackageName());
    }

    @Test
    public void installedAppTheServerNoLongerServesIsUninstalledThroughThePackageInstaller() throws Exception {
        installedMailOnADeviceOwner(42);
        appManager.onAppCatalogReceived(catalog(hostedEntry("com.example.mail", "42")));
        appManager.onAppCatalogReceived(catalog());

        Application app = RuntimeEnvironment.getApplication();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        Thread poll = new Thread(appManager::processAppPendingAction);
        poll.start();
        long end = System.currentTimeMillis() + 10000;
        IntentSender status = null;
        while (status == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            status = shadowOf(installer).getLastUninstalledStatusReceiver("com.example.mail");
        }
        // The installer fills its status into the sender's intent.
        status.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        while (poll.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            poll.join(20);
        }

        assertFalse("the poll still waits for the uninstall", poll.isAlive());
        assertNull(db.findProfile("com.example.mail", DbEnum.APP));
    }

    @Test
    public void appTheServerNoLongerServesIsLeftToTheUserWithANoticeOnAPlainDeviceAdmin() {
        appManager.onAppCatalogReceived(catalog(hostedEntry("com.example.mail", "42")));
        onTheDevice("com.example.mail", 42);
        appManager.onAppCatalogReceived(catalog());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        NotificationHelper.createChannels(app.getSystemService(NotificationManager.class), "General", "Low", "High");

        appManager.processAppPendingAction();

        assertEquals("uninstall_action", shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification("com.example.mail".hashCode()).contentIntent).getSavedIntent().getStringExtra("Action"));
    }

    /** A work profile cannot uninstall on its own: an app the server no longer serves waits for the user. */
    @Test
    public void appTheServerNoLongerServesWaitsForTheUserInAWorkProfile() throws Exception {
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_USER_PRIVACY");
        db.saveProfile(directBoot);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setProfileOwner(new ComponentName(app,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"));
        appManager.onAppCatalogReceived(catalog(hostedEntry("com.example.mail", "42")));
        onTheDevice("com.example.mail", 42);
        // The APK it was installed from is still kept.
        java.io.File apk = new java.io.File(app.getCacheDir(), "mail.apk");
        assertTrue(apk.createNewFile());
        ApplicationProfile kept = (ApplicationProfile) db.findProfile("com.example.mail", DbEnum.APP);
        kept.setServerHostedApkFilePath(apk.getPath());
        db.saveProfile(kept);
        appManager.onAppCatalogReceived(catalog());
        shadowOf(app).clearStartedServices();

        appManager.processAppPendingAction();

        ApplicationProfile mail = (ApplicationProfile) db.findProfile("com.example.mail", DbEnum.APP);
        assertEquals(ApplicationPendingAction.PENDING_USER_INTERACTION_DELETE, mail.getPendingAction());
        assertFalse(apk.exists());
        assertEquals("", mail.getServerHostedApkFilePath());
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> "APPLICATION_CHANGE_POLL".equals(i.getStringExtra("IntentType"))));
    }

    /** On a Play-managed work profile the change poll posts one notice per app waiting for the user; only required apps keep it going. */
    @Test
    public void changePollInAPlayManagedWorkProfileNotifiesOfAppsWaitingForTheUser() {
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_USER_PRIVACY");
        db.saveProfile(directBoot);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        NotificationHelper.createChannels(app.getSystemService(NotificationManager.class), "General", "Low", "High");
        appManager.setAppHandlerGpManaged(true);
        // The poll offers every installed package outside the catalog too (collectUnlistedApps): here the two apps only.
        shadowOf(app.getPackageManager()).removePackage("com.android.vending");
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        for (String id : new String[] {"com.example.mail", "com.example.notes"}) {
            ApplicationProfile profile = db.getOrCreateProfile(id, DbEnum.APP);
            profile.setName(id);
            profile.setUri("apps/" + id + ".apk");
            profile.setDisposition(id.endsWith("mail") ? "MANDATORY" : "OPTIONAL");
            profile.setPendingAction(ApplicationPendingAction.PENDING_USER_INTERACTION_INSTALL);
            db.saveProfile(profile);
        }

        assertTrue(appManager.handlePendingInstallActions());

        Intent notice = shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification("com.example.mail".hashCode()).contentIntent).getSavedIntent();
        assertEquals("install_action", notice.getStringExtra("Action"));
        assertEquals("com.example.mail", notice.getStringExtra("ApplicationID"));
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification("com.example.notes".hashCode()));
        // One notice each, grouped under one summary.
        assertEquals(3, shadowOf(app.getSystemService(NotificationManager.class)).size());
        // An optional app is offered once.
        assertEquals(ApplicationPendingAction.NO_PENDING_ACTION,
                ((ApplicationProfile) db.findProfile("com.example.notes", DbEnum.APP)).getPendingAction());
        assertEquals(ApplicationPendingAction.PENDING_USER_INTERACTION_INSTALL,
                ((ApplicationProfile) db.findProfile("com.example.mail", DbEnum.APP)).getPendingAction());
        // Once the required app is on the work side, the poll stops.
        onTheDevice("com.example.mail", 42);
        assertFalse(appManager.handlePendingInstallActions());
    }

    /** The resume job the device info poll schedules puts downloads cut off for a retry back in the install queue. */
    @Test
    public void interruptedDownloadsAreQueuedAgainWithTheirPriority() {
        appManager.onAppCatalogReceived(catalog(hostedEntry("com.example.mail", "42"), hostedEntry("com.example.notes", "7")));
        ApplicationProfile mail = (ApplicationProfile) db.findProfile("com.example.mail", DbEnum.APP);
        mail.setPendingAction(ApplicationPendingAction.PENDING_REINSTALL);
        db.saveProfile(mail);
        ApplicationProfile notes = (ApplicationProfile) db.findProfile("com.example.notes", DbEnum.APP);
        notes.setPendingAction(ApplicationPendingAction.PENDING_REINSTALL_PRIORITY);
        db.saveProfile(notes);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        appManager.resumeInterruptedDownloads();

        assertEquals(ApplicationPendingAction.PENDING_INSTALL,
                ((ApplicationProfile) db.findProfile("com.example.mail", DbEnum.APP)).getPendingAction());
        assertEquals(ApplicationPendingAction.PENDING_INSTALL_PRIORITY,
                ((ApplicationProfile) db.findProfile("com.example.notes", DbEnum.APP)).getPendingAction());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .anyMatch(i -> "APPS_PROCESS_POLL".equals(i.getStringExtra("IntentType"))));
    }

    @Test
    public void aRequiredAppWhoseDownloadedApkIsGoneIsQueuedAgainWhenTheCatalogIsShown() {
        appManager.onAppCatalogReceived(catalog(hostedEntry("com.example.mail", "42")));
        ApplicationProfile mail = (ApplicationProfile) db.findProfile("com.example.mail", DbEnum.APP);
        mail.setDisposition("MANDATORY");
        mail.removePendingAction();
        mail.setServerHostedApkFilePath(RuntimeEnvironment.getApplication().getCacheDir() + "/gone.apk");
        db.saveProfile(mail);

        appManager.buildDeviceBundle();

        assertEquals(ApplicationPendingAction.PENDING_INSTALL,
                ((ApplicationProfile) db.findProfile("com.example.mail", DbEnum.APP)).getPendingAction());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .anyMatch(i -> "APPS_PROCESS_POLL".equals(i.getStringExtra("IntentType"))));
    }

    @Test
    public void homeIsToldOfARequiredAppNeedingTheUserOnlyUntilItIsInstalled() {
        // A required Play Store app that this device cannot install on its own.
        ApplicationProfile play = db.getOrCreateProfile("com.example.play", DbEnum.APP);
        play.setName("Play");
        play.setUri("https://play.google.com/store/apps/details?id=com.example.play");
        play.setDisposition("MANDATORY");
        play.setInstallRequiresUserInteraction(true);
        db.saveProfile(play);
        assertTrue(appManager.buildDeviceBundle().getBoolean("should_show_notification"));

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.play";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = "com.example.play";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);

        assertFalse(appManager.buildDeviceBundle().getBoolean("should_show_notification"));
    }

    @Test
    public void userInstallOfAPlayStoreAppOnAPlainDeviceAdminAsksToInstallIt() throws Exception {
        // No device owner and no management mode: the plain application manager handles the request.
        ApplicationProfile play = db.getOrCreateProfile("com.example.play", DbEnum.APP);
        play.setName("Play");
        play.setUri("https://play.google.com/store/apps/details?id=com.example.play");
        db.saveProfile(play);

        appManager.requestHostedAppInstall("com.example.play");
        // In the background the start is queued; coming to the foreground starts it.
        ServiceContainer.getInstance().getPlatformManager().getActivityLauncher().setForeground(true);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.example.play", started.getStringExtra("ApplicationID"));
        assertEquals("install_action", started.getStringExtra("Action"));
        assertTrue(started.getBooleanExtra("IsMarketApplication", false));
    }
}
