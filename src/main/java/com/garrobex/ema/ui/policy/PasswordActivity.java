/*
 * Makes the user choose a device password that meets the policy of the admin receiver named in
 * onCreate. Each edit runs getPasswordRuleMessage, which reads the admin's limits from
 * DevicePolicyManager plus three limits passed as intent extras. It returns the first unmet rule,
 * or an empty string, and the OK button is enabled only for an empty result. On OK the two entries
 * must match before verifyCredential is called, and the password chars are wiped after use. Two
 * static flags are shared across instances: passwordRequired keeps the screen open even when the
 * current password suffices, and resumed tells whether an instance is in the foreground.
 */
package com.garrobex.ema.ui.policy;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.garrobex.ema.ui.widget.PasswordEditText;
import com.garrobex.emalib.util.SecureCharValue;
import com.brarovia.mobilefusion.client.R;

import app.ServiceContainer;

import dialogs.DialogHelper;

import logging.ReportLogger;

public class PasswordActivity extends Activity {

	private ReportLogger logger = ReportLogger.getInstance();

	private ComponentName adminComponent;
	private DevicePolicyManager devicePolicyManager;

	/**
	 * Becomes true after a failed verifyCredential; from then on any key press closes the
	 * activity.
	 */
	public boolean canDismiss;
	private PasswordEditText passwordEditText;
	private PasswordEditText confirmEditText;
	private TextView rulesText;
	private Button okButton;
	private Button cancelButton;
	private static boolean resumed;
	/**
	 * Static, so it outlives instances; here it is cleared only by a successful password change.
	 */
	public static boolean passwordRequired;

	/**
	 * Zero, which is also what a missing extra gives, turns off the matching check in
	 * getPasswordRuleMessage.
	 */
	private int maxCharSeq = 0;
	private int maxNumSequence = 0;
	private int minComplexChar = 0;

	public static void setPasswordRequired(boolean require) {
		passwordRequired = require;
	}

	private boolean isPasswordExpired() {
		long expiredTime = devicePolicyManager.getPasswordExpiration(adminComponent);
		// DevicePolicyManager returns 0 when no expiration applies, which counts as not expired.
		if (expiredTime == 0) {
			return false;
		} else {
			long remainTime = expiredTime - System.currentTimeMillis();
			return remainTime < 0;
		}
	}

	public static boolean isActivityResumed() {
		return resumed;
	}

	private boolean isComplexQuality(int requiredQuality) {
		return requiredQuality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
	}
	
