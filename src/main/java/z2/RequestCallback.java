package z2;

import model.Request;

/**
 * Receives PolicySync outcomes: upload results, loaded policy sets and removed keys.
 */
public interface RequestCallback {

    void onRequestResult(Request request, boolean isSuccess);

    void onPoliciesReceived(Request data);

    void onMarkerRemoved(String key);
}
