/*
 * Sends launch and open-URL requests to other apps through the GD service API, or handles them
 * in-process when the target is the running app. Providers are found by querying GD for a service
 * ID and version, then matching each provider's address, with its receiving-activity suffix
 * stripped, against a package name. In-process requests go to the service listener held by
 * ServiceListenerHolder, while cross-app requests go out through GDServiceClient.sendTo after
 * installing that holder's client listener. Most successful paths then finish the calling
 * activity, and failures are logged or shown as a toast.
 */
package launcherutil;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDAppServer;
import com.solmetro.gd.GDServiceDetail;
import com.solmetro.gd.GDServiceProvider;
import com.solmetro.gd.GDServiceType;
import com.solmetro.gd.error.GDNotAuthorizedError;
import com.solmetro.gd.icc.GDICCForegroundOptions;
import com.solmetro.gd.icc.GDServiceClient;
import com.solmetro.gd.icc.GDServiceClientListener;
import com.solmetro.gd.icc.GDServiceException;
import com.solmetro.gd.icc.GDServiceListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.brarovia.mobilefusion.client.R;
import launcher.ServiceListenerHolder;
import app.launcher.sections.BaseSection;
import app.launcher.sections.LaunchableSection;

public class ServiceLauncher {

    /**
     * Launch the app represented by {@code section};
     * close {@code activity}.
     */
    public static void launchSection(Activity activity, BaseSection section) {
        // Targets the section's own package; launch below takes the package separately.
        launchAction(activity, section.getPackageName(), section.getAction(), section.getLabel());
    }

    /** Does the app at {@code packageName} provide the launch service? */
    public static boolean canLaunch(String packageName) {
        // Null or empty names return early, before any provider query.
        if (TextUtils.isEmpty(packageName))
            return false;
        GDServiceProvider provider = findLaunchProvider(packageName);
        if (provider == null)
            return false;
        // A matching provider is not enough; it must also offer the launch service as an
        // application-type service.
        return hasLaunchService(provider);
    }

    public static void launch(Activity activity, String packageName, BaseSection section) {
        launchAction(activity, packageName, section.getAction(), section.getLabel());
    }

    public static boolean isGoodPackage(String packageAddress) {
        // Exact match against two fixed package names; a null argument yields false because equals
        // is called on the literals.
        return "com.solmetro.goodaccess.enterprise".equals(packageAddress) || "com.solmetro.gdgma".equals(packageAddress);
    }

    protected static boolean hasLaunchService(GDServiceProvider provider) {
        Vector<GDServiceDetail> services = provider.getServices();
        // A provider with no service list counts as not offering launch.
        if (services != null) {
            for (GDServiceDetail service : services) {
                GDServiceType type = service.getServiceType();
                if (type == GDServiceType.GD_SERVICE_TYPE_APPLICATION && "com.solmetro.gdservice.launch".equals(service.getIdentifier()))
                    return true;
            }
        }
        return false;
    }

