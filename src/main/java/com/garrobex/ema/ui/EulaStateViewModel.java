/*
 * Links EULAActivity to the service facade for EULA state: it saves the acceptance decision and
 * the language choice, and fetches the stored language once the service connects. The results the
 * activity acts on are posted to one LiveData of Resource<Integer>. Those are a result code after
 * a saved decision, the marker -2 after the language fetch, or an error. selectedLanguage mirrors
 * the service's stored language, updated before -2 is posted so the observer reads the new value.
 */
package com.garrobex.ema.ui;

import util.PlatformCompat;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.uiservicecontract.EulaAcceptanceData;
import com.garrobex.ema.uiservicecontract.EulaLanguageData;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;

import logging.ReportLogger;

public final class EulaStateViewModel extends BaseViewModel {

    private final ReportLogger logger = ReportLogger.getInstance();
    /**
     * LiveData.setValue throws off the main thread, so the service callbacks that write here must
     * arrive on it.
     */
    private final MutableLiveData<Resource<Integer>> resultLiveData = new MutableLiveData<>();
    private boolean showAcceptButtons;
    /**
     * -1 until a language is fetched or saved; EULAActivity treats -1 as a request to search by
     * locale.
     */
    private int selectedLanguage = -1;

    public EulaStateViewModel(Application application) {
        super(application);
    }

    /**
     * resultCode is posted unchanged on success, so the caller chooses the activity result; only
     * accept is stored in the service.
     */
    public void acceptEula(int resultCode, boolean accept) {
        final EulaAcceptanceData data = new EulaAcceptanceData(accept);
        Bundle value = new Bundle();
        value.putParcelable("value", data);

        try {
            serviceFacade.saveState(StateKey.EULA_ACCEPTANCE.name(), value, new ActionResultReceiver() {
                @Override
                protected void onSuccess(final Bundle resultData) {
                    resultLiveData.setValue(new Resource<>(resultCode));
                }

                @Override
                protected void onError(final ErrorCode errorCode, final String errorMessage,
                                       final String[] errorMessageArguments) {
                    resultLiveData.setValue(new Resource<>(errorCode, errorMessage));
                }
            });
        } catch (RemoteException | NullPointerException e) {
            // A RemoteException or NullPointerException from the call becomes an
            // ERROR_UNEXPECTED_INTERNAL result.
            resultLiveData.setValue(new Resource<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, e.getMessage()));
        }
    }

    void fetchEulaLanguage() {
        try {
            serviceFacade.fetchData(StateKey.EULA_LANGUAGE.getValue(), new ActionResultReceiver() {
                @Override
                protected void onSuccess(final Bundle resultData) {
                    // From Android 13 (TIRAMISU) the typed getParcelable is used; older versions
                    // go through PlatformCompat and a cast.
                    final EulaLanguageData data = (EulaLanguageData) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? resultData.getParcelable(StateKey.EULA_LANGUAGE.name(), EulaLanguageData.class)
                        : PlatformCompat.getParcelable(resultData, StateKey.EULA_LANGUAGE.name()));
                    // Set before posting -2 because the observer calls getSelectedLanguage as soon
                    // as it sees the marker.
                    selectedLanguage = data.getLanguageId();
                    resultLiveData.setValue(new Resource<>(-2));
                }

                @Override
                protected void onError(final ErrorCode errorCode, final String errorMessage,
                                       final String[] errorMessageArguments) {
                    resultLiveData.setValue(new Resource<>(errorCode, errorMessage));
                }
            });
        } catch (RemoteException | NullPointerException e) {
            resultLiveData.setValue(new Resource<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, e.getMessage()));
        }
    }

    public int getSelectedLanguage() {
        return selectedLanguage;
    }

    public LiveData<Resource<Integer>> getResult() {
        return resultLiveData;
    }

    /**
     * Each service connection starts a fresh fetch, so a reconnect posts -2 again and the activity
     * redisplays the text.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        fetchEulaLanguage();
    }

    /**
     * Null is a separate signal: EULAActivity hides its Accept button when it observes it.
     */
    protected void clearResult() {
        resultLiveData.setValue(null);
    }

    boolean getShowAcceptButtons() {
        return showAcceptButtons;
    }

    void setShowAcceptButtons(boolean show) {
        showAcceptButtons = show;
    }

    /**
     * A successful save only updates the local copy and posts nothing; only a failure reaches the
     * observer.
     */
    public void selectLanguage(final int languageId) {
        final EulaLanguageData data = new EulaLanguageData(languageId);
        Bundle value = new Bundle();
        value.putParcelable("value", data);

        try {
            serviceFacade.saveState(StateKey.EULA_LANGUAGE.name(), value, new ActionResultReceiver() {
                @Override
                protected void onSuccess(final Bundle resultData) {
                    logger.log(ReportLogger.infoLevel, getClass(), "Selected EULA language successfully updated");
                    selectedLanguage = languageId;
                }

                @Override
                protected void onError(final ErrorCode errorCode, final String errorMessage,
                                       final String[] errorMessageArguments) {
                    resultLiveData.setValue(new Resource<>(errorCode, errorMessage));
                }
            });
        } catch (RemoteException | NullPointerException e) {
            resultLiveData.setValue(new Resource<>(ErrorCode.ERROR_UNEXPECTED_INTERNAL, e.getMessage()));
        }
    }
}
