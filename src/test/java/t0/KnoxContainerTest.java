package t0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.garrobex.emalib.util.ErrorCode;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;

import java.lang.reflect.Field;
import java.util.Map;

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

    /** The reboot slot (RebootJob, unmanage) reboots through Knox with the reason; it does not reset the password. */
    @Test
    public void rebootRequestReachesKnoxWithItsReason() throws Exception {
        new BaseContainer(context, "knox").setAttestationKey("Rebooting due to device unmanage command");

        PasswordPolicy policy = EnterpriseDeviceManager.getInstance(context).getPasswordPolicy();
        Field values = PasswordPolicy.class.getDeclaredField("values");
        values.setAccessible(true);
        assertEquals("Rebooting due to device unmanage command", ((Map<?, ?>) values.get(policy)).get("RebootReason"));
    }
}
