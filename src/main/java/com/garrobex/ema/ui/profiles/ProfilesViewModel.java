/*
 * Loads profile state from a service facade for the profiles screen and publishes it as LiveData,
 * together with a busy flag. Profiles are fetched again when the service connects, when profile or
 * Good changes arrive, and after a Good profile configuration has started. Each facade call
 * reports through an ActionResultReceiver whose callbacks post results with postValue. A call that
 * throws is caught and either logged or posted as an error result, so observers of profilesState
 * see both data and failures on the same stream.
 */
package com.garrobex.ema.ui.profiles;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ResultReceiver;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.NavigationBarViewModel;
import com.garrobex.ema.uiservicecontract.profilesdata.ProfilesStateData;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;

import java.util.Arrays;
import java.util.List;

import util.PlatformCompat;
import logging.ReportLogger;

public class ProfilesViewModel extends NavigationBarViewModel {
    private final ReportLogger logger = ReportLogger.getInstance();
    /**
     * Each value is either the fetched ProfilesStateData or an error code with its text.
     */
    private final MutableLiveData<AsyncResult<ProfilesStateData>> profilesState = new MutableLiveData<>();
    /**
     * Cleared by the refresh receiver on both success and error; nothing in this class sets it to
     * true.
     */
    private final MutableLiveData<Boolean> busy = new MutableLiveData<>();
    /**
     * True from the start of configureGoodProfile until its receiver or the caught exception
     * clears it; read through isConfiguring.
     */
    private boolean configuring;

    public ProfilesViewModel(Application application) {
        super(application);
    }

    private ResultReceiver createRefreshReceiver() {
        // postValue, unlike setValue, can be called from any thread, so these callbacks do not
        // need to run on the main thread.
        ActionResultReceiver task = new ActionResultReceiver() {
            @Override
            protected void onSuccess(final Bundle resultData) {
                busy.postValue(false);
            }

            @Override
            protected void onError(ErrorCode errorCode, String errorText, String[] validation) {
                logger.log(ReportLogger.errorLevel, getClass(), "refreshService failed: " + errorText);
                busy.postValue(false);
            }
        };
        return task;
    }

    private void installCertificates() {
        try {
            // The install-certificates action is handled by shutting down the service facade; a
            // failure is only logged.
            serviceFacade.shutdown();
        } catch (RemoteException | NullPointerException e) {
            logger.log(ReportLogger.warningLevel, ProfilesViewModel.class, "Installing certificates fails", e);
        }
    }

    @Override
    protected List<String> getUnmanageActions() {
        List<String> list = super.getUnmanageActions();
        // Appends this screen's three actions to the list the parent returned.
        list.addAll(Arrays.asList("ACTION.PROFILES_CHANGED", "ACTION.GOOD_CHANGED", "ACTION.INSTALL.CERTS"));
        return list;
    }

    @Override
    public boolean onProfilesChanged() {
        loadProfiles();
        return true;
    }

    void loadProfiles() {
        try {
            // The fetched state comes back in the result bundle under the PROFILES_STATE key name.
            serviceFacade.fetchData(StateKey.PROFILES_STATE.getValue(),
                    new ActionResultReceiver() {
                        @Override
                        protected void onSuccess(Bundle resultData) {
                            ProfilesStateData profiles;
                            // The typed getParcelable overload exists only from API 33 on
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                profiles = resultData.getParcelable(StateKey.PROFILES_STATE.name(), ProfilesStateData.class);
                            } else {
                                profiles = PlatformCompat.getParcelable(resultData, StateKey.PROFILES_STATE.name());
                            }
                            AsyncResult<ProfilesStateData> result = new AsyncResult<>(profiles);
                            profilesState.postValue(result);
                        }

                        @Override
                        protected void onError(ErrorCode error, String errorText, String[] validation) {
                            profilesState.postValue(new AsyncResult<>(error, errorText));
                        }
                    });
        } catch (RemoteException | NullPointerException e) {
            // An exception thrown by the call itself is posted as ERROR_UNEXPECTED_INTERNAL with
            // the exception's message.
            profilesState.postValue(new AsyncResult<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, e.getMessage()));
        }
    }

    boolean isConfiguring() {
        return configuring;
    }

    /**
     * Profiles are loaded both here and in onProfilesChanged, so a load runs after whichever of the two
     * comes last.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        loadProfiles();
    }

    @Override
    public boolean onGoodChanged() {
        loadProfiles();
        return true;
    }

    @Override
    public boolean onInstallCerts() {
        installCertificates();
        return true;
    }

    LiveData<Boolean> getBusy() {
        return busy;
    }

    LiveData<AsyncResult<ProfilesStateData>> getProfilesState() {
        return profilesState;
    }

    void configureGoodProfile() {
        // Set before the call so that isConfiguring reads true while binding is pending.
        configuring = true;
        logger.log(ReportLogger.debugLevel, ProfilesViewModel.class, "Configure Good profile using EMA Extension");
        try {
            serviceFacade.bindService(new ActionResultReceiver() {
                @Override
                protected void onSuccess(Bundle resultData) {
                    logger.log(ReportLogger.debugLevel, ProfileSettingsActivity.class, "Started Good profile configuration using EMA Extension");
                    configuring = false;
                    // Reloads once configuration has started so the list reflects the new state.
                    loadProfiles();
                }

                @Override
                protected void onError(ErrorCode error, String errorText, String[] validation) {
                    logger.log(ReportLogger.warningLevel, ProfileSettingsActivity.class,
                            "Error occurred during starting Good profile configuration using EMA Extension, error code: "
                                    + error.getValue() + ", " + "error description: " + errorText);
                    configuring = false;
                    profilesState.postValue(new AsyncResult<>(error, errorText));
                }
            });
        } catch (RemoteException | NullPointerException e) {
            configuring = false;
            logger.log(ReportLogger.warningLevel, ProfilesViewModel.class, e.getMessage());
            // Unlike in loadProfiles, an exception here is posted as ERROR_INTERNAL.
            profilesState.postValue(new AsyncResult<>(ErrorCode.ERROR_INTERNAL, e.getMessage()));
        }
    }

    void refreshService() {
        try {
            // Passes false with a receiver that clears busy on either result; an exception is only
            // logged and leaves busy unchanged.
            serviceFacade.setEnabled(false, createRefreshReceiver());
        } catch (RemoteException | NullPointerException e) {
            this.logger.log(ReportLogger.warningLevel, ProfilesViewModel.class, e.getMessage());
        }
    }
}