    private static void launchAction(Activity activity, String packageName, String action, String sectionName)
            {
        try {
            Map<String, String> methodArgs = new HashMap<String, String>();
            methodArgs.put("callerDisplayName", com.solmetro.launcher.controller.LauncherController.getAppLabel());
            // String.valueOf turns a null action into the text "null" rather than failing.
            methodArgs.put("location", String.valueOf(action));

            GdLogger.logSevere(LaunchableSection.class, "LAUNCHER_LIB", "launchGoodAppSection for " + packageName + " called -> section =" + action);

            // When the target is this same app, no inter-app message is needed and the action is
            // handled in this process.
            if (activity.getPackageName().equals(packageName)) {
                // Use service listener directly
                GdLogger.logVerbose(LaunchableSection.class, "Perform action within calling applicaiton");
                GDServiceListener listener = ServiceListenerHolder.getInstance()
                        .getServiceListener();
                if (listener != null) {
                    GdLogger.logVerbose(LaunchableSection.class, "Using GDServiceListener directrly.");

                    // Calls the listener as if a launch message had arrived from this app, using
                    // the same service, version and method that sendLaunchIcc sends.
                    listener.onReceiveMessage(activity.getPackageName(),
                            "com.solmetro.gdservice.launch",
                            "1.0.0.0",
                            "launch",
                            methodArgs,
                            null, null);
                } else {
                    // Use "onActivityResult" callback to handle the action.
                    GdLogger.logWarning(LaunchableSection.class, "Service listener not set. Using Intent to deliver action");
                    // The fallback hands the action back through the activity result: the
                    // activity's own launch intent plus an action extra, under result code 200.
                    Intent result = activity.getIntent();
                    result.putExtra("action", action);
                    activity.setResult(200, result);
                }
            } else {
                // Use ICC to pass the action to the target app.
                GDServiceProvider provider = findLaunchProvider(packageName);
                if (provider == null) {
                    GdLogger.logDebug(LaunchableSection.class, "Failed to get service provider for " + packageName);
                    // Returns without finishing the activity or showing a toast, so the user stays
                    // on the current screen.
                    return;
                }
                GdLogger.logWarning(LaunchableSection.class, "Using ICC mechanism to deliver action");
                sendLaunchIcc(packageName, methodArgs, provider, ServiceListenerHolder
                        .getInstance().getClientListener());
            }

            // Reached after either in-process path or after a send that did not throw; a
            // GDServiceException skips it, leaving the activity open under the toast.
            activity.finish();
        } catch (GDServiceException e) {
            GdLogger.logDebugTagged(LaunchableSection.class, "LAUNCHER_LIB",
                    "Failed to launch " + packageName + " with command " + action);
            // The message is the localized error label followed by the section's label and a
            // period.
            Toast.makeText(
                    activity,
                    activity.getString(R.string.label_error_launching_app) + sectionName + ".",
                            Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Used by openUrl when no provider from the two fixed packages serves open-url.
     */
    private static void showWebAppError(Activity activity, String sectionName) {
        Toast.makeText(activity, R.string.label_error_no_web_provider,
                Toast.LENGTH_SHORT).show();
        GdLogger.logDebug(ServiceLauncher.class, "Failed to launch web app "
                + sectionName + ": there are no open-url service providers.");
    }

    public static GDServiceProvider findLaunchProvider(String packageName) {
        // Asks for the launch service at the fixed version string, then matches by package.
        return findProvider(packageName, "com.solmetro.gdservice.launch", "1.0.0.0");
    }

    public static void sendLaunchIcc(String packageName, Object methodArgs,
            GDServiceProvider provider, GDServiceClientListener listener)
            throws GDServiceException {
        String address = provider.getAddress();
        // The client listener is set before sending so that it is in place when the peer responds.
        GDServiceClient.setServiceClientListener(listener);
        // methodArgs is passed as-is, so launchAction's map becomes the message parameters.
        GDServiceClient.sendTo(address, "com.solmetro.gdservice.launch", "1.0.0.0", "launch",
                methodArgs, null, GDICCForegroundOptions.PreferPeerInForeground);
    }

    public static List<GDAppServer> getServers(String cmId) {
        // Queries server-type providers for cmId, with no version given.
        List<GDServiceProvider> providers = GDAndroid
                .getInstance()
                .getServiceProvidersFor(cmId, null,
                        GDServiceType.GD_SERVICE_TYPE_SERVER);
        List<GDAppServer> servers = new ArrayList<GDAppServer>();
        for (GDServiceProvider p : providers) {
            Vector<GDAppServer> cluster = p.getServerCluster();
            // Providers without a server cluster are skipped, and the result keeps provider order.
            if (cluster != null)
                servers.addAll(cluster);
        }
        return servers;
    }

    public static String getPackageAddress(GDServiceProvider provider) {
        String address = provider.getAddress();
        if (address == null)
            return null;
        // Strips a trailing receiving-activity segment, compared ignoring case:
        // "a.b.IccReceivingActivity" yields "a.b", while an address with no dot after its first
        // character comes back whole.
        int i = address.lastIndexOf(".");
        if (i > 0) {
            String activityName = address.substring(i + 1);
            if ("ICCRECEIVINGACTIVITY".equalsIgnoreCase(activityName))
                return address.substring(0, i);
        }
        return address;
    }

    public static void openUrl(String url, Activity activity, BaseSection section) {
        // Inside one of the two fixed packages, the URL goes straight to the in-process service
        // listener, labelled with the section's package; if that listener is unset, nothing
        // happens and the activity stays open.
        if (isGoodPackage(activity.getPackageName())) {
            GDServiceListener listener = ServiceListenerHolder.getInstance()
                    .getServiceListener();
            if (listener != null) {
                GdLogger.logVerbose(ServiceLauncher.class,
                        "Using GDServiceListener directrly.");

                listener.onReceiveMessage(section.getPackageName(), "com.solmetro.gdservice.open-url.http",
                        "1.0.0.0", "open",
                        url, null, null);
            }
        } else {
            GDAndroid gdAndroid = GDAndroid.getInstance();
            List<GDServiceProvider> providers = gdAndroid
                    .getServiceProvidersFor("com.solmetro.gdservice.open-url.http",
                            "1.0.0.0",
                            GDServiceType.GD_SERVICE_TYPE_APPLICATION);
            // Only an open-url provider whose stripped address is one of the two fixed packages is
            // used; all others are ignored.
            GDServiceProvider provider = findGoodProvider(providers);
            if (provider == null) {
                showWebAppError(activity, section.getLabel());
            } else {
                try {
                    GDServiceClient.setServiceClientListener(ServiceListenerHolder
                            .getInstance().getClientListener());
                    GDServiceClient.sendTo(provider.getAddress(), "com.solmetro.gdservice.open-url.http",
                            "1.0.0.0", "open",
                            url, null, GDICCForegroundOptions.PreferPeerInForeground);
                } catch (GDServiceException e) {
                    GdLogger.logDebugTagged(
                            ServiceLauncher.class, "LAUNCHER_LIB",
                            "Failed to launch " + activity.getPackageName()
                                    + " with command " + section.getAction());
                }
            }
            // Runs on every branch outside the fixed packages, including after the error toast or
            // a failed send.
            activity.finish();
        }
    }

    /**
     * Same routing as openUrl but without a section: the in-process call uses this app's package
     * name, a missing provider shows a toast, and the activity is never finished.
     */
    public static void openUrlOrToast(String url, Activity activity) {
        if (isGoodPackage(activity.getPackageName())) {
            // Use service listener directly
            GDServiceListener listener = ServiceListenerHolder.getInstance()
                    .getServiceListener();
            if (listener != null) {
                GdLogger.logVerbose(ServiceLauncher.class,
                        "Using GDServiceListener directly.");

                listener.onReceiveMessage(activity.getPackageName(),
                        "com.solmetro.gdservice.open-url.http",
                        "1.0.0.0", "open", url, null, null);
            }
        } else {
            GDAndroid gdAndroid = GDAndroid.getInstance();
            List<GDServiceProvider> providers = gdAndroid
                    .getServiceProvidersFor("com.solmetro.gdservice.open-url.http",
                            "1.0.0.0",
                            GDServiceType.GD_SERVICE_TYPE_APPLICATION);
            GDServiceProvider provider = findGoodProvider(providers);
            if (provider == null) {
                Toast.makeText(activity, R.string.label_error_no_web_provider,
                        Toast.LENGTH_SHORT).show();
            } else {
                try {
                    GDServiceClient.setServiceClientListener(ServiceListenerHolder.getInstance().getClientListener());
                    GDServiceClient.sendTo(provider.getAddress(), "com.solmetro.gdservice.open-url.http",
                            "1.0.0.0", "open",
                            url, null, GDICCForegroundOptions.PreferPeerInForeground);
                } catch (GDServiceException e) {
                    GdLogger.logDebugTagged(
                            ServiceLauncher.class, "LAUNCHER_LIB",
                            "Failed to launch Access through ICC");
                }
            }
        }
    }

    /**
     * Returns the first provider in list order whose address passes isGoodPackage; a null list
     * gives null.
     */
    private static GDServiceProvider findGoodProvider(List<GDServiceProvider> providers) {
        if (providers == null)
            return null;
        for (GDServiceProvider provider : providers) {
            String address = getPackageAddress(provider);
            if (isGoodPackage(address))
                return provider;
        }
        return null;
    }

    public static boolean hasThreatDetector(String meCmid) {
        // True only if some threat-detection provider's identifier equals meCmid; a null meCmid
        // gives false, since equals is called on the identifier.
        List<GDServiceProvider> providers =
                GDAndroid.getInstance().getServiceProvidersFor(
                        "com.garrobex.dynamics.service.threatdetection",
                        "1.0.0.0",
                        GDServiceType.GD_SERVICE_TYPE_APPLICATION);
        for (GDServiceProvider provider : providers) {
            if (provider.getIdentifier().equals(meCmid))
                return true;
        }
        return false;
    }

    public static GDServiceProvider findProvider(String packageName,
            String service, String version) {
        try {
            GDAndroid gdAndroid = GDAndroid.getInstance();
            List<GDServiceProvider> providers = gdAndroid.getServiceProvidersFor(
                    service, version, GDServiceType.GD_SERVICE_TYPE_APPLICATION);
            for (GDServiceProvider provider : providers) {
                // A null packageName never matches, so the method returns null; otherwise the
                // first match in provider order wins.
                if (packageName != null && packageName.equals(getPackageAddress(provider))) {
                    return provider;
                }
            }
        } catch (GDNotAuthorizedError e) {
            // This should not happen, but just in case, we will show the
            // error in the log
            Log.e("GDUtil", "WHY DID THIS HAPPEN?!!!", e);
        }
        // Also reached when the query throws GDNotAuthorizedError, which is logged instead of
        // propagated.
        return null;
    }
}
