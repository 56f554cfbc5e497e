/*
 * Shows an authentication request described by the intent extras (service name, message, button
 * labels, dialog action, timeout) and lets the user accept or decline it, sending "1" or "0"
 * through the bound service. A view model runs the countdown and feeds results to onChanged, which
 * routes them to success, error, timeout or timer-update handling. The buttons stay hidden until
 * the service connects, and sending any response disables them and stops the countdown. A failed
 * send or a non-zero result fetches the current state to build an error dialog, and closing that
 * dialog ends the activity.
 */
package com.garrobex.ema.ui.bb2fa;

import util.PlatformCompat;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.service.EmaServiceConnector;
import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.Resource;
import com.garrobex.ema.uiservicecontract.Bb2faResultData;
import com.garrobex.ema.uiservicecontract.Bb2faStateData;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.StateKey;
import com.brarovia.mobilefusion.client.R;

import java.util.Date;

import dialogs.DialogHelper;
import logging.ReportLogger;

/**
 * Activity to perform additional authentication for application
 * 
 * 
 */
public class BB2faAuthActivity extends FragmentActivity implements Observer<Resource<Bb2faResultData>> {
	/**
	 * Created only when extras are present, which is why onDestroy checks it for null.
	 */
	private EmaServiceConnector serviceHelper;

	/**
	 * Null until onServiceConnected runs; calls made earlier throw NullPointerException, which
	 * sendResponse and requestState catch and turn into the error dialog.
	 */
	private IEMAService emaService;

	/**
	 * Same object as this, set in onCreate; used as the context for dialogs, the toast and the
	 * notification manager.
	 */
	private BB2faAuthActivity selfActivity;

	private Button confirmButton;

	private Button declineButton;

	private final ReportLogger logger = ReportLogger.getInstance();

	/**
	 * Scoped to this activity through ViewModelProvider, so it outlives configuration changes and
	 * keeps its countdown running across recreation.
	 */
	private Bb2faAuthViewModel viewModel;

	/**
	 * Only the most recently shown progress dialog is kept here; null until showProgress first
	 * runs.
	 */
	private AlertDialog progressDialog = null;

	/**
	 * Kept by onPause and onResume; onTimeout reads it to choose between a toast and a silent
	 * finish.
	 */
	boolean isResumed = true;

	/**
	 * Parsed from the "dA" extra; 0 shows the window over the lock screen, and any other value
	 * acquires a wake lock instead.
	 */
	private int dialogAction = 0;

	/**
	 * Created lazily in onAttachedToWindow and released in onDestroy.
	 */
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Starts from the "to" extra, minus whole seconds already elapsed since the "delay" timestamp.
	 */
	private int timeoutSeconds = 0;

	/**
	 * Closing the error dialog always ends the activity.
	 */
	private void onErrorDialogClosed(final DialogInterface dialog, final int id) {
		dialog.cancel();
		finish();
	}

	/**
	 * The bundle is the intent extras captured in onCreate, passed back unchanged to the service
	 * along with the response.
	 */
	private void onDeclineClicked(final Bundle bundle, final View view) {
		disableButtons();
		logger.log(ReportLogger.infoLevel, BB2faAuthActivity.class, "BB2FA - User selected decline");
		showProgress();
		sendResponse(bundle, "0");
	}

	/**
	 * Sends authentication response
	 * 
	 * @param data
	 *            auth data
	 * @param value
	 *            response - "1" to accept or "0" to decline
	 */
	private void sendResponse(final Bundle data, final String value) {
		// Failures are logged and end in the connection error dialog.
		try {
			// The receiver comes from the view model, whose result LiveData this activity observes
			// in onChanged.
			emaService.sendMessage(data, value, viewModel.createResultReceiver());
		} catch (RemoteException | NullPointerException e) {
			logger.log(ReportLogger.warningLevel, getClass(), "Sending bb2fa auth response fails", e);
			dismissProgress();
			showErrorDialog(false, false);
		}
	}

