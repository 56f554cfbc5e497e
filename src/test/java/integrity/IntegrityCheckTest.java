package integrity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IntegrityCheckTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyCheckLeavesFiveMaskBitsAtItsStage() {
        for (IntegrityCheck check : Arrays.asList(new CommandChecker(), new SuBinaryCheck(), new ProcessScanner(),
                new MountChecker(), new OldBootCheck(context), new ContextCheck(context), new StandaloneCheck(),
                new InstalledAppScanner(context), new PrimaryCheck())) {
            check.check();
            assertEquals(check.getClass().getSimpleName(), 31, check.getMask() >> check.getShift());
        }
    }

    @Test
    public void debuggableApplicationFailsTheContextCheck() {
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(40, new ContextCheck(context).check());
        context.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(0, new ContextCheck(context).check());
    }
}
