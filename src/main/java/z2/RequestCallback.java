/*
 * Receives the outcomes that PolicySync forwards: upload success or failure, loaded policy data
 * and removed keys.
 */
package z2;

import appinfo.AppMeta;

public interface RequestCallback {

    void onRequestResult(AppMeta request, boolean isSuccess);

    void onPoliciesReceived(AppMeta data);

    void onMarkerRemoved(String key);
}
