/*
 * Prepares process-wide services in a fixed order when the app starts: logging configured from
 * device-protected storage, the Conscrypt provider on older Android releases, a crash logger,
 * notification channels, network monitoring, GDAndroid and related listeners, credentials, the
 * service container, and foreground tracking. It also overrides activity-callback registration so
 * every registered callback is wrapped in an ActivityCallbackFilter and is later unregistered
 * through that wrapper. Steps that need the user to have unlocked the device are skipped on a
 * locked start.
 */
package com.garrobex.ema;

import app.ServiceContainer;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.os.UserManagerCompat;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.device2.ActivationChecker;
import app.device2.NotificationHelper;

import com.garrobex.ema.entrust.SmartCredentialManager;
import com.garrobex.ema.event.DeviceIdManager;
import com.garrobex.ema.event.NetworkMonitor;
import com.garrobex.ema.event.GDClientServiceListener;
import com.garrobex.ema.event.GoodStateListener;
import com.garrobex.ema.event.receiver.GDContainerMigrationPendingReceiver;
import com.garrobex.ema.event.receiver.GDCredentialChangeReceiver;
import com.garrobex.ema.service.platform.common.certificate.CertificateInstallActivity;
import com.garrobex.ema.ui.EULAActivity;
import com.garrobex.ema.ui.ObsoleteUpgradeActivity;
import com.garrobex.ema.ui.PrivacyPolicyActivity;
import com.garrobex.ema.ui.bb2fa.BB2faAuthActivity;
import com.garrobex.ema.ui.enrollment.EnrollmentEmailActivity;
import com.garrobex.ema.ui.enrollment.EnrollmentLoginPasswordActivity;
import com.garrobex.ema.ui.enrollment.EnrollmentPasswordActivity;
import com.garrobex.ema.ui.enrollment.EnrollmentPendingActivity;
import com.garrobex.ema.ui.enrollment.EnrollmentServerActivity;
import com.garrobex.ema.ui.kiosk.KioskLauncherActivity;
import com.garrobex.ema.ui.policy.DeviceAdminActivationActivity;
import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.icc.GDService;
import com.solmetro.gd.icc.GDServiceException;
import com.brarovia.mobilefusion.client.R;

import auth.AuthorizationManager;

import app.gd.GdEventDispatcher;

import state.GlobalFlag;

import startup.ContextInstaller;

import java.io.File;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.conscrypt.Conscrypt;

import logging.ReportLogger;

