package com.garrobex.ema.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.garrobex.ema.ui.enrollment.EnrollmentEmailActivity;
import com.garrobex.ema.uiservicecontract.SplashScreenStateData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import state.ActivationState;

/** The launcher screen routes on the splash state that the service delivers. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private static SplashScreenStateData state(ActivationState status, String message, boolean obsolete) {
        return new SplashScreenStateData(status, message, false, 0, false, false, false, false, false,
                false, false, false, false, false, null, null, obsolete, null, null, null, null);
    }

    /** Delivers the state as the service would, with preactivation already applied, and returns the next screen. */
    private static String routeFor(SplashScreenStateData data) {
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        SplashScreenViewModel viewModel = new ViewModelProvider(activity).get(SplashScreenViewModel.class);
        viewModel.setReady(true);
        ((MutableLiveData<AsyncResult<SplashScreenStateData>>) viewModel.getStateLiveData()).setValue(new AsyncResult<>(data));
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void notActivatedDeviceOpensEmailEnrollment() {
        assertEquals(EnrollmentEmailActivity.class.getName(), routeFor(state(ActivationState.NOT_ACTIVATED, null, false)));
    }

    @Test
    public void activatedDeviceOpensHome() {
        assertEquals(HomeActivity.class.getName(), routeFor(state(ActivationState.ACTIVATED, null, false)));
    }

    @Test
    public void obsoleteClientIsSentToUpgradeBeforeEnrollment() {
        assertEquals(ObsoleteUpgradeActivity.class.getName(), routeFor(state(ActivationState.NOT_ACTIVATED, null, true)));
    }

    @Test
    public void failedStateKeepsTheSplashScreen() {
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        SplashScreenViewModel viewModel = new ViewModelProvider(activity).get(SplashScreenViewModel.class);
        ((MutableLiveData<AsyncResult<SplashScreenStateData>>) viewModel.getStateLiveData())
                .setValue(new AsyncResult<>(com.garrobex.emalib.util.ErrorCode.ERROR_UNEXPECTED_INTERNAL, "no service"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
