package app.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.DeviceTimeChangedJob;
import app.jobs.Job;
import app.jobs.JobPriority;
import app.jobs.result.JobResult;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import state.ActivationState;

/**
 * Audit records as the container's AuditLogManager2 handles them: the OS writes a gzip dump into the file
 * the client opened, the dump result renames it, and its records are read and submitted to the management
 * server (a loopback HTTP server here).
 */
@RunWith(RobolectricTestRunner.class)
public class AuditLogManager2Test {

    private HttpServer server;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private Db db;
    private int status = 200;
    private AuditLogManager2 audit;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                received.add(exchange.getRequestURI().getPath() + " " + body.toString("UTF-8"));
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();

        ServiceContainer.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
        db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setToken("0a1b-2c3d");
        directBoot.setManagementType("USER_PRIVACY");
        directBoot.setManagementServerUrls(Collections.singletonList("http://"
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/tenant/mdm"));
        db.saveProfile(directBoot);
        db.saveProfile(db.loadProfile(DbEnum.SERVER_CAPABILITIES));
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        audit = ServiceContainer.getInstance().getAuditLogManager();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        ContainerReset.reset();
    }

    /** What the OS does with a dump request: writes the gzipped log lines into the descriptor. */
    private static void dump(String... lines) throws Exception {
        AuditLogManager files = new AuditLogManager();
        ParcelFileDescriptor fd = files.openDumpFile(files.getNextDumpFileName(false), false);
        // Closing the stream closes the descriptor.
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(fd.getFileDescriptor()))) {
            out.write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void dumpedRecordsAreSubmittedOnceAndTheWindowMovesOn() throws Exception {
        MiscDataProfile misc = db.loadProfile(DbEnum.MISC_DATA);
        misc.setLastAuditLogTempRetrievedTime(1700000000000L);
        db.saveProfile(misc);
        dump("1700000000123 5/2/1/1234/0/com.example.app/Password changed",
                "not a record",
                "1700000000200 5/2/cut short",
                "1700000000456 3/4/0/99/10/system/Device unlocked");

        assertTrue(audit.handleKnoxDumpResult(0));
        MiscDataProfile moved = db.getProfile(DbEnum.MISC_DATA);
        assertEquals(Long.valueOf(1700000000000L), moved.getLastAuditLogRetrieveTime());
        assertEquals(Long.valueOf(0L), moved.getLastAuditLogTempRetrieveTime());

        assertEquals(0, audit.sendAuditLogs());
        assertEquals(1, received.size());
        String body = received.get(0);
        assertTrue(body, body.contains("auditLogs"));
        assertTrue(body, body.contains("Password changed"));
        assertTrue(body, body.contains("Device unlocked"));
        // The first record's process id (its fourth field).
        assertTrue(body, body.contains("1234"));
        // Its subject (the sixth field).
        assertTrue(body, body.contains("com.example.app"));
        assertFalse(body, body.contains("not a record"));
        assertFalse(body, body.contains("cut short"));

        // The dump is used up: nothing more to send.
        assertEquals(-1, audit.sendAuditLogs());
        assertEquals(1, received.size());
    }

    @Test
    public void aRecordWithAccentsIsSubmittedAsTheOsWroteIt() throws Exception {
        MiscDataProfile misc = db.loadProfile(DbEnum.MISC_DATA);
        misc.setLastAuditLogTempRetrievedTime(1700000000000L);
        db.saveProfile(misc);
        String head = "1700000000123 5/2/1/1234/0/com.example.app/";
        // The two bytes of the accented letter sit at bytes 1023 and 1024 of the dump.
        String text = "x".repeat(1005 - head.length()) + "Mot de passe chang\u00e9";
        dump(head + text);

        assertTrue(audit.handleKnoxDumpResult(0));
        assertEquals(0, audit.sendAuditLogs());

        assertEquals(1, received.size());
        assertTrue(received.get(0), received.get(0).contains(text));
    }

    @Test
    public void aDumpOfExactlyOneBatchDoesNotSkipTheNextDump() throws Exception {
        String[] batch = new String[1000];
        for (int i = 0; i < batch.length; i++) {
            batch[i] = (1700000000000L + i) + " 5/2/1/1234/0/com.example.app/Event " + i;
        }
        MiscDataProfile misc = db.loadProfile(DbEnum.MISC_DATA);
        misc.setLastAuditLogTempRetrievedTime(1700000000000L);
        db.saveProfile(misc);
        dump(batch);
        assertTrue(audit.handleKnoxDumpResult(0));
        misc = db.loadProfile(DbEnum.MISC_DATA);
        misc.setLastAuditLogTempRetrievedTime(1700000010000L);
        db.saveProfile(misc);
        dump("1700000009999 3/4/0/99/10/system/Device unlocked");
        assertTrue(audit.handleKnoxDumpResult(0));

        audit.runAuditSync(false, 0);

        assertEquals(2, received.size());
        assertTrue(received.get(1), received.get(1).contains("Device unlocked"));
    }

    @Test
    public void theHourlySyncReleasesItsWakeLockWhenDone() throws Exception {
        audit.runAuditSync(true, 0);

        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aSyncTheServerRefusesEndsAfterOneAttempt() throws Exception {
        MiscDataProfile misc = db.loadProfile(DbEnum.MISC_DATA);
        misc.setLastAuditLogTempRetrievedTime(1700000000000L);
        db.saveProfile(misc);
        dump("1700000000123 5/2/1/1234/0/com.example.app/Password changed");
        assertTrue(audit.handleKnoxDumpResult(0));
        status = 500;

        assertEquals(-1, audit.sendAuditLogs());
        assertEquals(1, received.size());
    }

    @Test
    public void anUnreadableDumpIsDroppedAndTheNextDumpIsSent() throws Exception {
        MiscDataProfile misc = db.loadProfile(DbEnum.MISC_DATA);
        misc.setLastAuditLogTempRetrievedTime(1700000000000L);
        db.saveProfile(misc);
        AuditLogManager files = new AuditLogManager();
        try (FileOutputStream out = new FileOutputStream(
                files.openDumpFile(files.getNextDumpFileName(false), false).getFileDescriptor())) {
            out.write("not gzip".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(audit.handleKnoxDumpResult(0));
        dump("1700000009999 3/4/0/99/10/system/Device unlocked");
        assertTrue(audit.handleKnoxDumpResult(0));

        assertEquals(0, audit.sendAuditLogs());
        assertEquals(1, received.size());
        assertTrue(received.get(0), received.get(0).contains("Device unlocked"));
        assertNull(files.getNextAuditLogName(false));
    }

    @Test
    public void failedDumpLeavesNoFileAndTheWindowUnchanged() throws Exception {
        dump("1700000000123 5/2/1/1234/0/com.example.app/Password changed");

        assertTrue(audit.handleKnoxDumpResult(1));
        assertNull(new AuditLogManager().getNextAuditLogName(false));
        assertNull(((MiscDataProfile) db.loadProfile(DbEnum.MISC_DATA)).getLastAuditLogRetrieveTime());
        assertEquals(-1, audit.sendAuditLogs());
        assertTrue(received.isEmpty());
    }

    @Test
    public void onAnOrganizationOwnedProfileTheDeviceLogsDumpIsSent() throws Exception {
        shadowOf((DevicePolicyManager) RuntimeEnvironment.getApplication().getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setOrganizationOwnedDeviceWithManagedProfile(true);
        MiscDataProfile misc = db.loadProfile(DbEnum.MISC_DATA);
        misc.setLastAuditLogTempRetrievedTimeParent(1700000000000L);
        db.saveProfile(misc);
        AuditLogManager files = new AuditLogManager();
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(
                files.openDumpFile(files.getNextDumpFileName(true), true).getFileDescriptor()))) {
            out.write("1700000000456 3/4/0/99/0/system/Device unlocked".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(audit.handleKnoxDumpResult(0));
        assertEquals(Long.valueOf(1700000000000L),
                ((MiscDataProfile) db.loadProfile(DbEnum.MISC_DATA)).getLastAuditLogRetrieveTimeParent());

        audit.runAuditSync(false, 0);

        assertEquals(1, received.size());
        assertTrue(received.get(0), received.get(0).contains("PO_Parent"));
        assertTrue(received.get(0), received.get(0).contains("Device unlocked"));
        assertNull(files.getNextAuditLogName(true));
    }

    @Test
    public void aClockSetBackPullsTheRetrieveStartBackAndAClockSetForwardKeepsIt() throws Exception {
        long future = System.currentTimeMillis() + 3_600_000L;
        MiscDataProfile misc = db.loadProfile(DbEnum.MISC_DATA);
        misc.setLastAuditLogRetrievedTime(future);
        misc.setLastAuditLogTempRetrievedTime(future - 10);
        db.saveProfile(misc);
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        List<JobResult> results = new ArrayList<>();
        Job.CompletionHandler handler = new Job.CompletionHandler() {
            @Override
            public boolean checkGate(boolean background, int priority) {
                return false;
            }

            @Override
            public void complete(JobResult result, boolean reschedule) {
                results.add(result);
            }
        };

        new DeviceTimeChangedJob(handler, JobPriority.NORMAL).run();
        MiscDataProfile pulled = db.getProfile(DbEnum.MISC_DATA);
        long start = pulled.getLastAuditLogRetrieveTime();
        assertTrue(start < System.currentTimeMillis());
        assertTrue(start > future - 7_200_000L);
        assertEquals(Long.valueOf(0L), pulled.getLastAuditLogTempRetrieveTime());

        // The start now lies before the clock: a further change leaves it alone.
        new DeviceTimeChangedJob(handler, JobPriority.NORMAL).run();
        assertEquals(Arrays.asList(JobResult.FINISHED, JobResult.FINISHED), results);
        assertEquals(Long.valueOf(start), ((MiscDataProfile) db.getProfile(DbEnum.MISC_DATA)).getLastAuditLogRetrieveTime());
    }
}
