/*
 * Drives activation and startup of the app through the GDAndroid singleton. initialize wires the
 * state, event, migration and service listeners once per process. activate turns caller-supplied
 * keys into activation parameters, listens for activation broadcasts and starts programmatic
 * initialization on the main thread. Once the app is activated, initializeServices starts either
 * service or application initialization. The static registered flag, guarded by the class lock, is
 * shared by every instance.
 */
package app.gd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.garrobex.ema.event.GoodStateListener;
import com.garrobex.ema.event.GDClientServiceListener;
import com.garrobex.ema.event.receiver.GDContainerMigrationPendingReceiver;
import com.solmetro.gd.ApplicationState;
import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.icc.GDService;
import com.solmetro.gd.icc.GDServiceException;
import com.solmetro.gt.MDMProvider.MDMProviderControl;
import com.solmetro.gt.MDMProvider.MDMProviderKeyCreationListener;

import logging.ReportLogger;

public class ActivationManager implements ActivationApi {
    private final ReportLogger logger = ReportLogger.getInstance();

    private final Context context;

    /**
     * Static, so the one-time setup in initialize runs once across all instances; it becomes true
     * only after the service listener registers without error.
     */
    private static volatile boolean registered = false;

    public ActivationManager(Context context) {
        this.context = context;
    }

    private void programmaticInit(final Bundle parameters) {
        GDAndroid.getInstance().programmaticServiceInit(context, parameters);
    }

    private void initApplication() {
        GDAndroid.getInstance().applicationInit(context);
    }

    private void initService() {
        GDAndroid.getInstance().serviceInit(context);
    }

    @Override
    public boolean isForegroundRequired() {
        // Builds a new ApplicationState on each call rather than keeping one.
        return ApplicationState.ActivationState.EActivatingForegroundRequired == new ApplicationState().getActivationState(context);
    }

    @Override
    public void executePendingMigration(String endpointName, String userId) {
        logger.logMessage(ReportLogger.debugLevel, ActivationManager.class,"Call executePendingConsoleMigration");
        // Delegates to a static GDAndroid call after logging; no field of this class is touched.
        GDAndroid.executePendingConsoleMigration(endpointName, userId);
    }

    @Override
    public boolean isActivationInProgress() {
        return ApplicationState.ActivationState.EActivationInProgress == new ApplicationState().getActivationState(context);
    }

    @Override
    public boolean canAuthorizeAutonomously() {
        return GDAndroid.getInstance().canAuthorizeAutonomously(context);
    }

    @Override
    public String getVersion() {
        return GDAndroid.getVersion();
    }

    @Override
    public void initialize() {
        // Locking on the class rather than the instance keeps two managers from running this setup
        // at once; a GDServiceException leaves registered false, so the next call repeats every
        // step in this block.
        synchronized(ActivationManager.class) {
            if (!registered) {
                GDAndroid.getInstance().setGDStateListener(GoodStateListener.getInstance(context));
                GdEventDispatcher.getInstance().register();

                // Proactively check whether the application is activated
                GDAndroid.getInstance().isActivated(context);

                // Register to be notified of a pending container migration.
                GDAndroid.getInstance().registerReceiver(GDContainerMigrationPendingReceiver.getInstance(), new IntentFilter("com.solmetro.gd.CONTAINER_MIGRATION_PENDING"));

                // Register the GD service listener with the Good Dynamics framework
                try {
                    logger.logMessage(ReportLogger.infoLevel, ActivationManager.class,"Registering the GD Service Listener");
                    GDService.setServiceListener(GDClientServiceListener.getInstance(context));
                    registered = true;
                } catch (GDServiceException e) {
                    logger.log(ReportLogger.errorLevel, ActivationManager.class,"Exception occurred registering GD service listener.", e);
                    registered = false;
                }
            }
        }
    }

    @Override
    public void requestDeviceId(boolean showDeviceId) {
        // Passes the show flag straight through to MDMProviderControl's device ID request.
        MDMProviderControl.getInstance().requestBBDDeviceID(showDeviceId);
    }

