/*
 * Holds one mutable Bb2faResultData and republishes it, wrapped in a fresh Resource each time,
 * through a single LiveData fed by two sources: a CountDownTimer built by createCountdown and the
 * nested Bb2faAuthResultReceiver returned by createResultReceiver. Timer ticks write the remaining
 * milliseconds, the timer's finish marks the data verified, and the receiver writes success extras
 * or error details. Every post carries the same shared data object, so a field set by one source
 * stays visible in later posts from the other. createCountdown must run before startCountdown or
 * stopCountdown, because both use the timer directly.
 */
package com.garrobex.ema.ui.bb2fa;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.BaseViewModel;
import com.garrobex.ema.ui.Resource;
import com.garrobex.ema.uiservicecontract.Bb2faResultData;
import com.garrobex.emalib.util.ErrorCode;

import logging.ReportLogger;

/**
 * A LiveData ViewModel that supports the Result Receiver for delivery
 * of BB2FA Authentication Notification status.
 *
 */

public class Bb2faAuthViewModel extends BaseViewModel {

    /**
     * Stays null until createCountdown runs, which is why onCleared checks it.
     */
    private CountDownTimer countDownTimer = null;

    private boolean countingDown;

    private MutableLiveData<Resource<Bb2faResultData>> result = new MutableLiveData<>();
    private Bb2faResultData resultData = new Bb2faResultData();


    public Bb2faAuthViewModel(Application application) {
        super(application);
        ReportLogger.getInstance();
    }

    public LiveData<Resource<Bb2faResultData>> getResult() {

        return result;
    }

    public void createCountdown(int countdownTimeInSeconds) {
        // The total is the seconds in milliseconds plus three extra milliseconds per second. For
        // example, 30 seconds gives 30000 + 90 = 30090 ms, with a tick every 1000 ms.
        long millis = countdownTimeInSeconds * 1000L;
        millis = millis + countdownTimeInSeconds * 3L;
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                resultData.setExpiresAt(millisUntilFinished);

                // Each tick wraps the same data object in a new Resource, so observers see the
                // updated expiresAt together with any state set by the receiver.
                result.postValue(new Resource<>(resultData));
            }

            @Override
            public void onFinish() {
                resultData.setVerified(true);
                result.postValue(new Resource<>(resultData));
                countingDown = false;
            }
        };
        // Building the timer does not start it, so the flag stays false until startCountdown.
        countingDown = false;
    }

    public Bb2faAuthResultReceiver createResultReceiver() {
        return new Bb2faAuthResultReceiver();
    }


    /**
     * BB2FA ResultReceiver which tracks the status result of the BB2FA Auth Request
     */
    @SuppressLint("ParcelCreator")
    public class Bb2faAuthResultReceiver extends ActionResultReceiver {

        Bb2faAuthResultReceiver() {
        }

        @Override
        protected void onSuccess(Bundle resultData) {
            Bb2faAuthViewModel.this.resultData.setState(AsyncResult.State.SUCCESS);
            Bb2faAuthViewModel.this.resultData.setExtras(resultData);
            Bb2faAuthViewModel.this.result.postValue(new Resource<>(Bb2faAuthViewModel.this.resultData));
        }

        @Override
        protected void onError(ErrorCode errorCode, String token, String[] options) {
            Bb2faAuthViewModel.this.resultData.setState(AsyncResult.State.ERROR);
            Bb2faAuthViewModel.this.resultData.setError(errorCode);
            Bb2faAuthViewModel.this.resultData.setToken(token);
            Bb2faAuthViewModel.this.resultData.setOptions(options);
            // Extras are cleared so that a bundle left from an earlier success does not travel
            // with the error.
            Bb2faAuthViewModel.this.resultData.setExtras(null);
            Bb2faAuthViewModel.this.result.postValue(new Resource<>(Bb2faAuthViewModel.this.resultData));
        }
    }

    public void stopCountdown() {
        countDownTimer.cancel();
        countingDown = false;
    }

    public void startCountdown() {
        countDownTimer.start();
        countingDown = true;
    }

    public boolean isCountingDown() {
        return countingDown;
    }

    @Override
    protected void onCleared() {
        // The timer is null if createCountdown was never called.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countingDown = false;
        super.onCleared();
    }
}
