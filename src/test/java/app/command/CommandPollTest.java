package app.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.UserManager;
import android.util.Base64;

import com.brarovia.mdm.v1.dto.Command;
import com.brarovia.mdm.v1.dto.CommandList;
import com.garrobex.ema.service.persistence.CommandProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MisaBexProfile;
import com.garrobex.emalib.util.BDMIUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jobs.JobFactory;
import app.ContainerReset;
import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.JobType;
import app.jobs.result.JobResult;
import x1.XmlPayloadUtils;
import app.ActivatedDevice;
import start.HostLooper;

/**
 * The command poll's refusals and rules against a management server on loopback that holds pending commands until
 * their status is reported and answers as each test sets (activation.StandInActivationTest runs its main path
 * against the management server's stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class CommandPollTest {

    private HttpServer server;
    /** Commands the server still holds, by id; a reported status removes its command. */
    private final Map<String, String> pending = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, String> statuses = Collections.synchronizedMap(new LinkedHashMap<>());
    private final AtomicInteger failStatusReports = new AtomicInteger();
    private int commandsStatus = 200;
    private JobResult result;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/mdm/commands", exchange ->
                send(exchange, commandsStatus, "<commandList>" + String.join("", pending.values()) + "</commandList>"));
        server.createContext("/tenant/mdm/commandStatus", exchange -> {
            String id = exchange.getRequestURI().getQuery().substring("commandId=".length());
            String body = read(exchange.getRequestBody());
            if (failStatusReports.getAndDecrement() > 0) {
                send(exchange, 400, "");
                return;
            }
            statuses.put(id, body);
            pending.remove(id);
            send(exchange, 200, "");
        });
        server.start();

        // The Application's own start-up services are not the test's.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        Db db = ActivatedDevice.servedBy(server);
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        ContainerReset.reset();
    }

    private void command(String type, String id, String body) {
        pending.put(id, "<command class=\"com.brarovia.mdm.v1.dto." + type + "\" id=\"" + id + "\" uri=\"" + id + "\">"
                + body + "</command>");
    }

    /** On a worker, as the service runs its jobs, while the main looper runs (Play services answers there). */
    private void runPoll() throws Exception {
        Job poll = new JobFactory(RuntimeEnvironment.getApplication(), ServiceContainer.getInstance())
                .createPollJob(JobType.COMMAND_POLL.toString(), new Job.CompletionHandler() {
                    @Override
                    public boolean checkGate(boolean background, int priority) {
                        return false;
                    }

                    @Override
                    public void complete(JobResult jobResult, boolean reschedule) {
                        result = jobResult;
                    }
                });
        Thread worker = new Thread(poll::run);
        worker.start();
        HostLooper.idleUntil(() -> !worker.isAlive());
    }

    @Test
    public void attestationWithTheServersNonceRunsThroughPlayServicesAndItsResultReachesTheServer() throws Exception {
        // As a Play Integrity attestation before it left the flag.
        DirectBootProfile before = ServiceContainer.getInstance().getDb().getProfile(DbEnum.DIRECT_BOOT_DATA);
        before.setSafetyNetAttestationTriggered(false);
        ServiceContainer.getInstance().getDb().saveProfile(before);
        command("CommandGeneric", "attest", "<name>cmd.generic.safetynet.execAttest</name><properties>"
                + "<item><itemId>nonce</itemId><stringValue><value>server-nonce</value></stringValue></item></properties>");
        // A result the server did not take is dropped, not kept to be sent later.
        failStatusReports.set(1);
        runPoll();
        assertNull(ServiceContainer.getInstance().getDb().getProfileByName("ExecAttestCommand", DbEnum.COMMANDS));

        runPoll();

        // Play services answers with an unsigned attestation of the server's nonce, which the status carries.
        String status = statuses.get("attest");
        assertTrue(status, status.contains("code=\"0\""));
        String jws = status.replaceAll("(?s).*<itemId>blob</itemId>\\s*<stringValue>\\s*<value>([^<]*)<.*", "$1");
        JSONObject claims = new JSONObject(new String(Base64.decode(jws.split("\\.")[1], Base64.URL_SAFE)));
        assertEquals("server-nonce", new String(Base64.decode(claims.getString("nonce"), Base64.DEFAULT)));
        assertTrue(((DirectBootProfile) ServiceContainer.getInstance().getDb().getProfile(DbEnum.DIRECT_BOOT_DATA))
                .getSafetyNetAttestationTriggered());
    }

    @Test
    public void statusTheServerRefusedIsKeptAndResentOnTheNextPoll() throws Exception {
        command("CommandDeviceLock", "lock", "");
        failStatusReports.set(1);

        ServiceContainer.getInstance().getCommandExecutor().runCommands();
        assertTrue(statuses.isEmpty());
        CommandProfile kept = ServiceContainer.getInstance().getDb().getProfileByName("DeviceLockCommand", DbEnum.COMMANDS);
        assertEquals(CommandResult.Status.NOT_SENT, kept.getState());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.KeyguardManager.class)).setIsDeviceLocked(false);

        assertTrue(ServiceContainer.getInstance().getCommandExecutor().runCommands());
        assertTrue(statuses.get("lock").contains("code=\"0\""));
        assertFalse("a kept status is resent, not run again", RuntimeEnvironment.getApplication().getSystemService(android.app.KeyguardManager.class).isDeviceLocked());
        assertNull(ServiceContainer.getInstance().getDb().getProfileByName("DeviceLockCommand", DbEnum.COMMANDS));
    }

    @Test
    public void aFailedReEnrolmentWhoseStatusTheServerRefusedIsKeptAsASendingFailure() throws Exception {
        command("CommandReEnrol", "reenrol", "<url>http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/gone</url><secret>s3cret</secret><userId>ada</userId>");
        failStatusReports.set(1);

        ServiceContainer.getInstance().getCommandExecutor().runCommands();

        CommandProfile kept = ServiceContainer.getInstance().getDb().getProfileByName("ReEnrolCommand", DbEnum.COMMANDS);
        assertEquals(CommandResult.Status.NOT_SENT, kept.getState());
        assertEquals("ReEnrollment failed due to issue sending result to server", kept.getMessage());
    }

    @Test
    public void unreachableServerRetriesThePollInFifteenMinutes() throws Exception {
        server.stop(0);
        long before = SystemClock.elapsedRealtime();

        assertFalse(ServiceContainer.getInstance().getCommandExecutor().runCommands());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(JobType.COMMAND_POLL.toString(), shadowOf(alarm.operation).getSavedIntent().getStringExtra("IntentType"));
        assertTrue(alarm.triggerAtTime - before >= 900000L);
    }

    @Test
    public void goneFromTheServerForcesTheUnmanage() throws Exception {
        commandsStatus = 410;

        assertFalse(ServiceContainer.getInstance().getCommandExecutor().runCommands());

        Intent unmanage = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().get(0);
        assertEquals(JobType.UNMANAGE_JOB.toString(), unmanage.getStringExtra("IntentType"));
        assertEquals("true", unmanage.getStringExtra("gone_received_store"));

        // A work-profile device is wiped instead.
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        profile.setManagementType("AFW_WORK_SPACE_ONLY");
        db.saveProfile(profile);
        assertFalse(ServiceContainer.getInstance().getCommandExecutor().runCommands());
        assertEquals(JobType.WIPE_DEVICE.toString(), shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().get(1).getStringExtra("IntentType"));
    }

    @Test
    public void goneWhileTheDeviceIsBeingWipedStartsNoUnmanage() throws Exception {
        commandsStatus = 410;
        BDMIUtils.setIsWiping(true);
        try {
            assertFalse(ServiceContainer.getInstance().getCommandExecutor().runCommands());
        } finally {
            BDMIUtils.setIsWiping(false);
        }
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().isEmpty());
    }

    /** Keeps the flags of the last wipe, which Robolectric does not. */
    @Implements(DevicePolicyManager.class)
    public static class ShadowWipeFlags extends ShadowDevicePolicyManager {
        static int flags = -1;

        @Implementation
        protected void wipeData(int flags) {
            ShadowWipeFlags.flags = flags;
        }
    }

    /** The forced wipe of a fully managed device takes the SD card with it as the IT policy says, and keeps the data plan. */
    @Test
    @Config(shadows = ShadowWipeFlags.class)
    public void goneOnAFullyManagedDeviceWipesItWithItsSdCardAsThePolicySays() throws Exception {
        commandsStatus = 410;
        ComponentName admin = new ComponentName(RuntimeEnvironment.getApplication(),
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        DevicePolicyManager dpm = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile profile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        profile.setManagementType("AFW_WORK_SPACE_ONLY");
        profile.setPlatformActivated(true);
        db.saveProfile(profile);
        MisaBexProfile policy = db.getOrCreateProfile("MISABEX", DbEnum.IT_POLICY);
        policy.setPolicies(Collections.singletonMap("wipe.sdcard", "true"));
        db.saveProfile(policy);

        assertFalse(ServiceContainer.getInstance().getCommandExecutor().runCommands());
        new JobFactory(RuntimeEnvironment.getApplication(), ServiceContainer.getInstance())
                .createIntentJob(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), new Job.CompletionHandler() {
                    @Override
                    public boolean checkGate(boolean background, int priority) {
                        return false;
                    }

                    @Override
                    public void complete(JobResult jobResult, boolean reschedule) {
                    }
                }).run();

        assertEquals(DevicePolicyManager.WIPE_EXTERNAL_STORAGE, ShadowWipeFlags.flags);
    }

    @Test
    public void aStaleRecordOfACommandIsDroppedAndTheCommandRunsAgain() throws Exception {
        storedCommand("DeviceLockCommand", "old-lock", CommandResult.Status.SUCCESS, System.currentTimeMillis() - 20 * 60 * 1000L);
        command("CommandDeviceLock", "lock", "");

        assertTrue(ServiceContainer.getInstance().getCommandExecutor().runCommands());

        assertTrue(statuses.get("lock").contains("code=\"0\""));
    }

    @Test
    public void aKeptStatusIsResentOnlyToItsOwnCommand() throws Exception {
        CommandProfile kept = storedCommand("DeviceLockCommand", "old-lock", CommandResult.Status.NOT_SENT, System.currentTimeMillis());
        kept.setCode(0);
        ServiceContainer.getInstance().getDb().saveProfile(kept);
        command("CommandDeviceLock", "lock", "");

        ServiceContainer.getInstance().getCommandExecutor().runCommands();

        assertFalse(statuses.containsKey("old-lock"));
    }

    @Test
    public void aRunningAsyncCommandIsKeptForADayNotRunAgain() throws Exception {
        long started = System.currentTimeMillis() - 30 * 60 * 1000L;
        storedCommand("DeviceRebootCommand", "reboot", CommandResult.Status.RUNNING, started);
        command("CommandGeneric", "reboot", "<name>reboot</name>");

        ServiceContainer.getInstance().getCommandExecutor().runCommands();

        assertEquals(started, ((CommandProfile) ServiceContainer.getInstance().getDb().getProfileByName("DeviceRebootCommand", DbEnum.COMMANDS)).getExecutionTime());
    }

    @Test
    public void whileTheUserIsLockedOnlyDirectBootCommandsAreHandled() {
        CommandList list = XmlPayloadUtils.fromXml(CommandList.class, "<commandList>"
                + "<command class=\"com.brarovia.mdm.v1.dto.CommandDeviceLock\" id=\"lock\" uri=\"lock\"/>"
                + "<command class=\"com.brarovia.mdm.v1.dto.CommandDeviceWipe\" id=\"wipe\" uri=\"wipe\"/>"
                + "</commandList>");
        Command lock = list.getCommand().get(0);
        Command wipe = list.getCommand().get(1);
        CommandDispatcher dispatcher = new CommandDispatcher(ServiceContainer.getInstance());

        assertNotNull(dispatcher.createHandler(lock));
        shadowOf((UserManager) RuntimeEnvironment.getApplication().getSystemService(Context.USER_SERVICE)).setUserUnlocked(false);
        assertNull(dispatcher.createHandler(lock));
        assertNotNull(dispatcher.createHandler(wipe));
    }

    private static CommandProfile storedCommand(String name, String uri, CommandResult.Status state, long executionTime) {
        Db db = ServiceContainer.getInstance().getDb();
        CommandProfile command = (CommandProfile) db.getProfile(name, DbEnum.COMMANDS);
        command.setCommandName(name);
        command.setUri(uri);
        command.setState(state);
        command.setExecutionTime(executionTime);
        db.saveProfile(command);
        return command;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
