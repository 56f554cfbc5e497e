package com.garrobex.ema.ui.policy;

import static start.HostLooper.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.ContainerReset;
import app.ServiceContainer;
import state.ActivationState;

/**
 * The password change screen that activation opens: it sends the user to the system's new
 * password screen until the bound EMAService's check job (checkPasswordSufficiency) finds the device's
 * password sufficient.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    /**
     * Opens the screen on a device activated fully managed (whose policy controller asks for the password it
     * requires through this screen), where the system finds the active password sufficient or not.
     */
    private PasswordChangeActivity open(Intent intent, boolean sufficient) {
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfileOrCreate(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("AFW_FULL_CONTROL");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        directBoot.setPlatformActivated(true);
        db.saveProfile(directBoot);
        ServiceContainer.reinitialize();
        setSufficient(sufficient);
        PasswordChangeActivity activity = Robolectric.buildActivity(PasswordChangeActivity.class, intent).setup().get();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        return activity;
    }

    /** What the device's password is worth to the system, which EMAService's check job asks. */
    private void setSufficient(boolean sufficient) {
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActivePasswordSufficient(sufficient);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent setPassword(PasswordChangeActivity activity) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void asksForADevicePasswordUntilItIsSufficient() {
        PasswordChangeActivity activity = open(null, false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.password_dialog_info_device),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        Intent system = setPassword(activity);
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, system.getAction());
        shadowOf(activity).receiveResult(system, Activity.RESULT_OK, null);
        // the service's check finds the password still insufficient: the dialog is shown again
        idleUntil(() -> ShadowDialog.getLatestDialog() != dialog);
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());

        system = setPassword(activity);
        setSufficient(true);
        shadowOf(activity).receiveResult(system, Activity.RESULT_OK, null);
        idleUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void parentProfilePasswordUsesTheParentAction() {
        Intent intent = new Intent(app, PasswordChangeActivity.class).putExtra("isParentProfilePassword", true);
        PasswordChangeActivity activity = open(intent, true);
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD, setPassword(activity).getAction());
    }

    @Test
    public void cancelCloses() {
        PasswordChangeActivity activity = open(null, false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
