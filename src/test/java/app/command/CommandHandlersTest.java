package app.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.emalib.util.BDMIUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.ServiceContainer;
import app.jobs.JobType;
import state.ActivationState;
import z1.ReportLogger;

/**
 * Commands of the command poll that CommandPollTest leaves out, each checked by its effect on the device or by
 * what the server is told. The management server's command, status and file endpoints are served here on loopback
 * (StandInMdmServer answers only discovery).
 */
@RunWith(RobolectricTestRunner.class)
public class CommandHandlersTest {

    private HttpServer server;
    private final Map<String, String> pending = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Every status the server was sent, in order, by command id. */
    private final Map<String, List<String>> statuses = Collections.synchronizedMap(new LinkedHashMap<>());
    private final ByteArrayOutputStream uploaded = new ByteArrayOutputStream();
    private String uploadQuery;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/mdm/commands", exchange ->
                send(exchange, "<commandList>" + String.join("", pending.values()) + "</commandList>"));
        server.createContext("/tenant/mdm/commandStatus", exchange -> {
            String id = exchange.getRequestURI().getQuery().substring("commandId=".length());
            statuses.computeIfAbsent(id, k -> new ArrayList<>())
                    .add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            pending.remove(id);
            send(exchange, "");
        });
        server.createContext("/tenant/mdm/file", exchange -> {
            uploadQuery = exchange.getRequestURI().getQuery();
            uploaded.write(exchange.getRequestBody().readAllBytes());
            send(exchange, "");
        });
        server.start();

        Application app = RuntimeEnvironment.getApplication();
        // The client's log directory, as the Application configures it; log snapshots archive it.
        ReportLogger.getInstance().configure(app.getDir("log", Context.MODE_PRIVATE), true, false);
        ServiceContainer.getInstance().initialize(app, true);
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        profile.setActivationStatus(ActivationState.ACTIVATED);
        profile.setToken("device-token");
        profile.setManagementServerUrls(Collections.singletonList("http://"
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/tenant"));
        db.saveProfile(profile);
        // An activated device holds its settings profile from discovery on.
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        ReportLogger.getInstance().configure(null, false, false);
        Field instance = ServiceContainer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Constructor<ServiceContainer> fresh = ServiceContainer.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        instance.set(null, fresh.newInstance());
    }

    private void command(String type, String id, String body) {
        pending.put(id, "<command class=\"com.brarovia.mdm.v1.dto." + type + "\" id=\"" + id + "\" uri=\"" + id + "\">"
                + body + "</command>");
    }

    private static void runPoll() {
        ServiceContainer.getInstance().getCommandExecutor().runCommands();
    }

    @Test
    public void lockLocksTheDeviceWipeReportsSuccessThenWipesAndRebootStartsTheRebootNotification() {
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        long wipesBefore = shadowOf(dpm).getWipeCalledTimes();
        command("CommandDeviceLock", "lock", "");
        command("CommandDeviceWipe", "wipe", "<sdcard>true</sdcard>");
        command("CommandGeneric", "reboot", "<name>reboot</name>");

        runPoll();

        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        assertTrue(keyguard.isDeviceLocked());
        // The wipe is reported to the server as done before the device is wiped.
        assertTrue(statuses.get("wipe").get(0).contains("code=\"0\""));
        assertEquals(wipesBefore + 1, shadowOf(dpm).getWipeCalledTimes());
        assertFalse(BDMIUtils.isWiping());
        Intent reboot = null;
        for (Intent sent : shadowOf(app).getAllStartedServices()) {
            if (JobType.REBOOT_NOTIFICATION_JOB.toString().equals(sent.getStringExtra("IntentType"))) {
                reboot = sent;
            }
        }
        assertEquals("Reboot IT command comes", reboot.getStringExtra("reboot.reason.key"));
    }

    @Test
    public void logSnapshotIsArchivedSentToTheServerAndDeleted() throws Exception {
        command("CommandCreateLogSnapshot", "create", "<logId>snap</logId>");
        command("CommandSendLogSnapshot", "send", "<logId>snap</logId><offset>0</offset><chunkSize>1048576</chunkSize>");

        runPoll();

        File snapshot = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs_download/snap.zip");
        assertTrue(statuses.get("create").get(0).contains("<snapshotSize>" + snapshot.length() + "</snapshotSize>"));
        assertTrue(statuses.get("send").get(0).contains("code=\"0\""));
        // The whole archive went up in one chunk: the client's log files, this poll's lines among them.
        assertEquals(snapshot.length(), uploaded.size());
        assertTrue(uploadQuery.contains("max=" + snapshot.length()));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(uploaded.toByteArray()));
        ZipEntry entry = zip.getNextEntry();
        assertTrue(entry.getName().endsWith(".log"));
        assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("CreateLogSnapshotCommand is started"));

        command("CommandDeleteLogSnapshot", "delete", "<logId>snap</logId>");
        runPoll();
        assertFalse(snapshot.exists());
    }

    @Test
    public void verboseAuditLoggingIsKeptForTheDurationTheServerGave() {
        command("CommandGeneric", "verbose", "<name>cmd.generic.enableniapverboselogging</name>"
                + "<properties><item><itemId>time</itemId><stringValue><value>3600</value></stringValue></item></properties>");

        runPoll();

        assertTrue(statuses.get("verbose").get(0).contains("code=\"0\""));
        assertTrue(ServiceContainer.getInstance().getAuditLogManager().isVerboseLoggingActive());
    }

    @Test
    public void refusedCommandsAreReportedAsErrorsAndUnknownOnesLeftWithTheServer() {
        command("CommandPerimeterPasswordReset", "reset", "");
        command("CommandSendLogSnapshot", "missing", "<logId>none</logId><offset>0</offset><chunkSize>1024</chunkSize>");
        command("CommandGeneric", "unknown", "<name>cmd.generic.nosuchcommand</name>");

        runPoll();

        // A device without a Knox container has no container password to reset.
        String reset = statuses.get("reset").get(0);
        assertTrue(reset.contains("code=\"1\""));
        assertTrue(reset.contains("Failed to reset the Enterprise Container password"));
        assertTrue(statuses.get("missing").get(0).contains("Cannot get log file data"));
        assertEquals(0, uploaded.size());
        assertNull(statuses.get("unknown"));
        assertTrue(pending.containsKey("unknown"));
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
