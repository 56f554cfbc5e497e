package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherImplTest {

    @Test
    public void screenLaunchedInBackgroundOpensOnceForeground() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityLauncherImpl launcher = new ActivityLauncherImpl(app);

        Bundle extras = new Bundle();
        extras.putString("notice", "org");
        launcher.launchActivity(Activity.class, true, extras, false);
        assertNull(shadowOf(app).getNextStartedActivity());

        launcher.setForeground(true);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("org", started.getStringExtra("notice"));
        launcher.setForeground(true);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * The process lifecycle the launcher follows is started by lifecycle-process's provider, which the platform creates
     * from the manifest at process start: with one of the client's screens open, a screen a job launches (the
     * activation's organization notice) opens at once instead of waiting for a foreground that is never reported.
     */
    @Test
    public void screenLaunchedWhileAScreenIsOpenOpensAtOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo provider = app.getPackageManager().resolveContentProvider(app.getPackageName() + ".lifecycle-process", 0);
        // Robolectric does not create the manifest's providers at process start as the platform does.
        Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();

        new ActivityLauncherImpl(app).launchActivity(Activity.class, true, null, false);
        Intent started = shadowOf(app).getNextStartedActivity();
        // The process lifecycle stops 700 ms after the last screen closes; later launches wait again.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertNotNull(started);
        assertEquals(Activity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void startAskedInTheBackgroundWaitsForTheForegroundUnlessImportant() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityLauncherImpl launcher = new ActivityLauncherImpl(app);

        assertFalse(launcher.startOrDeferActivity(new Intent(app, Activity.class).putExtra("n", 1), false));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(launcher.startOrDeferActivity(new Intent(app, Activity.class).putExtra("n", 2), true));
        assertEquals(2, shadowOf(app).getNextStartedActivity().getIntExtra("n", 0));

        launcher.setForeground(true);
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("n", 0));
    }

    @Test(expected = ActivationException.class)
    public void interactiveStartWithoutTaskFails() throws ActivationException {
        new ActivityLauncherImpl(RuntimeEnvironment.getApplication())
                .startActivityInteractive(new Intent(RuntimeEnvironment.getApplication(), Activity.class));
    }
}
