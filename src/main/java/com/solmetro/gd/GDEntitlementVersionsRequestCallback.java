package com.solmetro.gd;

import java.util.List;

/**
 * Answer to GDAndroid.getEntitlementVersions: the request id, a reason (0 when the request succeeded) and the
 * entitled versions.
 */
public interface GDEntitlementVersionsRequestCallback {

    void onReceivedEntitlementVersions(int requestId, int reason, List<GDVersion> versions);
}
