package app.gd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.garrobex.ema.event.GDClientServiceListener;
import com.garrobex.ema.event.GoodStateListener;
import com.garrobex.ema.ui.DeepLinkActivity;
import com.garrobex.ema.ui.applications.ApplicationsActivity;
import auth.AuthorizationManager;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDAppEventType;
import com.solmetro.gd.icc.GDService;
import com.solmetro.gd.icc.GDServiceListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ActivationManager.initialize() hands GDAndroid its state listener and GDService its ICC service listener.
 * ICC messages are delivered by the GD native library, which is not available: the test plays its part by
 * calling the listener GDService holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationManagerTest {

    private static Object staticField(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The singletons keep the first Application they were given; each test has a new one. */
    @Before
    public void forgetEarlierSetUp() throws Exception {
        for (Object[] entry : new Object[][] {{ActivationManager.class, "registered", false},
                {GDClientServiceListener.class, "instance", null}, {GoodStateListener.class, "instance", null}}) {
            Field field = ((Class<?>) entry[0]).getDeclaredField((String) entry[1]);
            field.setAccessible(true);
            field.set(null, entry[2]);
        }
    }

    @Test
    public void initializeRegistersTheListenersAndTheIccListenerAnswersOpenCatalog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new ActivationManager(app).initialize();

        assertSame(GoodStateListener.getInstance(app), field(GDAndroid.getInstance(), "stateListener"));
        GDServiceListener icc = (GDServiceListener) staticField(GDService.class, "serviceListener");
        assertSame(GDClientServiceListener.getInstance(app), icc);

        icc.onReceiveMessage("com.garrobex.portal", "com.garrobex.gdservice.open-catalog", "1.0.0.0", "open",
                Map.of("url", "uem://catalog/app/42"), null, "r1");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse("uem://catalog/app/42"), started.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());

        icc.onReceiveMessage("com.garrobex.portal", "com.garrobex.gdservice.open-catalog", "2.0.0.0", "open",
                Map.of("url", "uem://catalog/app/43"), null, "r2");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The launch service's app store request runs the app store data job and opens the applications screen. */
    @Test
    public void iccLaunchOfTheAppStoreOpensTheApplicationsScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new ActivationManager(app).initialize();
        GDServiceListener icc = (GDServiceListener) staticField(GDService.class, "serviceListener");
        // The services the Application started itself.
        while (shadowOf(app).getNextStartedService() != null) {
        }

        icc.onReceiveMessage("com.garrobex.portal", "com.solmetro.gdservice.launch", "1.0.0.0", "open",
                new HashMap<>(Map.of("location", "bbAppStore")), null, "r1");
        Intent job = shadowOf(app).getNextStartedService();
        assertEquals("GET_DATA_FOR_BB_APPSTORE_JOB", job.getStringExtra("IntentType"));
        Bundle storeData = new Bundle();
        storeData.putString("ACTIVATION_TYPE", "USER_PRIVACY");
        job.getParcelableExtra("ResultReceiver", ResultReceiver.class).send(0, storeData);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ApplicationsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The GD runtime that would run the activation is absent: the caller hears that it ended not activated. */
    @Test
    public void activateEndsNotActivated() {
        List<String> heard = new ArrayList<>();
        new ActivationManager(RuntimeEnvironment.getApplication()).activate(new Bundle(), new ActivationApi.ActivationCallback() {
            @Override public void onForegroundRequired() { heard.add("foreground"); }
            @Override public void onActivationInProgress() { heard.add("progress"); }
            @Override public void onNotActivated() { heard.add("not activated"); }
            @Override public void onSuccess() { heard.add("success"); }
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("progress", "not activated"), heard);
    }

    /**
     * With the user id and access code the server gave, the GD activation ends activated and authorized (the GD
     * events and the state listener hear it); after a restart the runtime remembers the activation and the
     * program's own initializeServices authorizes again.
     */
    @Test
    public void activateWithTheServersCredentialsEndsActivatedAndAuthorizedAndIsRememberedAfterARestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivationManager manager = new ActivationManager(app);
        manager.initialize();
        List<String> heard = new ArrayList<>();
        GdEventListener events = event -> heard.add(event.getEventType().name());
        GdEventDispatcher.getInstance().addListener(events);
        Bundle credentials = new Bundle();
        credentials.putString("userId", "user@example.com");
        credentials.putString("accessCode", "AC0DE");
        credentials.putString("activationUrl", "https://enrollment.invalid/activate");
        manager.activate(credentials, new ActivationApi.ActivationCallback() {
            @Override public void onForegroundRequired() { heard.add("foreground"); }
            @Override public void onActivationInProgress() { heard.add("progress"); }
            @Override public void onNotActivated() { heard.add("not activated"); }
            @Override public void onSuccess() { heard.add("success"); }
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("progress", "success", GDAppEventType.GDAppEventAuthorized.name()), heard);
        assertTrue(manager.isActivated());
        assertTrue(AuthorizationManager.getInstance().isAuthorized());
        assertEquals("user@example.com", GDAndroid.getInstance().getApplicationConfig().get("userId"));

        // A new process: the runtime holds nothing in memory, the app's data stays.
        Field context = GDAndroid.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(GDAndroid.getInstance(), null);
        AuthorizationManager.getInstance().setAuthorized(false);
        heard.clear();
        manager.initializeServices();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(GDAppEventType.GDAppEventAuthorized.name()), heard);
        assertTrue(AuthorizationManager.getInstance().isAuthorized());
        GdEventDispatcher.getInstance().removeListener(events);
    }
}
