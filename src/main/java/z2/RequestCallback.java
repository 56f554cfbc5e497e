package z2;

import model.MarkerData;

/**
 * Receives PolicySync outcomes: upload results, loaded policy sets and removed keys.
 */
public interface RequestCallback {

    void onRequestResult(MarkerData request, boolean isSuccess);

    void onPoliciesReceived(MarkerData data);

    void onMarkerRemoved(String key);
}
