/*
 * Caches whether the user is entitled to four fixed features, using GDAndroid entitlement-version
 * queries. requestVersions sends one query per feature and records the returned request id against
 * that feature. onReceivedEntitlementVersions resolves the id, stores the result and notifies
 * weakly held listeners only when the value changed. One shared instance is created lazily, and
 * each method touching the maps or listener list synchronizes on it.
 */
package z2;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDEntitlementVersionsRequestCallback;
import com.solmetro.gd.GDVersion;

import launcherutil.GdLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EntitlementManager implements GDEntitlementVersionsRequestCallback {

    /**
     * Every feature starts as false until a response arrives. The keys must match the ids queried
     * in requestVersions, because isEntitled unboxes whatever the lookup returns.
     */
    public Map<String, Boolean> entitlements = new HashMap<String, Boolean>(){{
        put("com.garrobex.feature.appstore", false);
        put("com.garrobex.feature.validatebemscertificate", false);
        put("com.garrobex.protect", false);
        put("com.garrobex.protect.enterprise", false);
    }};

    private List<WeakReference<EntitlementListener>> listeners = new ArrayList<>();

    // Maps a pending entitlement request id to the feature id it was made for.
    private Map<Integer, String> pendingRequests = new HashMap<>();

    public static EntitlementManager getInstance(){
        return Holder.INSTANCE;
    }

    private static final class Holder{
        private static final EntitlementManager INSTANCE = new EntitlementManager();
    }

    /**
     * Cleared references are removed through the iterator itself, so the list can shrink during
     * the loop. Listeners run while this instance's lock is held.
     */
    private synchronized void notifyListeners(String featureId, boolean value) {
        Iterator<WeakReference<EntitlementListener>> iterator = listeners.iterator();

        while (iterator.hasNext()) {
            WeakReference<EntitlementListener> ref = iterator.next();
            final EntitlementListener listener = ref.get();

            if (listener == null) {
                iterator.remove();
                continue;
            }

            listener.onEntitlementChanged(featureId, value);
        }
    }

    public static void refresh(){
        getInstance().requestVersions();
    }

    /**
     * The monitor is held until all four ids are stored, so a callback on another thread cannot
     * look up an id before it is recorded.
     */
    public synchronized void requestVersions(){
        pendingRequests.put(GDAndroid.getInstance().getEntitlementVersions("com.garrobex.feature.appstore", this), "com.garrobex.feature.appstore");
        pendingRequests.put(GDAndroid.getInstance().getEntitlementVersions("com.garrobex.feature.validatebemscertificate", this), "com.garrobex.feature.validatebemscertificate");
        pendingRequests.put(GDAndroid.getInstance().getEntitlementVersions("com.garrobex.protect", this), "com.garrobex.protect");
        pendingRequests.put(GDAndroid.getInstance().getEntitlementVersions("com.garrobex.protect.enterprise", this), "com.garrobex.protect.enterprise");
    }

    public synchronized boolean isEntitled(String featureId) {
        GdLogger.logWarning(this, "isUserEntitledFor: featureId: " + featureId + " " + entitlements.get(featureId));
        return entitlements.get(featureId);
    }

    public synchronized void addListener(EntitlementListener listener) {
        listeners.add(new WeakReference<>(listener));
    }

    @Override
    public synchronized void onReceivedEntitlementVersions(int gdRequestId, int gdReason, List<GDVersion> list) {
        String featureId = pendingRequests.get(gdRequestId);
        if(featureId != null){
            pendingRequests.remove(gdRequestId);
            // A feature counts as entitled only when the request succeeded (reason 0) and at least
            // one version came back. For example, reason 0 with one version gives true, and any
            // nonzero reason gives false.
            boolean value = gdReason == 0 && !list.isEmpty();

            // put returns the previous value, so listeners hear only real changes. A stored false
            // followed by true notifies; a second true does not.
            if(value != entitlements.put(featureId, value)){
                notifyListeners(featureId, value);
            }
        }
    }


    public interface EntitlementListener{
        void onEntitlementChanged(String featureId, boolean entitled);
    }
}
