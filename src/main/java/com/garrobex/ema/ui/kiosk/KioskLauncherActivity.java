/*
 * Runs the kiosk launcher screen and pins its task with lock task mode. When kiosk mode is on, it
 * starts the first listed app. It observes kiosk state from the view model through onChanged and
 * shows the listed apps in an auto-fitting grid. While state loads it shows a progress dialog. On
 * success it stores the data and refreshes the grid, and on error it shows a dialog that finishes
 * the activity. The kiosk app is relaunched on resume, on each unlock broadcast, and when a new
 * state names a different first app while the keyguard is down.
 */
package com.garrobex.ema.ui.kiosk;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.garrobex.ema.ui.AsyncResult;
import com.garrobex.ema.ui.SplashScreenActivity;
import com.garrobex.ema.uiservicecontract.kioskdata.KioskAppDetails;
import com.garrobex.ema.uiservicecontract.kioskdata.KioskLauncherStateData;
import com.brarovia.mobilefusion.client.R;

import java.util.Collections;
import java.util.Objects;

import dialogs.DialogHelper;
import logging.ReportLogger;

public class KioskLauncherActivity extends AppCompatActivity
        implements Observer<AsyncResult<KioskLauncherStateData>>, KioskAppAdapter.OnAppClickListener {

    private KioskLauncherViewModel viewModel;
    private final ReportLogger logger = ReportLogger.getInstance();
    private KioskLauncherStateData stateData;
    private RecyclerView appGrid;
    private AlertDialog progressDialog;
    private BroadcastReceiver unlockReceiver;
    private KeyguardManager keyguardManager;
    private boolean resumed; // If the launcher is currently displayed
    private String lastKioskPackage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiosk_launcher);
        //Return to white in recent apps
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        registerUnlockReceiver();
        appGrid = findViewById(R.id.app_grid);
        // Columns are 100 dp wide, and the layout manager turns the grid width into a column
        // count. For example, at density 3 a column is 300 px, so a 1080 px grid with no padding
        // gets 1080 / 300 = 3 columns.
        appGrid.setLayoutManager(new GridAutoFitLayoutManager(this, 100));
        // The grid starts empty, and rows arrive through setApps after the first successful state.
        appGrid.setAdapter(new KioskAppAdapter(Collections.emptyList(), this));


        viewModel = new ViewModelProvider(this).get(KioskLauncherViewModel.class);
        // observeForever keeps delivering while the activity is stopped, so onDestroy must remove
        // this observer or it would outlive the activity.
        viewModel.getStateLiveData().observeForever(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This undoes the registration made in onCreate.
        unregisterReceiver(unlockReceiver);
        viewModel.getStateLiveData().removeObserver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // While the keyguard is showing, lock task is not started here; the unlock receiver starts
        // it once the user unlocks.
        if (!keyguardManager.isKeyguardLocked()) {
            startLockTaskIfAllowed();
        }
        refreshKioskApp();
    }

    private void registerUnlockReceiver() {
        IntentFilter filter = new IntentFilter();
        // ACTION_USER_PRESENT is broadcast after the user unlocks the device.
        filter.addAction(Intent.ACTION_USER_PRESENT);
        unlockReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logger.log(ReportLogger.debugLevel, getClass(), "User presented unlocked device");
                startLockTaskIfAllowed();
                refreshKioskApp();
            }
        };
        registerReceiver(unlockReceiver, filter);
    }


    private void startLockTaskIfAllowed() {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // Lock task starts only while the screen is in front and no task is pinned yet. resumed is
        // false between onPause and onResume, for example when an unlock arrives while the kiosk
        // app is shown.
        if (resumed && activityManager != null && activityManager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) {
            // MAM is not in LockTask already
            startLockTask();
        } else {
            logger.log(ReportLogger.debugLevel, getClass(), "LockTask is already locked by another activity");
        }
    }


    private void onErrorDialogDismissed(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }


    /**
     * Returns null when there is no state yet, kiosk mode is off or the list is empty. Otherwise
     * it returns the first app's package name.
     */
    private String getKioskPackage() {
        String packageName = null;
        if (stateData != null && stateData.isEnabled() && stateData.getApps().size() > 0) {
            packageName = stateData.getApps().get(0).getPackageName();
        }
        return packageName;
    }

    private void dismissProgressDialog() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void refreshKioskApp() {
        // The package is stored before launching, so updateUI can tell whether the first app has
        // changed since the last launch.
        lastKioskPackage = getKioskPackage();
        if (!TextUtils.isEmpty(lastKioskPackage)) {
            launchPackage(lastKioskPackage);
        }
    }


    private void launchPackage(String packageName) {
        if (packageName != null) {
            PackageManager manager = getApplication().getPackageManager();
            Intent i = manager.getLaunchIntentForPackage(packageName);
            // When the kiosk app is this app itself, the intent is marked with the
            // started-by-kiosk extra. Above Android 10 it is first replaced by a new-task intent
            // for the splash screen.
            if (packageName.equalsIgnoreCase(getPackageName())) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    i = new Intent(this, SplashScreenActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                i.putExtra("extra.started.by.kiosk", true);
            }
            // A package with no launch activity gives a null intent, and then nothing is started.
            if (i != null) {
                getApplication().startActivity(i);
            }
        }
    }


    private void updateUI() {
        // A relaunch happens only when the first app differs from the last one launched and the
        // device is unlocked. A state that goes from app A to app B restarts B once, while
        // repeated states naming A do nothing.
        if (!Objects.equals(lastKioskPackage, (getKioskPackage())) && !keyguardManager.isKeyguardLocked()) {
            refreshKioskApp();
        }

        final KioskAppAdapter adapter = (KioskAppAdapter) appGrid.getAdapter();
        // The grid lists every app in the state even when kiosk mode is off; only the auto-launch
        // depends on the enabled flag.
        adapter.setApps(stateData.getApps());

        dismissProgressDialog();
    }

    @Override
    public void onChanged(AsyncResult<KioskLauncherStateData> value) {
        // The view model posts IN_PROGRESS in its constructor, so the first delivery shows the
        // loading dialog.
        switch (value.getState()) {
            case IN_PROGRESS:
                showLoadingDialog();
                break;
            case SUCCESS:
                stateData = value.getData();
                updateUI();
                break;
            case ERROR:
                dismissProgressDialog();
                showErrorDialog(value.getErrorCode().getErrorMessage(getResources()));
                // Lock task ends on error, and the dialog's OK button then finishes the activity.
                stopLockTask();
                break;
            default:
                break;
        }
    }

    protected void showLoadingDialog() {
        // Nothing is shown when a dialog is already up, so repeated IN_PROGRESS results do not
        // stack dialogs.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = DialogHelper.createTitledProgressDialog(this, R.string.loading_wait_dialog_title, R.string.please_wait, true, false).show();
        }
    }

    @Override
    public void onAppClicked(@NonNull KioskAppDetails app) {
        // A tapped app is launched directly, whether or not it is the kiosk package.
        launchPackage(app.getPackageName());
    }


    private void showErrorDialog(String message) {
        DialogHelper.createDefaultDialog(this).setCancelable(false)
                .setTitle(R.string.error).setMessage(message)
                .setPositiveButton(R.string.ok, this::onErrorDialogDismissed)
                .show();
        dismissProgressDialog();
    }
}
