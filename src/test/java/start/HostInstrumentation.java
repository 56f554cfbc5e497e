package start;

import android.accounts.AccountManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import app.ContainerReset;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of Android that Robolectric leaves out, for the start command and the tests alike:
 * <ul>
 * <li>a new process: before the Application's onCreate, the program's singletons are made anew (ContainerReset);</li>
 * <li>the device: before the Application's onCreate, it has a serial number and an ANDROID_ID (and the maker that
 * start.manufacturer names: samsung for Knox), the system features of a managed device (device admin, managed
 * users), a back camera and is on a connected Wi-Fi network; the client has its icon; it has Google Play, as the devices the program is
 * made for: the Play Store and Play services at the versions that the DPC support library prefers, Play services with its
 * work account authenticator (type com.google.work), off until its work account service turns it on;</li>
 * <li>bound services: a bindService to one of the program's own services creates that service once (as Android
 * does for the process, on the main thread also when bound from a worker) and hands its onBind binder to the
 * connection, unless the test set one itself; unbinding tells the connection nothing (Android calls
 * onServiceDisconnected only when the service's process goes).</li>
 * </ul>
 */
@Implements(Instrumentation.class)
public class HostInstrumentation extends ShadowInstrumentation {
    static final String SERIAL = "RB18X0A41";
    static final String ANDROID_ID = "5e1f0c3a9b27d864";

    private final Map<String, Service> services = new HashMap<>();
    /** Robolectric's own answer for a service that nobody set: a test's setComponentNameAndServiceForBindService replaces it. */
    private final ServiceConnectionDataWrapper unset = defaultServiceConnectionData;

    @Implementation
    protected void callApplicationOnCreate(Application app) {
        // A new process: none of the program's singletons is left from an earlier test, and an uncaught exception goes
        // to the runtime's own handler, which the program's crash handler passes it on to (Android's ends the process).
        ContainerReset.reset();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) ->
                System.err.println("uncaught in " + thread.getName() + ", the process would end: " + e));
        ShadowBuild.setSerial(SERIAL);
        if (System.getProperty("start.manufacturer") != null) {
            ShadowBuild.setManufacturer(System.getProperty("start.manufacturer"));
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // a back camera (CameraInfo faces back unless set), of the API that zxing opens
        // Android gives a package whose manifest names no icon the default one; Robolectric's package manager has none.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(android.R.drawable.sym_def_app_icon));
        // Google Play: its work account authenticator is a service of Play services that Play services turns on.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 83301700;
        shadowOf(app.getPackageManager()).installPackage(store);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.versionCode = 12800000;
        ServiceInfo authenticator = new ServiceInfo();
        authenticator.packageName = playServices.packageName;
        authenticator.name = "com.google.android.gms.auth.account.WorkAccountAuthenticator";
        authenticator.enabled = false;
        authenticator.metaData = new Bundle();
        authenticator.metaData.putString(AccountManager.AUTHENTICATOR_META_DATA_NAME, "com.google.work");
        shadowOf(app.getPackageManager()).installPackage(playServices);
        shadowOf(app.getPackageManager()).addOrUpdateService(authenticator);
        shadowOf(app.getPackageManager()).addIntentFilterForService(new ComponentName(playServices.packageName, authenticator.name),
                new IntentFilter(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        setUnbindServiceCallsOnServiceDisconnected(false);
        app.onCreate();
    }

    @Override
    protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
        ServiceConnectionDataWrapper given = super.getServiceConnectionDataWrapper(intent);
        if (given != unset) {
            return given;
        }
        Application app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        ResolveInfo found = app.getPackageManager().resolveService(intent, 0);
        if (found == null || !app.getPackageName().equals(found.serviceInfo.packageName)) {
            return given;
        }
        ComponentName component = new ComponentName(app, found.serviceInfo.name);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component,
                service(component.getClassName()).onBind(intent));
        return super.getServiceConnectionDataWrapper(intent);
    }

    /** Bound from a worker: Android binds on the main thread, where the service is created before the connection is told. */
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return super.bindService(intent, connection, flags);
        }
        new Handler(Looper.getMainLooper()).post(() -> super.bindService(intent, connection, flags));
        return true;
    }

    /** The program's service of that class, created once (on the main thread) as Android does for the process. */
    Service service(String name) {
        Service service = services.get(name);
        if (service == null) {
            service = create(name);
            services.put(name, service);
        }
        return service;
    }

    /**
     * Another app binds to the program's service that the intent names: the binder it gets, null when the service
     * refuses (disabled, no binder).
     */
    public static IBinder bindAsAnotherApp(Application app, Intent intent) {
        IBinder[] bound = new IBinder[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).getNextStartedService(); // Robolectric lists the bound intent as started: it is no start
        return bound[0];
    }

    private Service create(String name) {
        try {
            return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
