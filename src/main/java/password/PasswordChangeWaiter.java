package password;

import android.content.Context;
import android.content.Intent;

import com.garrobex.ema.ui.policy.PasswordChangeActivity;
import com.garrobex.emalib.util.WipeMessageType;

import app.config.ActivityLauncher;

/**
 * Responsible for prompting the user to change the password, and blocking
 * until the prompt has been dismissed and the result is known.
 */
public final class PasswordChangeWaiter {

    /**
     * Set by setPasswordChangeResult and read by requestPasswordChange once awaitResult returns.
     */
    private static boolean result;

    /**
     * Set once setPasswordChangeResult has delivered a result for the current request.
     */
    private static boolean resultReady;

    private PasswordChangeWaiter() {
    }

    public static void setPasswordChangeResult(boolean result) {
        synchronized (PasswordChangeWaiter.class) {
            PasswordChangeWaiter.result = result;
            resultReady = true;
            // notify wakes just one waiting thread; a result delivered while nobody waits is
            // stored but wakes nobody.
            PasswordChangeWaiter.class.notify();
        }
    }

    private static void awaitResult() {
        synchronized (PasswordChangeWaiter.class) {
            try {
                while (!resultReady) {
                    PasswordChangeWaiter.class.wait();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the caller then returns whatever result holds.
                Thread.currentThread().interrupt();
            }
        }
    }

    public static boolean requestPasswordChange(Context context, boolean isParentProfilePassword,
                                                WipeMessageType requiredPasswordMessage, ActivityLauncher activityLauncher) {
        // Default to false in case we fail to start the prompt.
        synchronized (PasswordChangeWaiter.class) {
            result = false;
            resultReady = false;
        }

        Intent intent = new Intent(context, PasswordChangeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("isParentProfilePassword", isParentProfilePassword);
        intent.putExtra("passwordMessageType", requiredPasswordMessage.getValue());

        // Blocks the calling thread until setPasswordChangeResult is called, so this must not run
        // on the thread that delivers that result.
        activityLauncher.startOrDeferActivity(intent, false);
        awaitResult();

        return result;
    }

}
