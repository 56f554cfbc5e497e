package container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.garrobex.emalib.util.ErrorCode;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import z.AttestationResult;
import z.ContainerOperations.AttestationType;
import z.EmaException;

@RunWith(RobolectricTestRunner.class)
public class KnoxContainerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void operationsTheBaseDoesNotServeAreRefused() {
        BaseContainer container = new BaseContainer(context, "knox");

        EmaException locked = assertThrows(EmaException.class, container::getThird);
        EmaException attested = assertThrows(EmaException.class,
                () -> container.requestAttestation(AttestationType.KNOX, "nonce", 0L));

        assertEquals(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, locked.errorCode);
        assertEquals(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, attested.errorCode);
    }

    /** The reboot slot (RebootJob, unmanage) reboots through Knox with the reason; it does not reset the password. */
    @Test
    public void rebootRequestReachesKnoxWithItsReason() throws Exception {
        new BaseContainer(context, "knox").setAttestationKey("Rebooting due to device unmanage command");

        PasswordPolicy policy = EnterpriseDeviceManager.getInstance(context).getPasswordPolicy();
        Field values = PasswordPolicy.class.getDeclaredField("values");
        values.setAccessible(true);
        assertEquals("Rebooting due to device unmanage command", ((Map<?, ?>) values.get(policy)).get("RebootReason"));
    }

    /**
     * Runs a call that waits for a Knox broadcast, delivering broadcasts on the main looper once it waits; returns
     * its result, or null when it still waits after ten seconds.
     */
    private static Object runAndDeliver(Callable<Object> call) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                result.set(e);
            }
        });
        worker.setDaemon(true);
        worker.start();
        long deadline = System.currentTimeMillis() + 10000;
        while (worker.isAlive() && System.currentTimeMillis() < deadline) {
            if (worker.getState() == Thread.State.TIMED_WAITING) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            worker.join(20);
        }
        return worker.isAlive() ? null : result.get();
    }

    /** Disabling waits for Knox's lock broadcast, which comes as soon as the container is locked. */
    @Test
    public void disableReturnsOnceKnoxReportsTheLock() throws Exception {
        // A container number no other test locks, so this one starts unlocked.
        KnoxContainer container = new KnoxContainer(context, 7, "knox");

        assertNotNull("still waiting for the lock broadcast", runAndDeliver(() -> container.disableContainer(null)));
        assertTrue(container.isContainerLocked());
    }

    /** A device without Knox attestation answers the request at once: the device is not supported. */
    @Test
    public void knoxAttestationIsAnsweredNotSupported() throws Exception {
        KnoxContainer container = new KnoxContainer(context, 1, "knox");

        Object result = runAndDeliver(() -> container.requestAttestation(AttestationType.KNOX, "nonce", 0L));
        assertNotNull("still waiting for the attestation result", result);
        assertEquals(ErrorCode.ERROR_ATTESTATION_DEVICE_NOT_SUPPORTED.getValue(), ((AttestationResult) result).errorCode);
    }
}
