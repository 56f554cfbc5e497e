/*
 * Turns a JobRequest into an explicit Intent aimed at EMAService in the app's own package.
 * buildIntent first resolves the package name through the package manager. It then sets the job
 * type's action, puts the type name in an "IntentType" extra, sets the request's URI as data, and
 * copies each typed extra it can carry.
 */
package com.garrobex.ema.service;

import util.PlatformCompat;

import app.jobs.JobRequest;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Map;

import logging.ReportLogger;

public class JobIntentFactory {
    private static final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Returns an empty string when the context or package manager is null or the package lookup
     * fails, and the component then gets an empty package name.
     */
    private static String getSelfPackageName(Context context) {
        String packageName = "";

        PackageManager manager;

        if (context != null && (manager = context.getPackageManager()) != null) {
            try {
                // Android 13 and later take the flags as a PackageInfoFlags object; older versions
                // go through the compatibility helper with a plain int.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageName = manager.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0)).packageName;
                } else {
                    packageName = PlatformCompat.getPackageInfo(manager, context.getPackageName(), 0).packageName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                logger.log(ReportLogger.errorLevel, JobIntentFactory.class, "Cannot retrieve self package name", e);
            }
        }
        return packageName;
    }

    public static Intent buildIntent(JobRequest payload, Context context) {
        String selfPackageName = getSelfPackageName(context);
        String className = EMAService.class.getName();
        String jobType = payload.getJobType().toString();

        // The action comes from the job type; the component explicitly targets the service in this package
        Intent intent = new Intent(payload.getJobType().getActionName());
        intent.setComponent(new ComponentName(selfPackageName,className));
        intent.putExtra("IntentType", jobType);
        intent.setData(payload.getUri());

        if (payload.hasExtras()) {
            for (Map.Entry<String, Object> entry : payload.getExtraEntries()) {
                Object value = entry.getValue();
                // Order matters: String is checked before Serializable and Bundle before
                // Parcelable, so each value gets its most specific putExtra overload. A value
                // matching no type, such as null, is skipped without notice, while a Long falls
                // through to the Serializable branch.
                if (value instanceof String) {
                    intent.putExtra(entry.getKey(), (String) value);
                } else if (value instanceof Integer) {
                    intent.putExtra(entry.getKey(), (Integer) value);
                } else if (value instanceof Boolean) {
                    intent.putExtra(entry.getKey(), (Boolean) value);
                } else if (value instanceof Bundle) {
                    intent.putExtra(entry.getKey(), (Bundle) value);
                } else if (value instanceof Parcelable) {
                    intent.putExtra(entry.getKey(), (Parcelable) value);
                } else if (value instanceof Serializable) {
                    intent.putExtra(entry.getKey(), (Serializable) value);
                }
            }
        }

        return intent;
    }
}