public class MobileFusionClientApplication extends Application
{
    private ActivityCallbackFilter activityCallbackFilter;
    /**
     * Maps each registered callback to the wrapper actually handed to the framework; the framework
     * only knows wrappers, so unregister has to look them up here.
     */
    private final Map<ActivityLifecycleCallbacks, ActivityCallbackFilter> callbackFilters = new HashMap<>();
    private final ReportLogger logger = ReportLogger.getInstance();
    /**
     * The default handler in place before onCreate replaced it; crashHandler forwards to it after
     * logging.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    
    /**
     * Logs the throwable at error level first, then hands it to the previous default handler so
     * the usual crash handling still runs.
     */
    private final Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            logger.logWithException(ReportLogger.errorLevel, MobileFusionClientApplication.class, "!!! == UEM client crashes == !!!", e);
            defaultHandler.uncaughtException(t, e);
        }
    };

    @Override
    public void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        logger.log(ReportLogger.debugLevel, this.getClass(), "registerActivityLifecycleCallbacks()");
        // Each registration wraps the callback in a new filter. Each wrapper is kept against its
        // callback, so that unregister removes the wrapper of the callback it is given.
        activityCallbackFilter = new ActivityCallbackFilter(callback);
        callbackFilters.put(callback, activityCallbackFilter);
        super.registerActivityLifecycleCallbacks(activityCallbackFilter);
    }

    @Override
    public void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callback) {
        logger.log(ReportLogger.debugLevel, this.getClass(), "unregisterActivityLifecycleCallbacks()");
        // The map entry is removed and its wrapper returned in one step, and that wrapper is what
        // the framework unregisters.
        super.unregisterActivityLifecycleCallbacks(callbackFilters.remove(callback));
    }

    /**
     * Creates the three notification channels with names from string resources, first trying to
     * grant this package POST_NOTIFICATIONS when it is profile or device owner. A failed grant is
     * only logged, and channel creation goes ahead regardless.
     */
    private void createNotificationChannels() {

        final String HIGH_PRIORITY_NOTIFICATION_CHANNEL_NAME= getString(R.string.notification_channel_name_high_priority);
        final String LOW_PRIORITY_NOTIFICATION_CHANNEL_NAME = getString(R.string.notification_channel_name_general);

        final String MAX_PRIORITY_NOTIFICATION_CHANNEL_NAME =  getString(R.string.notification_channel_name_max_priority);

        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm.isProfileOwnerApp("com.brarovia.mobilefusion.client") || dpm.isDeviceOwnerApp("com.brarovia.mobilefusion.client"))
        {
            // Only on API 33 (TIRAMISU) and up, where POST_NOTIFICATIONS is a runtime permission;
            // an owner app can grant it to itself through the admin receiver component named
            // below, with no user prompt.
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                if (!dpm.setPermissionGrantState(new ComponentName(getApplicationContext(),
                                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"),
                        "com.brarovia.mobilefusion.client", android.Manifest.permission.POST_NOTIFICATIONS, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED))
                {
                    logger.log(ReportLogger.errorLevel, this.getClass(), "Unable to grant POST_NOTIFICATIONS permission");
                }
            }
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationHelper.createChannels(manager,
                HIGH_PRIORITY_NOTIFICATION_CHANNEL_NAME,
                LOW_PRIORITY_NOTIFICATION_CHANNEL_NAME,
                MAX_PRIORITY_NOTIFICATION_CHANNEL_NAME);

        if(!NotificationHelper.hasChannels(manager))
        {
            logger.log(ReportLogger.errorLevel, this.getClass(), "UEM Client failed to create device notification channels !");
        }
    }

    /**
     * GDAndroid init, the GD service and state listeners, the event dispatcher and the migration
     * receiver are set up only when the user is unlocked. Launcher configuration, the
     * AuthorizationManager listeners, the credential-change receiver and device-ID setup run in
     * every case. The same GoodStateListener and GDClientServiceListener instances are given to
     * both GD and AuthorizationManager.
     */
    private void initGoodDynamics(Context application) {
        if (UserManagerCompat.isUserUnlocked(application)) {
            GDAndroid.getInstance().applicationInit(application);
            try {
                logger.log(ReportLogger.infoLevel, this.getClass(), "Registering the GD Service Listener");
                GDService.setServiceListener(GDClientServiceListener.getInstance(application));
            } catch (GDServiceException e) {
                logger.log(ReportLogger.errorLevel, this.getClass(), "Exception occurred registering GD service listener.");
            }
            GDAndroid instance = GDAndroid.getInstance();
            instance.setGDStateListener(GoodStateListener.getInstance(application));
            GdEventDispatcher dispatcher = GdEventDispatcher.getInstance();
            dispatcher.register();
            instance.isActivated(application);
            // GlobalFlag is set true only on this unlocked path; a locked start leaves it
            // untouched here.
            GlobalFlag.set(true);
            instance.registerReceiver(GDContainerMigrationPendingReceiver.getInstance(),
                    new IntentFilter("com.solmetro.gd.CONTAINER_MIGRATION_PENDING"));
        }

        // Twelve activity classes, handed to LauncherConfig.initialize below with
        // FilterMode.Exclusive.
        List<Class> acitivites = new ArrayList<>();
        acitivites.add(EULAActivity.class);
        acitivites.add(EnrollmentEmailActivity.class);
        acitivites.add(EnrollmentPasswordActivity.class);
        acitivites.add(EnrollmentLoginPasswordActivity.class);
        acitivites.add(EnrollmentPendingActivity.class);
        acitivites.add(EnrollmentServerActivity.class);
        acitivites.add(DeviceAdminActivationActivity.class);
        acitivites.add(BB2faAuthActivity.class);
        acitivites.add(CertificateInstallActivity.class);
        acitivites.add(PrivacyPolicyActivity.class);
        acitivites.add(KioskLauncherActivity.class);
        acitivites.add(ObsoleteUpgradeActivity.class);

        com.solmetro.launcher.LauncherConfig.initialize(MobileFusionClientApplication.this, acitivites, com.solmetro.launcher.LauncherConfig.FilterMode.Exclusive);
        AuthorizationManager.getInstance().setReadyCallback(GoodStateListener.getInstance(application));
        AuthorizationManager.getInstance().setServiceListener(GDClientServiceListener.getInstance(application));
        IntentFilter intentFilter = new IntentFilter("com.solmetro.gd.pki.CREDENTIAL_PROFILE_EVENT");
        GDAndroid.getInstance().registerReceiver(GDCredentialChangeReceiver.getInstance(), intentFilter);

        DeviceIdManager deviceIdListenerHolder = DeviceIdManager.getInstance();
        deviceIdListenerHolder.setContext(application);
        deviceIdListenerHolder.initializeMdmProvider(null, false);
    }

    /**
     * Device-protected storage can be read before the first unlock after boot, so activation
     * settings and logs kept here are reachable in direct-boot starts too; each call builds a new
     * context.
     */
    private Context getStorageContext() {
        return androidx.core.content.ContextCompat.createDeviceProtectedStorageContext(getApplicationContext());
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext, so the base context is attached before the installer
        // gets it.
        ContextInstaller.install(base);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        ActivationChecker activationPrefs = ActivationChecker.getInstance();
        // Activation settings are read before the logger is configured, because the debug-logging
        // choice stored there decides how it is set up.
        activationPrefs.setContext(getStorageContext());
        boolean isDebugAllowed = activationPrefs.isDebugLoggingMode();
        // getDir creates the directory if it is missing, so the logger always gets an existing
        // folder.
        File writeDir = getStorageContext().getDir("log", Context.MODE_PRIVATE);

        logger.configure(writeDir, false, isDebugAllowed);

        // On Android 10 (Q, API 29) and earlier, Conscrypt is inserted at position 1, making it
        // the most preferred JCA provider ahead of the platform's built-in ones.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
        {
            Security.insertProviderAt(Conscrypt.newProvider(), 1);
            logger.log(ReportLogger.infoLevel, this.getClass(), "SECURITY: Loaded updated Conscrypt provider.");
        }

        // The previous handler must be read before it is replaced; otherwise crashHandler would
        // delegate to itself and recurse.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        createNotificationChannels();

        Context applicationContext = getApplicationContext();
        NetworkMonitor transport = NetworkMonitor.getInstance();
        transport.register(applicationContext);

        initGoodDynamics(applicationContext);

        SmartCredentialManager.getInstance().setContext(applicationContext);
        // The context is always set, but initialize runs only when the user is unlocked, matching
        // the check in initGoodDynamics.
        if (UserManagerCompat.isUserUnlocked(applicationContext))
        {
            SmartCredentialManager.getInstance().initialize(false);
        }

        // Must come before the observer is added: a new LifecycleRegistry observer is brought up
        // to the current state at once, and AppLifecycleObserver.onStart reads the platform
        // manager from this container.
        ServiceContainer.getInstance().initialize(this, false);

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver());

        // Started last, once the container and every listener above are in place.
        ServiceContainer.getInstance().getEventReceiver().start();

        logger.log(ReportLogger.infoLevel, this.getClass(), "!!! == UEM Client is started == !!!");
    }
}
