/*
 * Calls the Play services work-account client synchronously with retries. Each operation makes up
 * to five attempts, waits on the task with a timeout and pauses one second between failures.
 * awaitTask logs and swallows errors, so each caller checks task.isSuccessful afterwards.
 * Tasks.await must not be called on the main thread, so these methods belong on a background
 * thread.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.auth.account.WorkAccount;
import com.google.android.gms.auth.account.WorkAccountClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class WorkAccountApiHelper {
    /**
     * One second, or 1000 ms, between attempts.
     */
    private static final long RETRY_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(1);

    private final WorkAccountClient workAccountClient;
    private AccountManager accountManager;

    WorkAccountApiHelper(Context context) {
        workAccountClient = WorkAccount.getClient(context);
        accountManager = AccountManager.get(context);
    }

    /**
     * Returns the first account of the work type that AccountManager reports, or null if there is
     * none.
     */
    private Account findWorkAccount() {
        Account[] accounts = accountManager.getAccountsByType("com.google.work");
        if (accounts == null || accounts.length == 0) {
            return null;
        } else {
            return accounts[0];
        }
    }

    /**
     * After a timeout the task may still be running, and isSuccessful then returns false, so the
     * caller retries. Re-setting the interrupt flag keeps the interruption visible to the caller.
     */
    private void awaitTask(Task<?> task, int timeoutInSeconds) {
        try {
            Tasks.await(task, timeoutInSeconds, TimeUnit.SECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            Log.e("dpcsupport", "Attempt failed with ", e);
        }
    }

    /**
     * Worst case: 5 × (5 s wait + 1 s pause) = about 30 s before returning false.
     */
    boolean removeWorkAccount(Account account) {
        int tries = 5;
        for (int i = 0; i < tries; i++) {
            Log.i("dpcsupport",
                    String.format("Removing work account %s, attempt %d", account.name, i));
            Task<Void> task = workAccountClient.removeWorkAccount(account);
            awaitTask(task, 5);

            if (task.isSuccessful()) {
                return true;
            }
            SystemClock.sleep(RETRY_DELAY_MILLIS);
        }

        return false;
    }

    /**
     * Returns quietly after five failed attempts. The authenticator enabler then confirms success
     * by polling on its own.
     */
    void enableAuthenticator() {
        int tries = 5;
        for (int i = 0; i < tries; i++) {
            Log.i("dpcsupport",
                    String.format("Enabling work authenticator, attempt %d", i));
            Task<Void> task = workAccountClient.setWorkAuthenticatorEnabled(true);
            awaitTask(task, 5);
            if (task.isSuccessful()) {
                return;
            }
            SystemClock.sleep(RETRY_DELAY_MILLIS);
        }
    }

    /**
     * Adds a managed Google Play work account to the managed profile.
     * Call this only if there is no work account in the managed profile yet.
     */
    Account addWorkAccount(String restrictionsSignature) {
        if (findWorkAccount() != null) {
            throw new IllegalStateException(
                    "Trying to add another Managed Google Play Account");
        }

        int tries = 5;
        for (int i = 0; i < tries; i++) {
            Log.i("dpcsupport", String.format("Adding work account, attempt %d", i));
            Task<Account> task = workAccountClient.addWorkAccount(restrictionsSignature);
            // Adding gets a 20 s wait per attempt, so five failed attempts take about 5 × 21 s =
            // 105 s.
            awaitTask(task, 20);
            if (task.isSuccessful()) {
                return task.getResult();
            } else {
                // Poll the account manager in case the account was created anyway; otherwise
                // try again.
                Account account = findWorkAccount();
                if (account != null) {
                    Log.i("dpcsupport", "Work account is found: " + account);
                    return account;
                } else {
                    Exception e = task.getException();
                    // Only the last attempt rethrows, and only if the task failed with an
                    // exception. A task that timed out has no exception, so the loop ends and the
                    // method returns null.
                    if (i == tries - 1 && e != null) {
                        // Throw the last exception if there is one
                        throw sneakyThrow(e);
                    }
                }
            }

            SystemClock.sleep(RETRY_DELAY_MILLIS);
        }
        // Reached when every attempt failed or timed out without an account appearing and without
        // an exception to rethrow.
        return null;
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased and unchecked, and T is inferred as RuntimeException where it is
        // called, so a checked exception leaves unchanged without a throws clause. The
        // RuntimeException return type lets the caller write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
