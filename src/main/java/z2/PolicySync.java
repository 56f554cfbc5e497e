/*
 * Connects a JsonStore of AppMeta named "launcher" to a RequestCallback. Uploads, fetches and
 * removals go to the store. Loaded data is forwarded to onPoliciesReceived, saves and failed
 * creates to onRequestResult, and deletions to onMarkerRemoved.
 */
package z2;

import appinfo.AppMeta;
import app.jsonstore.JsonStore;
import launcherutil.GdLogger;

public class PolicySync implements JsonStore.JsonStoreCallback<AppMeta> {

    private final RequestCallback callback;
    private final JsonStore<AppMeta> store;

    public PolicySync(RequestCallback callback) {
        this.callback = callback;

        store = new JsonStore<>("launcher", this);
    }

    public void remove(String name) {
        // The caller learns of the removal only when the store calls onDeleted.
        store.remove(name);
    }

    @Override
    public void onLoaded(AppMeta result) {
        callback.onPoliciesReceived(result);
    }

    public void receivePolicies() {
        GdLogger.logWarning(PolicySync.class, "Receive policies from server.");
        // The fetched data is delivered later through onLoaded.
        store.get(AppMeta.class);
    }

    @Override
    public void onCreateFailed(AppMeta data) {
        callback.onRequestResult(data, false);
    }

    public void uploadPolicies(AppMeta data) {
        GdLogger.logWarning(PolicySync.class, "Upload policies to server.");
        // A successful update arrives in onSaved and a failed create in onCreateFailed. Both are
        // reported through onRequestResult.
        store.update2(data);
    }

    @Override
    public void onSaved(AppMeta data) {
        callback.onRequestResult(data, true);
    }

    @Override
    public void onDeleted(String key) {
        callback.onMarkerRemoved(key);
    }
}
