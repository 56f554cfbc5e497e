/*
 * Shows the logo layout with screen capture blocked, disables this package's SplashScreenActivity
 * component so it can no longer be launched, and finishes at once; back presses are ignored.
 */
package com.garrobex.ema.ui.pfw;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.ema.ui.SplashScreenActivity;
import com.brarovia.mobilefusion.client.R;

import logging.ReportLogger;

public class HideUemClientInKnoxContainerActivity extends AppCompatActivity {
	private ReportLogger	logger = ReportLogger.getInstance();

	private void disableSplashScreen() {
		PackageManager packageManager = getPackageManager();
		ComponentName componentName = new ComponentName(this, SplashScreenActivity.class);
		// DONT_KILL_APP keeps the running process alive while the component state changes.
		packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		logger.log(ReportLogger.infoLevel, getClass(), "Component SplashScreenActivity successfully disabled");
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bb_logo_layout);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

		disableSplashScreen();
		// Finishing at the end of onCreate means the activity never stays on screen.
		finish();
	}


	@Override
	public void onBackPressed() {
		// Back presses are ignored
	}
}
