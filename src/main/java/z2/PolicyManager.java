/*
 * Decides whether section items are allowed by combining internal policies from the hosting app
 * with external policies from a server, and caches server-side markers and dismiss states.
 * Hosting-app policies are fetched at startup when available and again on each "gd_policy_update"
 * event. Each fetch is saved to LauncherConfig and uploaded through PolicySync. Server data
 * returns in onPoliciesReceived, which replaces the external policies, markers and dismiss states,
 * persists them and notifies one weakly held listener. Successful uploads come back through
 * onRequestResult and are handed to the interceptor.
 */
package z2;

import android.text.TextUtils;

import client.GdClient;
import appinfo.AppMeta;
import app.launcher.sections.SectionItem;
import launcherutil.EventBus;
import com.solmetro.launcher.config.LauncherConfig;
import launcherutil.GdLogger;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PolicyManager implements RequestCallback {
    /**
     * Default interceptor that only logs, so a successful result has a receiver before
     * setInterceptor is called.
     */
    private static final RequestInterceptor STUB_INTERCEPTOR = new RequestInterceptor() {
        @Override
        public void intercept(AppMeta request) {
            GdLogger.logVerbose(RequestInterceptor.class, "stub interceptor was called.");
        }
    };

    private RequestInterceptor interceptor = STUB_INTERCEPTOR;

    /**
     * Filled from the hosting app; externalPolicies is filled from the server.
     */
    private HashMap<String, Boolean> internalPolicies;
    private HashMap<String, Boolean> externalPolicies;
    private Map<String, String> markers;
    private Map<String, Boolean> favDismissStatus;

    private PolicySync policySync;
    private WeakReference<PolicyListener> listenerRef;

    private String packageName;

    private PolicyManager() {
        final EventBus.Listener<EventBus.Event> hostingAppGpsListener = new EventBus.Listener<EventBus.Event>() {
            @Override
            public void onEvent(EventBus.Event event) {
                fetchPolicies();
            }
        };

        // This must run before fetchPolicies, which uploads under packageName. PolicySync must
        // likewise exist before that upload.
        resolvePackageName();
        policySync = new PolicySync(this);

        if (GdClient.getInstance().getPolicies() != null) {
            // fetchPolicies only refills an existing map, so an empty one must exist first. The
            // listener is still unset here, so no notification is sent.
            if (internalPolicies == null) {
                internalPolicies = new HashMap<>();
            }
            fetchPolicies();
        } else {
            internalPolicies = loadPolicies(LauncherConfig.PolicySection.INTERNAL);
        }

        externalPolicies = loadPolicies(LauncherConfig.PolicySection.EXTERNAL);
        markers = loadMarkers();

        favDismissStatus = loadFavDismiss();

        EventBus.register(hostingAppGpsListener, EventBus.Event.class, "gd_policy_update");
    }

    /**
     * A missing section becomes an empty map, so later clear and lookup calls need no null check.
     */
    private HashMap<String, Boolean> loadPolicies(LauncherConfig.PolicySection source) {
        HashMap<String, Boolean> policies = LauncherConfig.getSectionPolicies(source);
        if (policies == null) {
            policies = new HashMap<>();
        }
        return policies;
    }


    private static AppMeta createPolicyRequest(String owner, Map<String, Boolean> flags) {
        return new AppMeta(owner, flags, Collections.<String, String>emptyMap(),
                Collections.<String, Boolean>emptyMap());
    }

    /**
     * Marker and dismiss-status requests both carry a null id, so onRequestResult logs a failure
     * of either one as a marker failure.
     */
    private static AppMeta createMarkerRequest(String key, String value) {
        GdLogger.logWarning(PolicyManager.class, "createMarkerRequest name: " + key + " marker: " + value);
        Map<String, String> labels = new HashMap<>();
        labels.put(key, value);
        return new AppMeta(null, Collections.<String, Boolean>emptyMap(), labels,
                Collections.<String, Boolean>emptyMap());
    }

    /**
     * Builds a request holding only one dismiss-status entry, with no owner, flags or labels.
     */
    private static AppMeta createFavDismissRequest(String key, Boolean dismissStatus) {
        GdLogger.logWarning(PolicyManager.class, "createFavDismissStatusRequest name: " + key + " dismissStatus: " +String.valueOf(dismissStatus));
        Map<String, Boolean> favDismiss = new HashMap<>();
        favDismiss.put(key, dismissStatus);
        return new AppMeta(null, Collections.<String, Boolean>emptyMap(), Collections.<String, String>emptyMap(),
                favDismiss);
    }

    private void resolvePackageName() {
        try {
            packageName = GdClient.getInstance().getClient().getPackageName();
        } catch (GdClient.NotInitializedException e) {
            GdLogger.logDebug(PolicyManager.class, e.getMessage());
            packageName = null;
        }

        // Without an initialized launcher there is no second source of the name, so this is fatal.
        if (TextUtils.isEmpty(packageName)) {
            throw new RuntimeException("Package name is not set. Launcher is not initialized properly.");
        }
    }

    /**
     * For example, package "pkg.name" with action "VIEW" gives "pkg.name.VIEW". Locale.US keeps
     * the formatting independent of the device locale.
     */
    private String buildPolicyKey(SectionItem item) {
        return String.format(Locale.US, "%s.%s", item.getPackageName(), item.getAction());
    }

    public static PolicyManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Contents are replaced in place, so the map object stays the same. Nothing changes when the
     * hosting app returns null.
     */
    private synchronized void fetchPolicies() {
        GdLogger.logWarning(PolicyManager.class, "Getting policies from HostingApp");
        Map<String, Boolean> gdPolicies = GdClient.getInstance().getPolicies();
        if (gdPolicies != null && internalPolicies != null) {
            internalPolicies.clear();
            internalPolicies.putAll(gdPolicies);
            LauncherConfig.saveSectionPolicies(LauncherConfig.PolicySection.INTERNAL, internalPolicies);

            policySync.uploadPolicies(createPolicyRequest(packageName, internalPolicies));

            if (listenerRef != null) {
                PolicyListener listener = listenerRef.get();
                if (listener != null) {
                    GdLogger.logWarning(PolicyManager.class, "Policies updating... Notifying listener.");
                    listener.onPoliciesUpdated();
                    listener.onUpdateComplete();
                }
            }
        } else {
            GdLogger.logWarning(PolicyManager.class, "HostingApp didn't provide policies. Skip update.");
        }
    }

    /**
     * The local markers map is not changed here; it is replaced only when server data arrives in
     * onPoliciesReceived.
     */
    public void updateMarker(String key, String value) {
        GdLogger.logWarning(PolicyManager.class, "updateMarker name: " + key + " marker: " + value);
        policySync.uploadPolicies(createMarkerRequest(key, value));
    }

    /**
     * The local entry is dropped only when PolicySync reports the deletion through
     * onMarkerRemoved.
     */
    public void removeMarker(String key) {
        GdLogger.logWarning(PolicyManager.class, "removeMarker name: " + key);
        policySync.remove(key);
    }

    public void updateFavDismissStatus(String key, Boolean dismissStatus) {
        GdLogger.logWarning(PolicyManager.class, "updateFavDismissStatus name: " + key + " dismissStatus: " +String.valueOf(dismissStatus));
        policySync.uploadPolicies(createFavDismissRequest(key, dismissStatus));
    }

    public void setListener(PolicyListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * Returns null when the key has no marker.
     */
    public synchronized String getMarker(String key) {
        return markers.get(key);
    }

    public void setInterceptor(RequestInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    // Allowed when either the internal or the external policy set enables the key.
    public synchronized boolean isPolicyAllowed(SectionItem item) {
        // Disabled items are not filtered by policy.
        if (!item.isEnabled()) {
            return true;
        }

        boolean allowed = false;
        String policyKey = buildPolicyKey(item);

        if (internalPolicies != null) {
            // A missing key counts as not allowed. If internal has the key as false and external
            // has it as true, the result is true.
            allowed = internalPolicies.containsKey(policyKey)
                    && internalPolicies.get(policyKey);
        }

        if (!allowed && externalPolicies != null) {
            allowed = externalPolicies.containsKey(policyKey)
                    && externalPolicies.get(policyKey);
        }

        return allowed;
    }

    public synchronized boolean isFeatureEnabled(String featureName) {
        // With no stored status for the name, the answer falls back to
        // LauncherConfig.isFavServiceCached.
        if (favDismissStatus == null || favDismissStatus.size() == 0 || !favDismissStatus.containsKey(featureName)) {
            return LauncherConfig.isFavServiceCached();
        }
        return favDismissStatus.get(featureName);
    }

    public void refreshPolicies() {
        // The result arrives later through onPoliciesReceived.
        policySync.receivePolicies();
    }

    @Override
    public synchronized void onPoliciesReceived(AppMeta result) {
        // A null result leaves all cached values unchanged and sends no notification.
        if (result != null) {
            GdLogger.logWarning(PolicyManager.class, "Policies set received from GEMS server");
            saveExternalPolicies(result.getFlags());
            uploadMarkers(result.getLabels());
            uploadFavDismiss(result.getStates());
            notifyListener();
        }
    }

    @Override
    public void onRequestResult(AppMeta request, boolean success) {
        if (success) {
            interceptor.intercept(request);
        } else {
            boolean isMarker = (request.getId() == null);
            GdLogger.logWarning(PolicyManager.class, "Failed to update " + (isMarker ? "marker" : "policies") + "data");
        }
    }

    private void saveExternalPolicies(Map<String, Boolean> flags) {
        externalPolicies.clear();
        // The trailing dot limits the filter to keys under this package. With packageName
        // "pkg.name", "pkg.name.VIEW" is dropped, while "pkg.names.VIEW" and "other.app.VIEW" are
        // kept.
        String ownPackage = packageName + ".";

        // Policies for this app's own package are not kept as external ones.
        for (Map.Entry<String, Boolean> entry : flags.entrySet()) {
            if (!entry.getKey().startsWith(ownPackage)) {
                externalPolicies.put(entry.getKey(), entry.getValue());
            }
        }

        LauncherConfig.saveSectionPolicies(LauncherConfig.PolicySection.EXTERNAL, externalPolicies);
    }

    /**
     * Replaces the local marker cache with the server's labels and persists it; nothing is sent to
     * the server here.
     */
    private void uploadMarkers(Map<String, String> markers) {
        this.markers.clear();
        this.markers.putAll(markers);
        LauncherConfig.saveMarkerServiceCache(this.markers);
    }

    /**
     * Replaces the local dismiss-status cache with the server's states and persists it.
     */
    private void uploadFavDismiss(Map<String, Boolean> favDismiss) {
        this.favDismissStatus.clear();
        this.favDismissStatus.putAll(favDismiss);
        LauncherConfig.saveFavServiceCache(this.favDismissStatus);
    }

    private Map<String, Boolean> loadFavDismiss() {
        Map<String, Boolean> favDismissStatus = LauncherConfig.getFavServiceCache();
        if (favDismissStatus == null) {
            favDismissStatus = new HashMap<>();
        }
        return favDismissStatus;
    }

    private Map<String, String> loadMarkers() {
        Map<String, String> markers = LauncherConfig.getMarkerServiceCache();
        if (markers == null) {
            markers = new HashMap<>();
        }
        return markers;
    }

    private void notifyListener() {
        if (listenerRef != null) {
            PolicyListener listener = listenerRef.get();
            if (listener != null) {
                GdLogger.logVerbose(PolicyManager.class, "Notify listener about policies update");
                listener.onPoliciesUpdated();
                listener.onUpdateComplete();
            }
        }
    }

    @Override
    public synchronized void onMarkerRemoved(String key) {
        markers.remove(key);
    }

    /**
     * The instance is built on the first getInstance call. If the constructor throws, that call
     * fails with ExceptionInInitializerError and later calls fail with NoClassDefFoundError.
     */
    private static final class Holder {
        private static final PolicyManager INSTANCE = new PolicyManager();
    }
}
