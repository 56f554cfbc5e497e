package com.garrobex.ema.ui.pfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.garrobex.ema.ui.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The container side of PFW provisioning: its task hides the client's own entry points, then adds the Google
 * managed account; once the account is added the GSF ID is read, and without Google services the screen
 * returns that failure.
 * Hiding the client in the Knox container disables its splash screen the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class PfwProvisioningContainerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The screen asked to add alice@example.test, once its background work has run. */
    private PfwProvisioningContainerActivity open() {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Intent intent = new Intent(app, PfwProvisioningContainerActivity.class).putExtra("googleAccountData", "alice@example.test");
        PfwProvisioningContainerActivity activity =
                Robolectric.buildActivity(PfwProvisioningContainerActivity.class, intent).setup().get();
        background.runAll();
        return activity;
    }

    @Test
    public void addedAccountWithoutGoogleServicesFailsOnTheGsfIdAfterTheClientIsHidden() {
        shadowOf(AccountManager.get(app)).addAuthenticator("com.google");
        PfwProvisioningContainerActivity activity = open();
        assertFalse(activity.isFinishing());
        // the Google authenticator adds the account
        shadowOf(AccountManager.get(app)).addAccount(new Account("alice@example.test", "com.google"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, SplashScreenActivity.class)));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("Unable to retrieve KNOX GSF ID", shadowOf(activity).getResultIntent().getStringExtra("errorMessageKey"));
    }

    /** Without a Google authenticator the account cannot be added: the screen returns the authenticator's error. */
    @Test
    public void withoutAGoogleAuthenticatorTheScreenReturnsTheFailure() {
        PfwProvisioningContainerActivity activity = open();
        // the add flow ends, but no authenticator of the Google type is there
        shadowOf(AccountManager.get(app)).addAccount(new Account("alice@example.test", "com.google"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("errorMessageKey").contains("com.google"));
    }

    /** Rotated while the account is being added: the screen recreated after it gets the result and closes. */
    @Test
    public void aResultArrivingAfterARotationClosesTheRecreatedScreen() {
        shadowOf(AccountManager.get(app)).addAuthenticator("com.google");
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Intent intent = new Intent(app, PfwProvisioningContainerActivity.class).putExtra("googleAccountData", "alice@example.test");
        ActivityController<PfwProvisioningContainerActivity> controller =
                Robolectric.buildActivity(PfwProvisioningContainerActivity.class, intent).setup();
        background.runAll();
        controller.recreate();
        shadowOf(AccountManager.get(app)).addAccount(new Account("alice@example.test", "com.google"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(controller.get().isFinishing());
        assertEquals("Unable to retrieve KNOX GSF ID", shadowOf(controller.get()).getResultIntent().getStringExtra("errorMessageKey"));
    }

    @Test
    public void hidingTheClientInTheContainerDisablesItsSplashScreenAndCloses() {
        HideUemClientInKnoxContainerActivity activity =
                Robolectric.buildActivity(HideUemClientInKnoxContainerActivity.class).setup().get();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, SplashScreenActivity.class)));
        assertTrue(activity.isFinishing());
    }
}
