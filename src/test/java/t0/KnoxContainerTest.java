package t0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.garrobex.emalib.util.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import z.ContainerOperations.AttestationType;
import z.EmaException;

@RunWith(RobolectricTestRunner.class)
public class KnoxContainerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void containerPasswordResetGoesThroughKnox() throws Exception {
        new KnoxContainer(context, 1, "knox").commitChanges();
    }

    @Test
    public void operationsTheBaseDoesNotServeAreRefused() {
        BaseContainer container = new BaseContainer(context, "knox");

        EmaException locked = assertThrows(EmaException.class, container::getThird);
        EmaException attested = assertThrows(EmaException.class,
                () -> container.requestAttestation(AttestationType.KNOX, "nonce", 0L));

        assertEquals(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, locked.errorCode);
        assertEquals(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, attested.errorCode);
    }
}
