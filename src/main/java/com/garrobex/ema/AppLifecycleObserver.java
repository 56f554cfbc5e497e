/*
 * Keeps the activity launcher's foreground flag in step with the whole process: onStart sets it
 * true and onStop sets it false, each time fetching the launcher through the ServiceContainer
 * singleton and logging under the application class's tag.
 */
package com.garrobex.ema;

import app.ServiceContainer;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.DefaultLifecycleObserver;

import logging.ReportLogger;

public class AppLifecycleObserver implements DefaultLifecycleObserver
{
    private final ReportLogger logger = ReportLogger.getInstance();

    public AppLifecycleObserver() {}

    /**
     * Synchronized on this observer, so a start and a stop delivered to the same instance never
     * update the flag at once.
     */
    @Override
    public synchronized void onStart(@NonNull LifecycleOwner owner)
    {
        logger.log(ReportLogger.debugLevel, MobileFusionClientApplication.class,"Lifecycle change - onStart");
        ServiceContainer.getInstance().getPlatformManager().getActivityLauncher().setForeground(true);
    }

    @Override
    public synchronized void onStop(@NonNull LifecycleOwner owner)
    {
        logger.log(ReportLogger.debugLevel, MobileFusionClientApplication.class,"Lifecycle change - onStop");
        ServiceContainer.getInstance().getPlatformManager().getActivityLauncher().setForeground(false);
    }
}
