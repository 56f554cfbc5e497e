package app.knox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import app.container.ContainerCreationException;
import app.container.ContainerException;

import com.garrobex.emalib.util.ErrorCode;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KnoxContainerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final KnoxContainer container = new KnoxContainer(context, new ComponentName(context, "Admin"));
    private final Map<String, String> policies = Collections.singletonMap("set.password.length.container", "6");

    interface ContainerCall {
        Object run() throws Exception;
    }

    /**
     * Runs a call that waits for Knox's creation or removal broadcast, delivering it on the main looper once the
     * call waits; returns the call's result, or what it threw.
     */
    private Object runAndDeliverResult(ContainerCall call) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                result.set(call.run());
            } catch (Throwable t) {
                result.set(t);
            }
        });
        worker.start();
        while (worker.isAlive()) {
            if (worker.getState() == Thread.State.TIMED_WAITING) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            worker.join(20);
        }
        return result.get();
    }

    @Test
    public void containerIsCreatedOnceThenRemoved() throws Exception {
        Object created = runAndDeliverResult(() -> container.createContainer(false, policies, null));
        assertTrue(created instanceof Integer && (Integer) created >= 0);
        assertEquals(created, container.getState());
        container.applyPolicy("com.brarovia.mobilefusion.client.ACTION", 2);

        try {
            container.createContainer(false, policies, null);
            fail("a second container was created");
        } catch (ContainerCreationException e) {
            assertEquals(ErrorCode.ERROR_KNOX_CONTAINER_CREATION_FAILED_CONTAINER_EXIST, e.errorCode);
        }

        assertNull(runAndDeliverResult(() -> {
            container.destroy();
            return null;
        }));
        assertEquals(-1, container.getState());
    }

    @Test
    public void removingAContainerKnoxDoesNotHoldFails() {
        container.setContainerId(4242);
        try {
            container.destroy();
            fail("an unknown container was removed");
        } catch (ContainerException e) {
            assertTrue(e.getMessage().startsWith("Cannot remove Knox container"));
        }
    }
}
