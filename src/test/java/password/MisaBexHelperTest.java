package password;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.Resources;

import com.garrobex.emalib.util.ErrorCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An IT policy that fails names the failed settings in its error message; a code without a
 * message of its own shows its number.
 */
@RunWith(RobolectricTestRunner.class)
public class MisaBexHelperTest {

    @After
    public void tearDown() {
        ErrorCode.ERROR_IT_POLICY.setErrorValue(null);
    }

    @Test
    public void failedPolicyMessageNamesTheSetting() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        try {
            MisaBexHelper.applyMisaBex(RuntimeEnvironment.getApplication(), new ErrorList(false, "password-min-length"));
            fail("a failed setting throws");
        } catch (PasswordPolicyException e) {
            assertTrue(e.errorCode.getErrorMessage(resources).contains("password-min-length"));
        }
        assertTrue(ErrorCode.ERROR_NULL_PARAMS.getErrorMessage(resources).contains("101"));
    }
}
