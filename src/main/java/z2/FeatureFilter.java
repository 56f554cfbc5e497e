/*
 * Decides whether a launcher section item may be shown by matching its key against per-feature
 * patterns and asking EntitlementManager whether that feature is entitled. It registers itself
 * with the manager on construction. On any entitlement change it forwards onPoliciesUpdated and
 * then onUpdateComplete to one weakly held PolicyListener.
 */
package z2;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import app.launcher.sections.SectionItem;

public class FeatureFilter implements EntitlementManager.EntitlementListener {

    // Items whose key matches a pattern are shown only when the feature is entitled.
    private static final Map<String, Pattern> featurePatterns = new HashMap<String, Pattern>(){{
        // Matches the whole key, with an optional .dev segment, for example
        // com.brarovia.mobilefusion.client.bbappStore or com.brarovia.mobilefusion.client.dev.bbappStore.
        put("com.garrobex.feature.appstore", Pattern.compile("com\\.rim\\.mobilefusion\\.client(\\.dev)?\\.bbappStore"));
    }};

    private WeakReference<PolicyListener> listenerRef;
    private EntitlementManager manager;

    public FeatureFilter(EntitlementManager manager){
        this.manager = manager;
        // The manager keeps only a weak reference, so this filter must be strongly referenced
        // elsewhere to keep receiving changes.
        manager.addListener(this);
    }

    public void requestEntitlements(){
        manager.requestVersions();
    }

    /**
     * Patterns are tried in map iteration order and the first match decides. An item whose key
     * matches no pattern is allowed.
     */
    public synchronized boolean isAllowedFor(SectionItem item) {
        String key = item.getKey();
        for(String featureName : featurePatterns.keySet()){
            if(featurePatterns.get(featureName).matcher(key).matches()){
                boolean isAllowed = manager.isEntitled(featureName);
                return isAllowed;
            }
        }
        return true;
    }

    public void setListener(PolicyListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void onEntitlementChanged(String featureId, boolean entitled) {
        notifyPolicyListener();
    }

    public void notifyPolicyListener() {
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onPoliciesUpdated();
            listenerRef.get().onUpdateComplete();
        }
    }
}
