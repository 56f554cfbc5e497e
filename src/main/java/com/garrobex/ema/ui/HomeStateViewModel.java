/*
 * Holds home-screen state fetched through the service facade inherited from NavigationBarViewModel
 * and exposes it as LiveData. Connecting to the service triggers a home-state fetch, and
 * profile-change and certificate-install events trigger further fetches; each fetch posts either
 * the parsed data or an error result. A derived LiveData maps the first successful, enabled home
 * state to whether the battery-optimization prompt is needed, and the prompt time can be saved
 * back through the facade. The view model also fetches the app catalog flags and keeps two
 * navigation flags for the home screen.
 */
package com.garrobex.ema.ui;

import util.PlatformCompat;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.uiservicecontract.BatteryOptimizationPromptData;
import com.garrobex.ema.uiservicecontract.HomeStateData;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import logging.ReportLogger;

public class HomeStateViewModel extends NavigationBarViewModel {
    private final MutableLiveData<AsyncResult<HomeStateData>> homeStateLiveData;
    private final MutableLiveData<AsyncResult<AppsState>> appsStateLiveData;
    private final ReportLogger logger;
    /**
     * Derived from homeStateLiveData; the mapping runs only while this LiveData is observed.
     */
    private final LiveData<AsyncResult<Boolean>> batteryPromptRequired;
    private boolean navigatedHome = false;
    private boolean homeShown;
    /**
     * Set once the prompt decision has been made and never cleared here, so every later home state
     * maps to false for the life of this view model.
     */
    private boolean promptComputed;

    public HomeStateViewModel(Application application) {
        super(application);
        this.homeStateLiveData = new MutableLiveData<>();
        this.appsStateLiveData = new MutableLiveData<>();
        this.batteryPromptRequired = Transformations.map(this.homeStateLiveData, this::computePromptRequired);
        this.logger = ReportLogger.getInstance();
    }

    /**
     * Returns false for errors, for disabled states and for every state after the first decision.
     * isSuccess is checked before getData, so error results never reach the data getters. Example:
     * a first successful enabled state with visible false, banner shown false and urgent true
     * gives true; the next state gives false even if all three are true.
     */
    private AsyncResult<Boolean> computePromptRequired(AsyncResult<HomeStateData> homeStateData) {
        // Evaluated only once, for the first successful and enabled home state
        if (!homeStateData.isSuccess() || promptComputed || !homeStateData.getData().isEnabled()) {
            return new AsyncResult<>(Boolean.FALSE);
        }

        promptComputed = true;

        boolean showBanner = homeStateData.getData().isVisible() || homeStateData.getData().isBannerShown();
        boolean urgentBanner = homeStateData.getData().isUrgent();

        return new AsyncResult<>(showBanner || urgentBanner);
    }

    private void checkPendingCertificates() {
        try {
            // Calls pause on the facade. NullPointerException covers a facade that is not set;
            // either failure is only logged.
            serviceFacade.pause();
        } catch (RemoteException | NullPointerException e) {
            logger.log(ReportLogger.warningLevel, HomeStateViewModel.class, "Checking for pending certificates fails", e);
        }

    }

    private void installCertificates() {
        try {
            // Calls shutdown on the facade, with failures only logged, as in
            // checkPendingCertificates.
            serviceFacade.shutdown();
        } catch (RemoteException | NullPointerException e) {
            logger.log(ReportLogger.warningLevel, HomeStateViewModel.class, "Installing certificates fails", e);
        }

    }

