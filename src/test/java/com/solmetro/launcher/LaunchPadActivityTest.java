package com.solmetro.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.solmetro.launcher.controller.LauncherController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.ui.HomeActivity;
import com.garrobex.ema.ui.enrollment.EnrollmentEmailActivity;

import app.gd.ActivationApi;
import app.gd.ActivationManager;
import x3.SectionedItem;

/**
 * Once the client's GD activation has ended authorized, the launch pad opens with the sections of the apps the
 * GD runtime knows: only the client itself (no other GD app offers the launch service, and the app store
 * entitlement is refused).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchPadActivityTest {

    @Test
    public void opensWithItsSectionsOnceAuthorized() {
        Bundle credentials = new Bundle();
        credentials.putString("userId", "user@example.com");
        credentials.putString("accessCode", "AC0DE");
        new ActivationManager(RuntimeEnvironment.getApplication()).activate(credentials, new ActivationApi.ActivationCallback() {
            @Override public void onForegroundRequired() { }
            @Override public void onActivationInProgress() { }
            @Override public void onNotActivated() { }
            @Override public void onSuccess() { }
        });
        shadowOf(Looper.getMainLooper()).idle();

        LaunchPadActivity pad = Robolectric.buildActivity(LaunchPadActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(pad.isFinishing());
        List<String> sections = new ArrayList<>();
        for (SectionedItem item : LauncherController.peekInstance().getSectionProvider().getItems()) {
            sections.add(item.getItem().getLabel() + " " + item.getItem().getPackageName());
        }
        assertEquals(List.of("MobileFusion " + pad.getPackageName()), sections);
    }

    /**
     * As a user reaches the launch pad: the launcher button that the launcher library shows on the home screen opens
     * it; the enrolment screens that the Application names to the launcher show no button.
     */
    @Test
    public void theHomeScreensLauncherButtonOpensTheLaunchPad() {
        Activity enrolment = Robolectric.buildActivity(EnrollmentEmailActivity.class).setup().get();
        assertEquals(null, enrolment.findViewById(R.id.button_image));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.button_image).performClick();

        assertEquals(LaunchPadActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
