/*
 * Requests the runtime permissions named in the launching intent and reports which of them were
 * granted and which were denied to a bound service once the activity finishes for good. onCreate
 * connects to the service in the background and requests the permissions with code 0, and
 * onRequestPermissionsResult sorts the answers into two lists and then finishes. onDestroy sends
 * both lists through the service interface that the connection callback stored, then disconnects.
 * If the extras hold no string array, nothing is requested, the activity finishes at once and
 * onDestroy reports two empty lists.
 */
package com.garrobex.ema.ui.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.garrobex.ema.service.IEMAService;
import com.garrobex.ema.service.EmaServiceConnector;
import com.brarovia.mobilefusion.client.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import logging.ReportLogger;

public class PermissionProcessActivity extends Activity {
    private final ReportLogger logger = ReportLogger.getInstance();
    private EmaServiceConnector serviceHandle;
    /**
     * Set by the connection callback and null until the connection delivers the service; onDestroy
     * depends on it being set by then.
     */
    private IEMAService permissionUpdater;
    /**
     * Filled only in onRequestPermissionsResult and sent unchanged to the service in onDestroy.
     */
    List<String> granted = new ArrayList<>();
    List<String> denied = new ArrayList<>();

    private void setPermissionUpdater( IEMAService service)
    {
        permissionUpdater = service;
    }

    /**
     * Returns the negation of shouldShowRequestPermissionRationale; a true result is what makes
     * onRequestPermissionsResult record a refused permission as denied.
     */
    private boolean tryProvidePermission( String permission){
        if( ActivityCompat.shouldShowRequestPermissionRationale( this, permission)){
            return false;
        }

        return true;
    }

    @Override
    protected void onCreate( Bundle savedInstaceState) {
        super.onCreate( savedInstaceState);
        // FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView( R.layout.activity_sync_permission_process);

        serviceHandle = EmaServiceConnector.create(getApplication());
        final PermissionProcessActivity self = this;
        // The connection completes asynchronously, so the permission request below can start
        // before permissionUpdater is set.
        serviceHandle.connect( (c) -> self.setPermissionUpdater(c));

        // get permission set
        boolean actionDone = false;
        Bundle incomming = getIntent().getExtras();
        // The extras must hold a Bundle under "Permission", and that Bundle must hold a String
        // array under the same key.
        if (incomming != null && incomming.containsKey("Permission")) {
            Bundle arguments = incomming.getBundle("Permission");
            if (arguments != null) {
                String[] array = arguments.getStringArray("Permission");
                if (array != null) {
                    String message = Arrays.toString(array);
                    logger.log(ReportLogger.infoLevel, this.getClass(), "Request permissions: " + message);
                    // Request code 0 is the only code onRequestPermissionsResult sorts into the
                    // lists.
                    requestPermissions( array, 0);
                    actionDone = true;
                }
            }
        }

        // Finishing here still runs onDestroy, which then reports empty lists.
        if( !actionDone){
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A configuration change recreates the activity, so reporting happens only on a real
        // finish.
        if (!isChangingConfigurations())
        {
            // update permissions
            try {
                // If the service has not connected yet, permissionUpdater is null and the
                // resulting NullPointerException is caught and logged, so the lists are not
                // delivered.
                permissionUpdater.replaceLists( granted, denied);
            } catch (RemoteException | NullPointerException e) {
                logger.logWithException( ReportLogger.warningLevel, this.getClass(), "Fails to update permission granted state", e);
            }
        }
        // Runs on every destroy, including during a configuration change.
        serviceHandle.disconnect();

    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        if( requestCode == 0){
            // permissions and grantResults are parallel arrays; an interrupted request gives empty
            // arrays and adds nothing.
            for(int permissionIndex = 0; permissionIndex < permissions.length; ++permissionIndex){
                // a refused permission is recorded as denied only when no rationale should be shown for it
                if( grantResults[ permissionIndex] == PackageManager.PERMISSION_GRANTED){
                    granted.add( permissions[ permissionIndex]);
                }else if( tryProvidePermission( permissions[ permissionIndex])) {
                    denied.add( permissions[ permissionIndex]);
                }
            }
        }
        // Finishes for any request code, so one answer always ends the activity.
        finish();
    }

}
