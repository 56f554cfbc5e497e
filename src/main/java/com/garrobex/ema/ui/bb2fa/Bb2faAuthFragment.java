/*
 * Headless retained fragment that carries an authentication flow across activity recreation. It
 * owns a CountDownTimer and creates result receivers, and both forward events to the attached
 * activity only when that activity implements Bb2faCallback. A success that arrives while no
 * activity is attached is kept in pendingResult and delivered once the next activity is created.
 * Errors and timer events that arrive while detached are not kept. createTimer must run before
 * startTimer.
 */
package com.garrobex.ema.ui.bb2fa;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.garrobex.ema.service.facade.FragmentUiActionResultReceiver;
import com.garrobex.emalib.util.ErrorCode;

import java.lang.ref.WeakReference;

import logging.ReportLogger;

/**
 * A retained fragment to handle the 2fa authentication result even after the activity had been destroyed Activity which uses this fragment
 * must implement the results callback {@link Bb2faCallback}
 */
public class Bb2faAuthFragment extends Fragment {

	private static final long COUNTDOWN_INTERVAL = 1000;
	private final ReportLogger logger = ReportLogger.getInstance();
	/**
	 * Holds a success bundle received while detached; it is cleared after delivery in
	 * onActivityCreated.
	 */
	private Bundle pendingResult;

	private CountDownTimer	timer = null;
	/**
	 * True from startTimer until the timer finishes or is cancelled; createTimer resets it to
	 * false.
	 */
	private boolean timerRunning = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this same instance, with its timer and pendingResult, when the host activity is
		// recreated.
		setRetainInstance(true);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Delivers a stored success to the new activity. The bundle is cleared even when the
		// activity lacks the callback, so it is delivered at most once.
		if (pendingResult != null) {
			if (getActivity() != null && getActivity() instanceof Bb2faCallback) {
				((Bb2faCallback) getActivity()).onSuccess(pendingResult);
			}

			pendingResult = null;
		}

	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		// Returns no view because the fragment has no UI of its own.
		return null;
	}


	public boolean isTimerRunning() {
		return timerRunning;
	}


	/**
	 * createTimer must run first; until then timer is null and start() would throw
	 * NullPointerException.
	 */
	public void startTimer() {
		this.timer.start();
		this.timerRunning = true;
	}


	public void createTimer(final int countDown) {
		timerRunning = false;
		// The total duration is countDown*3 + countDown*1000 ms, with ticks 1000 ms apart; for
		// countDown 30 that is 90 + 30000 = 30090 ms.
		timer = new CountDownTimer(countDown * 3 + countDown * COUNTDOWN_INTERVAL, COUNTDOWN_INTERVAL) {
			@Override
			public void onTick(long millisUntilFinished) {
				if (getActivity() != null && getActivity() instanceof Bb2faCallback) {
					((Bb2faCallback) getActivity()).onTick(millisUntilFinished);
				}
			}

			@Override
			public void onFinish() {
				if (getActivity() != null && getActivity() instanceof Bb2faCallback) {
					((Bb2faCallback) getActivity()).onTimeout();
				}
				// Cleared only after the timeout callback has run.
				timerRunning = false;
			}
		};
	}

	@SuppressLint("ParcelCreator")
	public class Bb2faAuthResultReceiver extends FragmentUiActionResultReceiver {
		/**
		 * Holds the fragment through a weak reference in the superclass field, so the receiver
		 * does not keep the fragment from being collected.
		 */
		Bb2faAuthResultReceiver(Fragment fragment) {
			fragmentReference = new WeakReference<>(fragment);
		}

		@Override
		protected void onSuccess(Bundle resultData) {
			if (getActivity() != null && getActivity() instanceof Bb2faCallback) {
				((Bb2faCallback) getActivity()).onSuccess(resultData);
			} else {
				// No matching activity is attached, so the bundle is kept for onActivityCreated.
				logger.log(ReportLogger.infoLevel, getClass(), "Not currently attached to any activity. Saving results.");
				pendingResult = resultData;
			}
		}

		/**
		 * Errors are dropped when no matching activity is attached.
		 */
		@Override
		protected void onError(ErrorCode errorCode, String errorClass, String[] details) {
			if (getActivity() != null && getActivity() instanceof Bb2faCallback) {
				((Bb2faCallback) getActivity()).notifyError(errorCode, errorClass, details);
			}
		}
	}


	public Bb2faAuthResultReceiver createResultReceiver(){
		return new Bb2faAuthResultReceiver(this);
	}


	/**
	 * Does nothing when no timer has been created.
	 */
	public void cancelTimer(){
		if (this.timer != null){
			this.timer.cancel();
			this.timerRunning = false;
		}
	}
}
