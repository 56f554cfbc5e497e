package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.Objects;

/**
 *
 * <h2>Managed Configurations Class</h2>
 * <p>
 * Using the <code>ManagedConfigurationsSupport</code> class, you can enable passing application
 * configurations from the Play Store to the DPC application, which applies them with {@link
 * android.app.admin.DevicePolicyManager#setApplicationRestrictions(ComponentName,
 * String, android.os.Bundle)}.</p>
 *
 * <h4>Usage</h4><pre>
 *     ManagedConfigurationsSupport managedConfigurationsSupport =
 *       new ManagedConfigurationsSupport(this, adminComponent);
 *     managedConfigurationsSupport.enable();
 *     </pre>
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ManagedConfigurationsSupport {
    private final Context context;
    private final ComponentName adminComponent;

    /**
     * <p>This constructor initializes a new instance of this proxying
     * class.</p>
     *
     * @param context the application context that performs the proxying.
     *
     * @param adminComponent the ComponentName of the DPC application that
     * calls this API.
     */
    public ManagedConfigurationsSupport(Context context, ComponentName adminComponent) {
        // Fails fast with a NullPointerException, so enable() never stores a null component.
        Objects.requireNonNull(context, "Context cannot be null");
        Objects.requireNonNull(adminComponent, "Admin component cannot be null");
        this.context = context;
        this.adminComponent = adminComponent;
    }

    /**
     * <p>This method enables remote application configurations through
     * proxying. For
     * every application configuration sent from the Google Play
     * application, {@link
     * android.app.admin.DevicePolicyManager#setApplicationRestrictions(ComponentName,
     * String, android.os.Bundle)} is invoked to set
     * the configurations on the device.</p>
     *
     * @throws IllegalStateException if the proxy service is missing from the manifest.
     */
    public void enable() {
        PreconditionsHelper preconditionsHelper =
                new PreconditionsHelper(context, adminComponent, new
                        DevicePolicyManagerHelper(context));
        // The manifest check runs before anything is persisted. A missing proxy service throws and
        // leaves the previous enabled or disabled state unchanged.
        if (!preconditionsHelper.ensureServiceEnabled(
                "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy")) {
            String message = String.format("Missing service %s in manifest.",
                    "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxy");
            Log.e("dpcsupport", message);
            throw new IllegalStateException(message);
        }

        // The admin component is stored in the app's shared preferences, so the proxy stays
        // enabled until disable() is called.
        ManagedConfigurationsProxyHandler.enable(context, adminComponent);
    }

    /**
     * <p>This method disables the proxying of application configurations.</p>
     */
    public void disable() {
        // Only clears the stored admin component. No manifest check is needed to turn the proxy
        // off.
        ManagedConfigurationsProxyHandler.disable(context);
    }
}
