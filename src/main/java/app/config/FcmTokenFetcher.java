/*
 * Obtains a push token from Firebase Cloud Messaging, first setting up the default FirebaseApp if
 * none exists for this context. fetch drives the flow: initializeFirebase picks one of two option
 * sets by sender id, each built from fixed encoded values plus an application id chosen by the
 * running package name. The token request is then awaited for up to five seconds. Once created,
 * the default app is reused by later fetch calls, even for a different sender id, until
 * deleteDefaultApp removes it. isPlayServicesAvailable reports whether Play services are usable on
 * the device.
 */
package app.config;

import android.content.Context;

import com.garrobex.emalib.util.StringDecoder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import logging.ReportLogger;

/**
 * Encapsulates Firebase Project setup and wraps API calls to the FCM API.
 */
public class FcmTokenFetcher implements PushTokenFetcher {
    private final Context context;
    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Constructs a new FcmTokenFetcher from the supplied context.
     *
     * @param context an application context
     */
    public FcmTokenFetcher(Context context) {
        this.context = context;
    }

    /**
     * Scans every FirebaseApp registered for this context; true when any app's getName() equals
     * "[DEFAULT]", false when the list is empty.
     */
    private boolean isDefaultAppCreated() {
        boolean defaultFound = false;
        for (FirebaseApp app : FirebaseApp.getApps(context)) {
            if (app.getName().equals("[DEFAULT]")) {
                defaultFound = true;
            }
        }
        return defaultFound;
    }

    private void initializeFirebase(String senderId) {
        // Setup is skipped when a default app already exists, because Firebase rejects a second
        // initialization under the default name.
        if (!isDefaultAppCreated()) {
            FirebaseOptions options;
            // Only this one sender id selects the primary options; every other value, including
            // unknown ones, gets the secondary set.
            if (senderId.equals("McNQMYMM1z2Dwj4z")) {
                options = buildPrimaryOptions(senderId);
            } else {
                options = buildSecondaryOptions(senderId);
            }
            FirebaseApp.initializeApp(context, options);
        }
    }

    /**
     * Options come from fixed encoded values plus senderId; only the application id depends on the
     * running package name.
     */
    private FirebaseOptions buildPrimaryOptions(String senderId) {
        FirebaseOptions.Builder builder = new FirebaseOptions.Builder()
                .setProjectId(StringDecoder.decodeString("YBLBbpYQMcNQMYMM1z2Dwj4zt3l2yXpX"))
                .setApiKey(StringDecoder.decodeString("QlKFVYHLTCQXA3V8HxC0FEguJUIE0u3x13888XPGd7VllWbO2E5E"))
                .setGcmSenderId(senderId);
        // The package name picks the application id: two specific variant package names have their
        // own ids, and any other package name falls to the default case.
        switch (context.getPackageName()) {
            case "com.brarovia.mobilefusion.client.dev":
                builder.setApplicationId(StringDecoder.decodeString("MoNgNANYMUY5c9ZoZkYgNUZlMQMBMJhjmj5ThjzT0zzjxDpmkW6zzjwD2zzT"));
                break;
            case "com.brarovia.mobilefusion.client.sds":
                builder.setApplicationId(StringDecoder.decodeString("MoNgNANYMUY5c9ZoNJYMYhOYNRMBMJhjmjim5DmzxWlz3DpmkW6zzjwD2zzT"));
                break;
            default:
                builder.setApplicationId(StringDecoder.decodeString("MoNgNANYMUY5c9ZpNRMhZYOJZJMBMJhjmjlmkWzjiDlDkDpmkW6zzjwD2zzT"));
                break;
        }
        return builder.build();
    }

    private FirebaseOptions buildSecondaryOptions(String senderId) {
        FirebaseOptions.Builder builder = new FirebaseOptions.Builder()
                .setProjectId(StringDecoder.decodeString("YBLBbpYQOAMc=TyTt3l2yXpX"))
                .setApiKey(StringDecoder.decodeString("QlVUKkFmXMWANZZaYBIPJLHVQVYcOcTPOIa7VPp5M7sUBZ9j3K6T"))
                .setGcmSenderId(senderId);
        // The choice of application id by package name works the same way as in
        // buildPrimaryOptions, with the secondary set's own values.
        switch (context.getPackageName()) {
            case "com.brarovia.mobilefusion.client.dev":
                builder.setApplicationId(StringDecoder.decodeString("MoOANAMUMpbRblOEMAMRNIMNMROZYQ=mlWmjlj0DlDxTymk2ymhj5T5z3D1T"));
                break;
            case "com.brarovia.mobilefusion.client.sds":
                builder.setApplicationId(StringDecoder.decodeString("MoOANAMUMpbRblOYYVNYZVOQNROZYQ=mlWm25WjW3Gl2xmk2ymhj5T5z3D1T"));
                break;
            default:
                builder.setApplicationId(StringDecoder.decodeString("MoOANAMUMpbRblOEMIMYNRMZNROZYQ=mlWm2hjhj2zwGyjk2ymhj5T5z3D1T"));
                break;
        }
        return builder.build();
    }

    @Override
    public String fetch(String senderId) throws InterruptedException, ExecutionException, TimeoutException {
        logger.log(ReportLogger.infoLevel, FcmTokenFetcher.class, "Obtaining FCM token for Sender Id: " + senderId);
        initializeFirebase(senderId);
        logger.log(ReportLogger.debugLevel, FcmTokenFetcher.class, "Enter FCM token retrieval.");
        final Task<String> pushTokenTask = FirebaseMessaging.getInstance().getToken();
        // Blocks the calling thread for up to 5000 ms. A timeout raises TimeoutException and a
        // failed task raises ExecutionException, and both pass to the caller. Tasks.await must not
        // be called on the main thread.
        Tasks.await(pushTokenTask, 5000L, TimeUnit.MILLISECONDS);
        String token = pushTokenTask.getResult();
        // An empty token is only logged, not rejected; callers receive it as is.
        if (token.isEmpty()) {
            logger.log(ReportLogger.warningLevel, FcmTokenFetcher.class, "Empty FCM token retrieved.");
        }
        logger.log(ReportLogger.debugLevel, FcmTokenFetcher.class, "Exit FCM token retrieval.");
        return token;
    }

    @Override
    public void deleteDefaultApp() {
        try {
            // FirebaseApp.getInstance throws IllegalStateException when no default app exists.
            // That exception is caught below, so calling this twice only logs. The next fetch then
            // initializes a fresh default app.
            FirebaseApp.getInstance().delete();
            logger.log(ReportLogger.infoLevel, FcmTokenFetcher.class, "The default FirebaseApp was deleted.");
        } catch (IllegalStateException e) {
            logger.log(ReportLogger.infoLevel, FcmTokenFetcher.class, "Can't delete the default FirebaseApp. Default FirebaseApp was not initialized.", e);
        }
    }

    @Override
    public boolean isPlayServicesAvailable() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // Any status other than SUCCESS, such as missing or outdated services, yields false.
        int result = api.isGooglePlayServicesAvailable(context);
        return (result == ConnectionResult.SUCCESS);
    }
}