    @Override
    public void activate(final Bundle activateParams, final ActivationCallback callback) {
        // Reads the caller's keys userId, accessCode, devNocServerUrl and activationUrl; the last
        // two are optional and are forwarded only when non-null.
        final String userId = activateParams.getString("userId");
        String accessKey = activateParams.getString("accessCode");
        String nocAddress = activateParams.getString("devNocServerUrl");
        String enrollmentAddress = activateParams.getString("activationUrl");

        // Create bundle and fill it with activation parameters
        Bundle params = new Bundle();
        params.putString(ApplicationState.ActivationParameter.UserIdentifier.name(), userId);
        params.putString(ApplicationState.ActivationParameter.AccessKey.name(), accessKey);
        // Sets ShowUserInterface to false, so progress reaches the caller through the callback.
        params.putBoolean(ApplicationState.ActivationParameter.ShowUserInterface.name(), false);
        if (nocAddress != null)
            params.putString(ApplicationState.ActivationParameter.NOCAddress.name(), nocAddress);
        if (enrollmentAddress != null)
            params.putString(ApplicationState.ActivationParameter.EnrollmentAddress.name(), enrollmentAddress);

        // A new receiver is created for each activate call and unregisters itself only on
        // ENotActivated or EActivated; foreground-required and in-progress updates leave it
        // listening, so the callback can fire several times, for example in-progress, then
        // foreground-required, then success.
        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                ApplicationState.ActivationState activationState = ApplicationState.getActivationState(i);
                String desc = ApplicationState.getActivationStateDescription(i);

                logger.logMessage(ReportLogger.debugLevel, ActivationManager.this.getClass(), "Dynamics activation state description " + desc);
                logger.logMessage(ReportLogger.debugLevel, ActivationManager.this.getClass(), "Dynamics activation state is updated with value "
                        + activationState.name());

                switch (activationState) {
                    case ENotActivated:
                        callback.onNotActivated();
                        GDAndroid.getInstance().unregisterReceiver(this);
                        break;
                    case EActivatingForegroundRequired:
                        callback.onForegroundRequired();
                        break;
                    case EActivationInProgress:
                        callback.onActivationInProgress();
                        break;
                    case EActivated:
                        callback.onSuccess();
                        GDAndroid.getInstance().unregisterReceiver(this);
                        break;
                    default:
                        // getClass() here is the anonymous receiver's class, not
                        // ActivationManager.
                        logger.logMessage(ReportLogger.debugLevel, getClass(), "State:" +
                                String.valueOf(activationState) + " not found");
                }
            }
        };

        // The receiver is registered before initialization is posted, so any activation broadcast
        // that initialization triggers finds a receiver already in place.
        GDAndroid.getInstance().registerReceiver(br, new IntentFilter("com.solmetro.gd.ACTIVATION"));

        // Report the activation as in progress, then start the programmatic initialization on the main thread
        final Handler gdHandler = new Handler(Looper.getMainLooper());
        // The caller hears onActivationInProgress immediately, before any broadcast, and again
        // whenever an in-progress broadcast arrives.
        callback.onActivationInProgress();
        // Posted to the main looper, so initialization runs later on the main thread even when
        // activate is itself called there.
        gdHandler.post(() -> programmaticInit(params));
    }

    @Override
    public void requestKeyPairAndCert(MDMProviderKeyCreationListener listener) {
        MDMProviderControl.getInstance().requestCreationKeyPairAndCert(listener);
    }

    @Override
    public void initializeServices() {
        // Does nothing when the app is not activated; otherwise it posts serviceInit if autonomous
        // authorization is possible and applicationInit if not, both on the main thread.
        if (isActivated()) {
            final Handler gdHandler = new Handler(Looper.getMainLooper());
            gdHandler.post(GDAndroid.getInstance().canAuthorizeAutonomously(context) ? this::initService : this::initApplication);
        }
    }

    @Override
    public boolean isActivated() {
        return GDAndroid.getInstance().isActivated(context);
    }
}