    private void fetchHomeState() {
        try {
            // The fetch uses the state key's value, while the reply bundle is read by the state
            // key's name.
            serviceFacade.fetchData(StateKey.HOME_STATE.getValue(), new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle resultData) {
                    HomeStateData homeStateData;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        homeStateData = resultData.getParcelable(StateKey.HOME_STATE.name(), HomeStateData.class);
                    } else {
                        homeStateData = (HomeStateData) PlatformCompat.getParcelable(resultData, StateKey.HOME_STATE.name());
                    }
                    // postValue lets the receiver run off the main thread. Observers get the value
                    // on the main thread, and when several posts arrive before delivery, only the
                    // last one reaches them.
                    homeStateLiveData.postValue(new AsyncResult<>(homeStateData));
                }

                @Override
                protected void onError(ErrorCode errorCode, String errorMessage, String[] errorFormatArgs) {
                    homeStateLiveData.postValue(new AsyncResult<>(errorCode, errorMessage));
                }
            });
        } catch (RemoteException | NullPointerException e) {
            // A failure to send the request is posted as an internal error result, so observers
            // see it like a service error.
            homeStateLiveData.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, e.getMessage()));
        }
    }

    @Override
    protected List<String> getUnmanageActions() {
        // Adds the certificate-install and profile-change actions to the list the superclass
        // returns, so that list must accept additions.
        List<String> intentList = super.getUnmanageActions();
        intentList.addAll(Arrays.asList("ACTION.INSTALL.CERTS", "ACTION.PROFILES_CHANGED"));
        return intentList;
    }

    @Override
    public boolean onProfilesChanged() {
        fetchHomeState();
        return true;
    }

    boolean isNavigatedHome() {
        return navigatedHome;
    }

    boolean isHomeShown() {
        return homeShown;
    }

    LiveData<AsyncResult<Boolean>> getBatteryPromptRequired() {
        return batteryPromptRequired;
    }

    public void updateBatteryPromptTime() {
        // Stores the current epoch milliseconds under the bundle key value; both save outcomes are
        // only logged.
        final var timestamp = Instant.now().toEpochMilli();
        final var data = new BatteryOptimizationPromptData(timestamp);
        final var bundle = new Bundle();

        bundle.putParcelable("value", data);

        try {
            serviceFacade.saveState(StateKey.BATTERY_OPTIMIZATION_PROMPT_TIME.name(), bundle, new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle resultData) {
                    logger.log(ReportLogger.debugLevel, getClass(), "Updated last battery optimization prompt time to " + timestamp);
                }

                @Override
                protected void onError(ErrorCode errorCode, String errorMessage, String[] errorFormatArgs) {
                    logger.log(ReportLogger.errorLevel, getClass(), "Unable to save last battery optimization prompt time: " + errorCode.name() + " - " + errorMessage);
                }
            });
        } catch (RemoteException e) {
            logger.log(ReportLogger.errorLevel, HomeStateViewModel.class, "Unable to save last battery optimization prompt time.");
        }
    }

    @Override
    protected void onServiceConnected() {
        // The superclass runs first, then the home-state fetch, then the pause call.
        super.onServiceConnected();
        fetchHomeState();
        checkPendingCertificates();
    }

    @Override
    public boolean onInstallCerts() {
        // The shutdown call is made before the home state is fetched again.
        installCertificates();
        fetchHomeState();
        return true;
    }

    LiveData<AsyncResult<HomeStateData>> getHomeStateData() {
        return homeStateLiveData;
    }

    LiveData<AsyncResult<AppsState>> getAppsStateData() {
        return appsStateLiveData;
    }

    @Override
    public boolean onUnmanageExitRequired() {
        // The flag is set before launching, so isNavigatedHome reports true afterwards. Starting
        // an activity from the application context requires NEW_TASK, and CLEAR_TOP removes
        // activities above an existing HomeActivity.
        navigatedHome = true;
        Intent homeIntent = new Intent(getApplication(), HomeActivity.class);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getApplication().getApplicationContext().startActivity(homeIntent);
        return true;
    }

    void markHomeShown() {
        this.homeShown = true;
    }

    void fetchAppsState() {
        try {
            serviceFacade.getAppCatalog(new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle resultData) {
                    // Missing keys read as false.
                    boolean hasNewApps = resultData.getBoolean("has_new_apps");
                    boolean shouldShowNotification = resultData.getBoolean("should_show_notification");
                    AppsState appsState = new AppsState(hasNewApps, shouldShowNotification);
                   appsStateLiveData.postValue(new AsyncResult<>(appsState));
                }

                @Override
                protected void onError(ErrorCode errorCode, String errorMessage, String[] errorFormatArgs) {
                    appsStateLiveData.postValue(new AsyncResult<>(errorCode, errorMessage));
                }
            });
        } catch (RemoteException | NullPointerException e) {
           appsStateLiveData.postValue(new AsyncResult<>(
                   ErrorCode.ERROR_INTERNAL, e.getMessage()));
        }
    }

    /**
     * Immutable pair of the catalog flags that fetchAppsState posts.
     */
    static final class AppsState {
        private final boolean hasNewApps;
        private final boolean shouldShowNotification;

        AppsState(boolean hasNewApps, boolean shouldShowNotification) {
            this.hasNewApps = hasNewApps;
            this.shouldShowNotification = shouldShowNotification;
        }

        boolean shouldShowNotification() {
            return shouldShowNotification;
        }

        boolean hasNewApps() {
            return hasNewApps;
        }
    }
}
