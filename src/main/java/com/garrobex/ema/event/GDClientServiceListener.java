/*
 * Receives inter-app service messages from the GD SDK and turns two of them into screen launches.
 * A launch-service message with location bbappStore starts an app store data job through
 * JobDispatcher. On success, launchTarget picks Google Play, SSAMActivity or ApplicationsActivity
 * from the returned Bundle. An open-catalog message carrying a url opens DeepLinkActivity with
 * that URI, and the other callbacks only log. One shared instance is kept, built with the first
 * context it is given.
 */
package com.garrobex.ema.event;

import dispatch.JobDispatcher;
import logging.ReportLogger;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.ui.DeepLinkActivity;
import com.garrobex.ema.ui.applications.ApplicationsActivity;
import com.garrobex.ema.ui.applications.SSAMActivity;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.ManagementModes;
import com.solmetro.gd.icc.GDServiceListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GDClientServiceListener implements GDServiceListener {

    static GDClientServiceListener instance;
    protected final Context context;

    protected ReportLogger logger = ReportLogger.getInstance();

    protected GDClientServiceListener(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that two threads cannot both create an instance; only the first caller's
     * context is stored, and later context arguments are ignored.
     */
    public static synchronized GDClientServiceListener getInstance(Context context) {
        ReportLogger.getInstance().log(ReportLogger.debugLevel, GDClientServiceListener.class, "Get instance");

        if (instance == null) {
            ReportLogger.getInstance().log(ReportLogger.debugLevel, GDClientServiceListener.class, "Creating new instance");
            instance = new GDClientServiceListener(context);
        }

        return instance;
    }

    @Override
    public void onMessageSent(String s, String s1, String[] strings) {
        logger.log(ReportLogger.debugLevel, GDClientServiceListener.class,"onMessageSent()");
    }

    @Override
    public void onReceivingAttachmentFile(String s, String s1, long l, String s2) {
        logger.log(ReportLogger.debugLevel, GDClientServiceListener.class,"onReceivingAttachmentFile()");
    }

    @Override
    public void onReceivingAttachments(String s, int i, String s1) {
        logger.log(ReportLogger.debugLevel, GDClientServiceListener.class,"onReceivingAttachments()");
    }

    // Called when client application has received a message or error.
    @Override
    public void onReceiveMessage(String srcGdId, String service, String version, String destination, Object properties, String[] attachments, String requestId) {
        logger.log(ReportLogger.debugLevel, GDClientServiceListener.class,"onReceiveMessage()");

        if ("com.solmetro.gdservice.launch".equalsIgnoreCase(service) && "1.0.0.0".equalsIgnoreCase(version)) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> propMap = (HashMap<String, String>) properties;

            if (propMap != null) {
                // The location is lower-cased with a fixed English locale, so the result does not
                // depend on the device locale. A missing location gives a null action, which goes
                // to the unhandled branch.
                String action = propMap.get("location") != null ? propMap.get("location").toLowerCase(Locale.ENGLISH) : null;

                if ("bbappStore".equalsIgnoreCase(action)) {
                    logger.log(ReportLogger.debugLevel, GDClientServiceListener.class, "Start a job to retrieve data for 'bbappStore'");

                    // The result arrives asynchronously through the ActionResultReceiver. A
                    // success with a null Bundle launches nothing, and an error is only logged.
                    JobDispatcher.getInstance().requestAppStoreData(context, new ActionResultReceiver() {
                        @Override
                        protected void onSuccess(Bundle resultData) {
                            if (resultData != null) {
                                launchTarget(resultData);
                            }
                        }

                        @Override
                        protected void onError(ErrorCode errorCode, String errorMessage, String[] invalidActionTokens) {
                            logger.log(ReportLogger.errorLevel, getClass(), "Failed to handle 'bbAppstore' action");
                        }
                    });

                } else {
                    logger.log(ReportLogger.infoLevel, GDClientServiceListener.class, "Unhandled launch action received: " + action);
                }
            }
        }

        // This check is made separately from the launch-service block above, and the payload must
        // be a Map with a non-null url entry.
        if ("com.garrobex.gdservice.open-catalog".equalsIgnoreCase(service) && "1.0.0.0".equalsIgnoreCase(version)) {
            // Expect Map payload
            if (properties instanceof Map && ((Map) properties).get("url") != null) {
                // A non-String "url" value throws
                // ClassCastException.
                String uri = (String) (((Map) properties).get("url"));

                logger.log(ReportLogger.debugLevel, GDClientServiceListener.class, "Link uri: " + uri);

                // FLAG_ACTIVITY_NEW_TASK lets the activity start from the stored Context, which
                // need not be an Activity.
                Intent deepLinkActivityIntent = new Intent(context, DeepLinkActivity.class);
                deepLinkActivityIntent.setData(Uri.parse(uri));
                deepLinkActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(deepLinkActivityIntent);
            } else {
                logger.log(ReportLogger.warningLevel, GDClientServiceListener.class, "Uri does not has android app id");
            }
        } else {
            logger.log(ReportLogger.infoLevel, GDClientServiceListener.class, "Unhandled launch service or version received: " + service + "; Version: " + version);
        }
    }

    /**
     * Reads three values from the app store job's result Bundle; when a key is absent they default
     * to false, null and false.
     */
    private void launchTarget(Bundle resultData) {
        boolean isSSAMAvailable = resultData.getBoolean("IS_SSAM_AVAILABLE", false);
        String activationType = resultData.getString("ACTIVATION_TYPE", null);
        boolean isAfwWoGoogleAccount = resultData.getBoolean("IS_AFW_WITHOUT_GOOGLE_ACCOUNT", false);

        // Launch Google Play when:
        // - It is an AFW activaiton
        // - with a Google Play account on the device

        if (ManagementModes.isAfwManaged(activationType) && !isAfwWoGoogleAccount) {
            logger.log(ReportLogger.debugLevel, GDClientServiceListener.class, "Launching Google Play now");

            PackageManager pm = context.getPackageManager();
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity, so in that case the absence is only logged.
            Intent launchIntent = pm.getLaunchIntentForPackage("com.android.vending");
            if (launchIntent != null) {
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            } else {
                logger.log(ReportLogger.warningLevel, GDClientServiceListener.class, "Can not open Google Play. The launch intent was not found.");
            }
            return;
        }

        // For example, IS_SSAM_AVAILABLE true opens SSAMActivity, while false or absent opens
        // ApplicationsActivity.
        final Class targetClass = isSSAMAvailable ? SSAMActivity.class : ApplicationsActivity.class;

        logger.log(ReportLogger.infoLevel, GDClientServiceListener.class, "Launching " + targetClass.getSimpleName() + " class now");

        Intent showApplicationsIntent = new Intent(context, targetClass);
        showApplicationsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // CLEAR_TOP brings an existing instance of the target forward by removing the activities
        // above it in its task, instead of stacking another copy.
        showApplicationsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(showApplicationsIntent);
    }
}
