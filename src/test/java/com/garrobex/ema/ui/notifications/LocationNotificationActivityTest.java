package com.garrobex.ema.ui.notifications;

import static start.HostLooper.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.GeoLocationProfile;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ContainerReset;
import app.ServiceContainer;
import state.ActivationState;

/** The location profile notification asks the user to allow or decline location sharing. */
@RunWith(RobolectricTestRunner.class)
public class LocationNotificationActivityTest {

    @After
    public void tearDown() throws Exception {
        ContainerReset.reset();
    }

    @Test
    public void asksForAcceptanceWithAllowAndDecline() {
        LocationNotificationActivity activity = Robolectric.buildActivity(LocationNotificationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ACCEPTANCE_DIALOG_TAG");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertEquals(activity.getString(R.string.location_acceptance_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.allow), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.decline), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(fragment.isCancelable());
    }

    /**
     * Allow in a work profile (USER_PRIVACY) without location permissions: the user is told why, precise and then
     * background location are asked for, and once granted the acceptance goes to the service and the screen closes.
     */
    @Test
    public void allowAsksForPreciseThenBackgroundLocationThenSendsTheAcceptance() {
        // An activated work profile (USER_PRIVACY) with a location profile that is not answered yet.
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBoot = db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        directBoot.setManagementType("USER_PRIVACY");
        directBoot.setActivationStatus(ActivationState.ACTIVATED);
        db.saveProfile(directBoot);
        db.saveProfile(db.loadProfile(DbEnum.GEOLOCATION_PROFILE));
        LocationNotificationActivity activity = Robolectric.buildActivity(LocationNotificationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        dialog(activity, "ACCEPTANCE_DIALOG_TAG").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activation type comes from the bound EMAService's job.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("MANUAL_DIALOG_TAG") != null);
        AlertDialog manual = dialog(activity, "MANUAL_DIALOG_TAG");
        assertEquals(activity.getString(R.string.getting_location_from_user_precise),
                ((TextView) manual.findViewById(android.R.id.message)).getText().toString());
        manual.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, grantAsked(activity).get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GeoLocationProfile.AcceptState.UNKNOWN, acceptance());
        assertEquals(List.of(Manifest.permission.ACCESS_BACKGROUND_LOCATION), grantAsked(activity));
        idleUntil(activity::isFinishing);

        assertEquals(GeoLocationProfile.AcceptState.ACCEPTED, acceptance());
        assertTrue(activity.isFinishing());
    }

    /** The user's answer as EMAService's job stored it in the location profile. */
    private static GeoLocationProfile.AcceptState acceptance() {
        return ((GeoLocationProfile) ServiceContainer.getInstance().getDb().getProfile(DbEnum.GEOLOCATION_PROFILE)).isUserAccept();
    }

    /** Grants the permissions the screen last asked for and answers as the platform's permission screen does; returns them. */
    private static List<String> grantAsked(LocationNotificationActivity activity) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] granted = new int[names.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        shadowOf((Application) activity.getApplication()).grantPermissions(names);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted));
        return List.of(names);
    }

    private static AlertDialog dialog(LocationNotificationActivity activity, String tag) {
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }
}
