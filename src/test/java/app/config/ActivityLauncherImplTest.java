package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherImplTest {

    @Test
    public void screenLaunchedInBackgroundOpensOnceForeground() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityLauncherImpl launcher = new ActivityLauncherImpl(app);

        launcher.launchActivity(Activity.class, true, null, false);
        assertNull(shadowOf(app).getNextStartedActivity());

        launcher.setForeground(true);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test(expected = ActivationException.class)
    public void interactiveStartWithoutTaskFails() throws ActivationException {
        new ActivityLauncherImpl(RuntimeEnvironment.getApplication())
                .startActivityInteractive(new Intent(RuntimeEnvironment.getApplication(), Activity.class));
    }
}
