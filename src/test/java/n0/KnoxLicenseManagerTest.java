package n0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import app.config.KnoxLicenseException;

import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.KnoxLicenseKeyType;

import java.util.concurrent.atomic.AtomicReference;

import m0.ValueTriple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KnoxLicenseManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final KnoxLicenseManager manager = new KnoxLicenseManager(context, new ComponentName(context, "Admin"));

    interface LicenseCall {
        void run() throws Exception;
    }

    /**
     * Runs a call that blocks until Knox broadcasts the licence status, delivering the broadcast on the main
     * looper once the call waits for it; returns what it threw.
     */
    private Throwable runAndDeliverStatus(LicenseCall call) throws InterruptedException {
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                thrown.set(t);
            }
        });
        worker.start();
        while (worker.isAlive()) {
            if (worker.getState() == Thread.State.TIMED_WAITING) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            worker.join(20);
        }
        return thrown.get();
    }

    @Test
    public void refusedDeactivationReportsTheUemError() throws Exception {
        Throwable thrown = runAndDeliverStatus(() -> manager.deactivateKlm("premium-key"));

        assertTrue(thrown instanceof KnoxLicenseException);
        assertEquals(ErrorCode.ERROR_KNOX_LICENSE_DEACTIVATION_FAILURE_UEM, ((KnoxLicenseException) thrown).errorCode);
    }

    @Test
    public void refusedActivationReportsKnoxsError() throws Exception {
        Throwable thrown = runAndDeliverStatus(() -> manager.activateKlm("premium-key"));

        assertEquals(ErrorCode.ERROR_KNOX_LICENSE_ACTIVATION_FAILURE_KNOX, ((KnoxLicenseException) thrown).errorCode);
    }

    @Test
    public void unknownKeyTypeActivatesNothing() throws Exception {
        manager.activate(new ValueTriple("standard-key", "premium-key", "kpe-key"), KnoxLicenseKeyType.none);

        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }
}