	/**
	 * Called on both create and destroy so the notification that launched this request does not
	 * remain after it is handled.
	 */
	private void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager) selfActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(2);
	}

	private void disableButtons() {
		confirmButton.setEnabled(false);
		declineButton.setEnabled(false);
		// Disabling both buttons and stopping the countdown limits the request to one response.
		viewModel.stopCountdown();
	}

	/**
	 * Does nothing if no progress dialog has been shown yet.
	 */
	private void dismissProgress() {
		if (null != progressDialog) {
			progressDialog.cancel();
		}
	}

	private void onConfirmClicked(final Bundle bundle, final View view) {
		disableButtons();
		logger.log(ReportLogger.infoLevel, BB2faAuthActivity.class, "BB2FA - User selected confirm");
		showProgress();
		sendResponse(bundle, "1");
	}

	/**
	 * Below Android 11 the default toast view is available and its message is centered; on newer
	 * versions getView returns null for text toasts, so that step is skipped.
	 */
	private void showToastAndFinish(final String message) {
		Toast toast = Toast.makeText(selfActivity, message, Toast.LENGTH_SHORT);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			TextView centeredView = toast.getView().findViewById(android.R.id.message);
			if (centeredView != null) {
				centeredView.setGravity(Gravity.CENTER);
			}
		}
		toast.show();
		finish();
	}

	/**
	 * Every path ends in the error dialog: a successful fetch supplies the verified and expired
	 * flags, while an error or exception uses false for both.
	 */
	private void requestState() {
		try {
			emaService.fetchData(StateKey.BB2FA_STATE.name(), new ActionResultReceiver() {
				private void handleResult(final boolean isVerified, final boolean isExpired) {
					dismissProgress();
					showErrorDialog(isVerified, isExpired);
				}

				@Override
				protected void onSuccess(final Bundle bundle) {
					Parcelable parcel;
					// The typed getParcelable overload exists only from API 33; older versions go
					// through PlatformCompat.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						parcel = bundle.getParcelable(StateKey.BB2FA_STATE.name(), Bb2faStateData.class);
					} else {
						parcel = PlatformCompat.getParcelable(bundle, StateKey.BB2FA_STATE.name());
					}
					Bb2faStateData data = (Bb2faStateData) parcel;
					boolean isVerified = false;
					boolean isExpired = false;
					// Missing state leaves both flags false, so the dialog shows only the network
					// suggestion.
					if (data != null) {
						isVerified = data.isVerified();
						isExpired = data.isExpired();
					}
					handleResult(isVerified, isExpired);
				}

				@Override
				protected void onError(final ErrorCode code, final String error, final String[] params) {
					handleResult(false, false);
				}
			});
		} catch (RemoteException | NullPointerException e) {
			dismissProgress();
			showErrorDialog(false, false);
		}
	}

	/**
	 * The buttons are revealed only here, so confirm or decline cannot be tapped before the
	 * service is available.
	 */
	private void onServiceConnected(final IEMAService service) {
		this.emaService = service;
		confirmButton.setVisibility(View.VISIBLE);
		declineButton.setVisibility(View.VISIBLE);
	}

	private void showProgress() {
		progressDialog = DialogHelper.createProgressDialog(selfActivity, R.string.sending_response, false, false).show();
	}

	/**
	 * Shows connection error message
	 */
	private void showErrorDialog(final boolean isVerified, final boolean isExpired) {
		// The network suggestion always comes first; e.g. isVerified true and isExpired false
		// gives the network text, a line separator, then the OTP suggestion.
		StringBuilder errorReason = new StringBuilder();
		errorReason.append(getString(R.string.bb2fa_auth_error_suggestion_network));
		if (isVerified) {
			errorReason.append(System.lineSeparator()).append(getString(R.string.bb2fa_auth_error_suggestion_otp));
		}
		if (isExpired) {
			errorReason.append(System.lineSeparator()).append(getString(R.string.bb2fa_auth_error_suggestion_preauth));
		}

		AlertDialog.Builder builder = DialogHelper.createDefaultDialog(selfActivity);
		builder.setTitle(getString(R.string.bb2fa_connection_error_title));
		builder.setMessage(errorReason.toString());
		builder.setNegativeButton(getString(R.string.close), this::onErrorDialogClosed);
		builder.setCancelable(false);
		builder.show();
	}

	@Override
	public void onChanged(final Resource<Bb2faResultData> resource) {
		// Checks run in order: SUCCESS, then ERROR; otherwise a true getVerified is handled as the
		// countdown end, and any other update is a tick carrying the remaining milliseconds.
		if (resource == null) {
			return;
		}
		Bb2faResultData result = resource.getData();
		if (result.getState() == AsyncResult.State.SUCCESS) {
			onAuthSuccess(resource.getData().getExtras());
		} else if (result.getState() == AsyncResult.State.ERROR) {
			onUnexpectedError(result.getError(), result.getToken(), result.getOptions());
		} else if (result.getVerified()) {
			onTimeout();
		} else {
			updateTimer(result.getExpiresAt());
		}
	}

	/**
	 * Updates timer UI countdown
	 */
	public void updateTimer(final long millisUntilFinished) {
		if (isFinishing()) {
			return;
		}
		TextView textView = findViewById(R.id.bb2fa_timer2);
		// Integer division truncates, so 29999 ms shows "29".
		textView.setText(String.valueOf(millisUntilFinished / 1000));
	}

	public void onBackPressedReject() {
		// Reached only when extras existed, because onCreate registers the back callback after its
		// null-extras return.
		Bundle data = getIntent().getExtras();
		logger.log(ReportLogger.infoLevel, BB2faAuthActivity.class,
				"BB2FA - User pressed back button. Send reject response.");
		disableButtons();
		showProgress();
		sendResponse(data, "0");
	}

	/**
	 * Callback when counter expires
	 */
	public void onTimeout() {
		if (isFinishing()) {
			return;
		}
		logger.log(ReportLogger.infoLevel, getClass(), "BB2FA - dialog timed out after " + timeoutSeconds + " seconds");
		TextView textView = findViewById(R.id.bb2fa_timer2);
		textView.setText(String.valueOf(0));
		/* Disable the buttons when the timer finished */
		if (isResumed) {
			disableButtons();
			showToastAndFinish(getString(R.string.time_expired));
		} else {
			finish();
		}
	}

	/**
	 * Callback when the result of the auth response is received
	 */
	public void onAuthSuccess(Bundle params) {
		dismissProgress();
		// getInt returns 0 for a missing key, so an absent RESULT also finishes the activity; any
		// other value fetches state for the error dialog.
		if (params.getInt("RESULT") == 0) {
			finish();
		} else {
			requestState();
		}
	}

	/**
	 * Callback when unexpected error occur. Requests the current state to show
	 * an error dialog
	 */
	public void onUnexpectedError(final ErrorCode errorCode, final String errorMessageName, final String[] options) {
		logger.log(ReportLogger.errorLevel, getClass(),
				"Unexpected error. Error code [" + errorCode + "]: " + errorMessageName);
		requestState();
	}

	@Override
	public void onAttachedToWindow() {
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// show over the lock screen, or wake the screen up
		if (dialogAction == 0) {
			window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		} else {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (wakeLock == null) {
				wakeLock = powerManager.newWakeLock(
						PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
						"UEMClient:BB2FA_WAKE_LOCK");
				// Not reference counted, so repeated acquire calls on re-attach need only one
				// release.
				wakeLock.setReferenceCounted(false);
			}
			// Acquired without a timeout; held until onDestroy releases it.
			wakeLock.acquire();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE blocks screenshots and display on non-secure screens while the request is
		// visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		if (DialogHelper.isSpecialDevice()) {
			DialogHelper.initGoodSdk(getApplicationContext(), this);
		}

		this.selfActivity = this;
		setContentView(R.layout.bb2fa_dialog);

		cancelNotification();

		viewModel = new ViewModelProvider(this).get(Bb2faAuthViewModel.class);
		// With this activity as the lifecycle owner, results arrive only while it is at least
		// started.
		viewModel.getResult().observe(this, this);

		Bundle data = getIntent().getExtras();
		// Without extras, the activity finishes before connecting to the service or registering
		// the back callback.
		if (data == null) {
			logger.log(ReportLogger.warningLevel, getClass(), "BB2FA - No extras received - unable to display dialog");
			finish();
			return;
		}
		this.serviceHelper = EmaServiceConnector.create(getApplication());
		serviceHelper.connect(this::onServiceConnected);

		String serviceName = data.getString("svc");
		String messageText = data.getString("msg");

		String confirmButtonText = data.getString("cBT");
		// Missing or empty labels fall back to the default accept and decline strings.
		if (null == confirmButtonText || confirmButtonText.isEmpty()) {
			confirmButtonText = getString(R.string.accept);
		}

		String declineButtonText = data.getString("dBT");
		if (null == declineButtonText || declineButtonText.isEmpty()) {
			declineButtonText = getString(R.string.decline);
		}

		// Both extras must be numeric strings; a missing or non-numeric value makes parseInt throw
		// and onCreate fails.
		dialogAction = Integer.parseInt(data.getString("dA"));
		timeoutSeconds = Integer.parseInt(data.getString("to"));
		long mTimestamp = data.getLong("delay", 0);
		// "delay" holds the send time in epoch milliseconds; e.g. "to" = "60" sent 5500 ms ago
		// gives 5500 / 1000 = 5, leaving 55 seconds.
		if (mTimestamp != 0) {
			long delay = new Date().getTime() - mTimestamp;
			timeoutSeconds -= delay / 1000;
		}

		confirmButton = findViewById(R.id.bb2fa_confirm_button);
		// Hidden until onServiceConnected makes it visible.
		confirmButton.setVisibility(View.GONE);
		confirmButton.setText(confirmButtonText);
		confirmButton.setOnClickListener(view -> this.onConfirmClicked(data, view));

		declineButton = findViewById(R.id.bb2fa_decline_button);
		declineButton.setVisibility(View.GONE);
		declineButton.setText(declineButtonText);
		declineButton.setOnClickListener(view -> this.onDeclineClicked(data, view));

		TextView textView = findViewById(R.id.bb2fa_svc);
		textView.setText(serviceName);
		textView = findViewById(R.id.bb2fa_msg);
		textView.setText(messageText);
		textView = findViewById(R.id.bb2fa_timer);
		textView.setText(getString(R.string.time_left));
		textView = findViewById(R.id.bb2fa_timer3);
		textView.setText(getString(R.string.seconds));
		// After recreation the view model is already counting, so the countdown is neither reset
		// nor restarted and the timer text is updated by onChanged.
		if (!viewModel.isCountingDown()) {
			viewModel.createCountdown(timeoutSeconds);
			TextView timerValueText = findViewById(R.id.bb2fa_timer2);
			timerValueText.setText(String.valueOf(timeoutSeconds));
			viewModel.startCountdown();
		}

		// Restores the progress dialog if one was showing when the state was saved.
		if (null != savedInstanceState) {
			if (savedInstanceState.getBoolean("progressShowing", false)) {
				showProgress();
			}
		}

		// Registered last, so back presses send a reject only once setup has completed.
		getOnBackPressedDispatcher().addCallback(backPressedCallback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgress();
		cancelNotification();
		if (serviceHelper != null) {
			serviceHelper.disconnect();
		}
		// Releases the wake lock only if it is still held.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (!isChangingConfigurations()) {
			dismissProgress();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isResumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isResumed = true;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Records the flag that onCreate reads to restore the progress dialog.
		if (null != this.progressDialog && this.progressDialog.isShowing()) {
			outState.putBoolean("progressShowing", true);
		}
	}

	/**
	 * Enabled from the start, so the system back action never simply closes the activity without a
	 * response.
	 */
	private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			BB2faAuthActivity.this.onBackPressedReject();
		}
	};

}
