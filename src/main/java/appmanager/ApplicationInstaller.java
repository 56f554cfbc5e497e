/*
 * Starts install and uninstall requests by launching a manager activity with the entry's details
 * as intent extras. It then blocks the calling thread until signalResponse is called or five
 * minutes pass. One static flag, guarded by the class monitor, links the waiting thread and the
 * responder, so concurrent requests share that flag.
 */
package appmanager;

import android.content.Intent;

import app.device2.Utils;

import com.garrobex.ema.service.platform.common.applications.AppManagerActivity;
import com.garrobex.ema.service.platform.knox.applications.AppKnoxManagerActivity;

import app.config.ActivityLauncher;

import logging.ReportLogger;

public final class ApplicationInstaller {
    private static final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Set by signalResponse and cleared by waitForResponse once it stops waiting; a signal that
     * arrives before the wait begins is kept and makes the next wait return at once.
     */
    private static boolean responseReceived = false;

    private ApplicationInstaller() {
    }

    public static void signalResponse() {
        synchronized (ApplicationInstaller.class) {
            responseReceived = true;
            ApplicationInstaller.class.notify();
        }
    }

    public static void uninstall(ActivityLauncher launcher, ApplicationEntry application, boolean isKnox) {
        Intent intent = launcher.createIntent(isKnox ? AppKnoxManagerActivity.class : AppManagerActivity.class);
        intent.putExtra("ApplicationID", application.getApplicationId());
        intent.putExtra("ApplicationName", application.getApplicationName());
        intent.putExtra("Action", "uninstall_action");
        if (launcher.startOrDeferActivity(intent, false)) {
            waitForResponse();
        }
    }

    private static void waitForResponse() {
        synchronized (ApplicationInstaller.class) {
            // The deadline is 300000 ms, or five minutes; recomputing the remaining time on each
            // pass keeps early wakeups from stretching the total wait.
            long deadline = System.currentTimeMillis() + 300000L;
            try {
                while (!responseReceived) {
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0) {
                        break;
                    }
                    ApplicationInstaller.class.wait(remaining);
                }
            } catch (InterruptedException e) {
                logger.logException(e);
            }
            // Cleared whether the wait ended by signal, timeout or interruption, so the next
            // request waits afresh.
            responseReceived = false;
        }
    }

    public static void install(ActivityLauncher launcher, ApplicationEntry applicationEntry) throws ApplicationException {
        // Market applications skip the zip check; hosted ones need a valid zip archive at their
        // file path, or nothing is launched.
        if (!applicationEntry.isMarketApplication() && !Utils.isValidZip(applicationEntry.getFilePath())) {
            throw new ApplicationException("Invalid installation file for hosted application " + applicationEntry.getApplicationName(), new String[0]);
        }

        Intent intent = launcher.createIntent(AppManagerActivity.class);
        intent.putExtra("ApplicationName", applicationEntry.getApplicationName());
        intent.putExtra("IsMarketApplication", applicationEntry.isMarketApplication());
        intent.putExtra("ApplicationInteractiveStatus", applicationEntry.isInteractiveStatus());
        intent.putExtra("Action", "install_action");
        intent.putExtra("ApplicationID", applicationEntry.getApplicationId());
        intent.putExtra("FilePath", applicationEntry.getFilePath());
        if (launcher.startOrDeferActivity(intent, false)) {
            waitForResponse();
        }
    }
}