	/**
	 * Rules are checked in a fixed order and the first failure is returned, so the user sees one
	 * rule at a time, starting with minimum length. A "*" in a message is replaced by the required
	 * count.
	 */
	private String getPasswordRuleMessage() {
		String message = "";

		final SecureCharValue secureCharValue = passwordEditText.getPassword();
		final char[] passwords = secureCharValue.getChars();

		int numOfPassword = passwords.length;
		int numOfLetters = 0;
		int numOfNumbers = 0;
		int numOfUpperCases = 0;
		int numOfLowerCases = 0;
		int numOfNonLetters = 0;
		int numOfSymbols = 0;
		// A digit counts as a non-letter but not as a symbol; a char that is neither letter nor
		// digit counts as both. For "aB3!" this gives letters 2, numbers 1, upper 1, lower 1,
		// non-letters 2, symbols 1.
		for (char password : passwords) {
			if (Character.isLetter(password)) {
				numOfLetters++;
			}

			if (Character.isDigit(password)) {
				numOfNumbers++;
			}

			if (Character.isUpperCase(password)) {
				numOfUpperCases++;
			}

			if (Character.isLowerCase(password)) {
				numOfLowerCases++;
			}

			if (!Character.isLetter(password)) {
				numOfNonLetters++;

				if (!Character.isDigit(password)) {
					numOfSymbols++;
				}
			}
		}

		try {
			int requiredQuality = devicePolicyManager.getPasswordQuality(adminComponent);

			if (devicePolicyManager.getPasswordMinimumLength(adminComponent) > numOfPassword) {
				message = getString(R.string.password_rules_minimum_length);
				return message.replace("*", String.valueOf(devicePolicyManager.getPasswordMinimumLength(adminComponent)));
			}

			// The letter, digit, symbol, case and non-letter minimums apply only under complex
			// quality.
			if (isComplexQuality(requiredQuality) && devicePolicyManager.getPasswordMinimumLetters(adminComponent) > numOfLetters) {
				message = getString(R.string.password_rules_minimum_letters);
				return message.replace("*", String.valueOf(devicePolicyManager.getPasswordMinimumLetters(adminComponent)));
			}

			if (isComplexQuality(requiredQuality) && devicePolicyManager.getPasswordMinimumNumeric(adminComponent) > numOfNumbers) {
				message = getString(R.string.password_rules_minimum_digits);
				return message.replace("*", String.valueOf(devicePolicyManager.getPasswordMinimumNumeric(adminComponent)));
			}

			if (isComplexQuality(requiredQuality) && devicePolicyManager.getPasswordMinimumSymbols(adminComponent) > numOfSymbols) {
				message = getString(R.string.password_rules_minimum_symbols);
				return message.replace("*", String.valueOf(devicePolicyManager.getPasswordMinimumSymbols(adminComponent)));
			}

			if (isComplexQuality(requiredQuality) && devicePolicyManager.getPasswordMinimumUpperCase(adminComponent) > numOfUpperCases) {
				message = getString(R.string.password_rules_minimum_upper_cases);
				return message.replace("*", String.valueOf(devicePolicyManager.getPasswordMinimumUpperCase(adminComponent)));
			}

			if (isComplexQuality(requiredQuality) && devicePolicyManager.getPasswordMinimumLowerCase(adminComponent) > numOfLowerCases) {
				message = getString(R.string.password_rules_minimum_lower_cases);
				return message.replace("*", String.valueOf(devicePolicyManager.getPasswordMinimumLowerCase(adminComponent)));
			}

			if (isComplexQuality(requiredQuality) && devicePolicyManager.getPasswordMinimumNonLetter(adminComponent) > numOfNonLetters) {
				message = getString(R.string.password_rules_minimum_non_letters);
				return message.replace("*", String.valueOf(devicePolicyManager.getPasswordMinimumNonLetter(adminComponent)));
			}

			// Lower qualities only require at least one character, at least one letter, or at
			// least one letter and one digit.
			if (requiredQuality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
				if (numOfPassword < 1) {
					return getString(R.string.password_rules_minimum_one_letter);
				}
			}
			if (requiredQuality == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {
				if (numOfLetters < 1) {
					return getString(R.string.password_rules_minimum_one_letter);
				}
			}

			if (requiredQuality == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC) {
				if (numOfLetters < 1) {
					return getString(R.string.password_rules_minimum_one_letter);
				} else if (numOfNumbers < 1) {
					return getString(R.string.password_rules_minimum_one_digit);
				}
			}

			// With minComplexChar at 1 only a digit is needed; from 2 up, a symbol and at least
			// minComplexChar non-letters are needed too. For minComplexChar 3 and "ab1!", the
			// digit and symbol are there but non-letters is 2, so the message shows 3.
			if (isComplexQuality(requiredQuality) && minComplexChar > 0){
				if (numOfNumbers < 1) {
					return getString(R.string.password_rules_minimum_one_digit);
				} else if (minComplexChar > 1){
					if (numOfSymbols < 1){
						return getString(R.string.password_rules_minimum_one_symbol);
					} else if (minComplexChar > numOfNonLetters){
						return getString(R.string.password_rules_minimum_non_letters).replace("*", String.valueOf(minComplexChar));
					}
				}
			}

			// The message names maxCharSeq + 1, the shortest run that fails; with maxCharSeq 3,
			// "abcd" has a run of 4 and the message shows 4.
			if (maxCharSeq > 0 && (requiredQuality >= DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC)) {
				if (maxCharSeq < maxSequenceLength(passwords, false)) {
					return getString(R.string.password_rules_maximum_char_sequence).replace("*", String.valueOf(maxCharSeq + 1));
				}
			}

			// Digit runs are checked under numeric quality and under alphanumeric quality or
			// higher.
			if (maxNumSequence > 0
					&& ((requiredQuality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) || (requiredQuality >= DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC))) {
				if (maxNumSequence < maxSequenceLength(passwords, true)) {
					return getString(R.string.password_rules_maximum_num_sequence).replace("*", String.valueOf(maxNumSequence + 1));
				}
			}

			return message;

		} finally {
			// Wipes the copied chars on every return path, including the early returns.
			secureCharValue.wipe();
		}
	}

	/**
	 * Returns the longest run of consecutive characters, each exactly one above or below the one
	 * before, among digits when isNumericSequence is true and among letters otherwise; any other
	 * char ends a run, and null or empty input gives 0. "xabcd" gives 4 for letters, "9876" gives
	 * 4 for digits, and "a1b" gives 1 for letters.
	 */
	private int maxSequenceLength(char[] chars, boolean isNumericSequence) {
		if (chars == null || chars.length == 0) {
			return 0;
		}

		char prevChar = chars[0];

		// first char
		int sequenceStartIncreasing = (isNumericSequence && Character.isDigit(prevChar))
				|| (!isNumericSequence && Character.isLetter(prevChar)) ? 1 : 0;
		int sequenceStartDecreasing = sequenceStartIncreasing;
		// Tells whether the previous char was of the counted kind; a run can only grow from such a
		// char.
		boolean sequenceChar = sequenceStartIncreasing != 0;

		if (chars.length == 1) {
			return sequenceStartIncreasing;
		}

		int maxLengthIncreasing = 0, maxLengthDecreasing = 0;
		for (int i = 1; i < chars.length; i++) {
			char chInSeq = chars[i];
			// if is numeric or letter, start or continue sequence, else break the calculation
			if ((isNumericSequence && Character.isDigit(chInSeq)) || (!isNumericSequence && Character.isLetter(chInSeq))) {
				if (sequenceChar) {
					// A step in one direction resets the other counter to 1, since the current
					// char can start a run the other way.
					if (chInSeq - prevChar == 1) {
						sequenceStartIncreasing++;
						sequenceStartDecreasing = 1;
					} else if (prevChar - chInSeq == 1) {
						sequenceStartDecreasing++;
						sequenceStartIncreasing = 1;
					} else {
						maxLengthIncreasing = Math.max(sequenceStartIncreasing, maxLengthIncreasing);
						maxLengthDecreasing = Math.max(sequenceStartDecreasing, maxLengthDecreasing);
						sequenceStartIncreasing = 1;
						sequenceStartDecreasing = 1;
					}
				} else {
					// The first counted char after a break starts a new run of length 1.
					maxLengthIncreasing = Math.max(1, maxLengthIncreasing);
					maxLengthDecreasing = Math.max(1, maxLengthDecreasing);
					sequenceStartIncreasing = 1;
					sequenceStartDecreasing = 1;
					sequenceChar = true;
				}
			} else {
				// A char of another kind closes the run and saves its lengths; the counters are
				// reset when the next counted char arrives.
				maxLengthIncreasing = Math.max(sequenceStartIncreasing, maxLengthIncreasing);
				maxLengthDecreasing = Math.max(sequenceStartDecreasing, maxLengthDecreasing);
				sequenceChar = false;
			}

			prevChar = chInSeq;
		}

		// max sequence
		return Math.max(Math.max(sequenceStartIncreasing, maxLengthIncreasing),
				Math.max(sequenceStartDecreasing, maxLengthDecreasing));
	}

	@Override
	public void onAttachedToWindow() {
		// Asks the window to dismiss the keyguard only when a password change is required.
		if (passwordRequired) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		if (DialogHelper.isSpecialDevice()) {
			DialogHelper.initGoodSdk(getApplicationContext(), this);
		}

		// The extras are read before the early-finish check below; a missing key leaves 0.
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();
			maxCharSeq = bundle.getInt("MaxCharSeq");
			maxNumSequence = bundle.getInt("MaxNumSequence");
			minComplexChar = bundle.getInt("MinComplexChar");
		}

		setContentView(R.layout.password);
		canDismiss = false;

		devicePolicyManager = (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// The admin component is built from a fixed class name, so every DevicePolicyManager query
		// in this class targets that receiver.
		adminComponent = new ComponentName(getApplicationContext(),
				"com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");

		// if password is no more sufficient, show password change screen

		if (!passwordRequired && devicePolicyManager.isActivePasswordSufficient() && !isPasswordExpired()) {
			// Finishes with the views unset when no change is required and the current password is
			// sufficient and not expired.
			finish();
			return;
		}

		rulesText = (TextView) findViewById(R.id.password_rules);
		rulesText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.error_color));
		passwordEditText = (PasswordEditText) findViewById(R.id.password_edit_text);

		passwordEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Checks the rules again after every edit; OK stays enabled only while no rule
				// message remains.
				rulesText.setText(getPasswordRuleMessage());
				okButton.setEnabled(rulesText.getText().length() == 0);
			}
		});

		confirmEditText = (PasswordEditText) findViewById(R.id.confirm_edit_text);
		okButton = (Button) findViewById(R.id.password_ok_button);

		// Checks the empty entry once here, because the watcher runs only on later edits.
		if (getPasswordRuleMessage().length() != 0) {
			okButton.setEnabled(false);
		}

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final SecureCharValue passwordValue = passwordEditText.getPassword();
				final SecureCharValue confirmValue = confirmEditText.getPassword();
				// Entries that don't match are wiped and rejected before any verification.
				if (!passwordValue.equals(confirmValue)) {
					passwordValue.wipe();
					confirmValue.wipe();
					Toast.makeText(PasswordActivity.this, getString(R.string.confirm_password_error), Toast.LENGTH_SHORT).show();
					return;
				}

				boolean passwordSet;
				try {
					// Any exception means the password was refused; its message replaces the rule
					// text, and the cancel button appears so the user can leave.
					ServiceContainer.getInstance().getPlatformManager().getRestrictionManager().verifyCredential(passwordValue, null);
					passwordSet = true;
				} catch (Exception e) {
					canDismiss = true;
					cancelButton.setVisibility(View.VISIBLE);
					logger.logException(e);
					rulesText.setText(e.getMessage());
					passwordSet = false;
				} finally {
					// Both entries are wiped whether verification succeeded or threw.
					passwordValue.wipe();
					confirmValue.wipe();
				}

				if (passwordSet) {
					logger.log(ReportLogger.infoLevel, PasswordActivity.class, "Password was set by user");
					// Clearing the static flag lets later instances finish at once while the
					// password suffices.
					passwordRequired = false;
					finish();
					return;
				}

				// An empty rule text means the password was refused without a reason, so the
				// toast adds the password history length.
				if (rulesText.getText().toString().length() == 0) {
					logger.log(ReportLogger.infoLevel, PasswordActivity.class, "Password was not set by user");
					String message = getString(R.string.need_to_enter_correct_password) + " (" + getString(R.string.password_history_count_description)
							+ " = " + devicePolicyManager.getPasswordHistoryLength(adminComponent) + ")";
					Toast.makeText(PasswordActivity.this, message, Toast.LENGTH_SHORT).show();
				} else {
					// The rule text already holds the reason for the refusal, so the toast stays
					// short.
					logger.log(ReportLogger.infoLevel, PasswordActivity.class, "Password was not set by user");
					Toast.makeText(PasswordActivity.this, getString(R.string.need_to_enter_correct_password), Toast.LENGTH_SHORT).show();
				}
			}
		});

		cancelButton = (Button) findViewById(R.id.password_cancel_button);
		cancelButton.setVisibility(View.GONE);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PasswordActivity.this.finish();
			}
		});
	}

	@Override
	public void onDestroy() {
		// The fields are unset when onCreate finished early
		if (passwordEditText != null) {
			passwordEditText.clearPassword();
		}
		if (confirmEditText != null) {
			confirmEditText.clearPassword();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If password is no more sufficient, let user know. otherwise let
		// them go.
		if (canDismiss) {
			this.finish();
			return true;
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back closes the screen only once the active password is sufficient and not expired.
			if (!devicePolicyManager.isActivePasswordSufficient() || isPasswordExpired()) {
				Toast.makeText(PasswordActivity.this, getString(R.string.need_to_enter_correct_password), Toast.LENGTH_SHORT).show();
				// The code needs to avoid going back if the password is not sufficient
				return true;
			}
			this.finish();
			return true;
		}
		// Intercept all other keys.
		return true;
	}

	@Override
	protected void onPause() {
		// The static flag tracks whether an instance is in the foreground, for isActivityResumed callers.
		setResumed(false);
		super.onPause();
	}

	@Override
	protected void onResume() {
		setResumed(true);
		super.onResume();
		// The reminder toast appears on every resume, not only the first.
		Toast.makeText(PasswordActivity.this, getString(R.string.need_to_enter_correct_password), Toast.LENGTH_SHORT).show();
	}

	private static void setResumed(boolean resumed) {
		PasswordActivity.resumed = resumed;
	}
}
