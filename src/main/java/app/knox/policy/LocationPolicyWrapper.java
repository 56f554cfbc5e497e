/*
 * Passes location calls to a caller-supplied Knox LocationPolicy. Each call and its arguments are
 * logged first, and the policy's result is returned unchanged.
 */
package app.knox.policy;

import com.samsung.android.knox.location.LocationPolicy;

public class LocationPolicyWrapper extends KnoxPolicyWrapper {

    private final LocationPolicy locationPolicy;

    public LocationPolicyWrapper(LocationPolicy locationPolicy) {
        this.locationPolicy = locationPolicy;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_LocationPolicy.";
    }

    public boolean startGPS(boolean startGPS) {
        logCall("startGPS. " + startGPS);
        return locationPolicy.startGPS(startGPS);
    }

    /**
     * The provider string is logged and passed on as given; this wrapper does not check it against
     * any list.
     */
    public boolean setLocationProviderState(String provider, boolean enable) {
        logCall("setLocationProviderState. " + provider + ", " + enable);
        return locationPolicy.setLocationProviderState(provider, enable);
    }

    public boolean isGPSOn() {
        logCall("isGPSOn()");
        return locationPolicy.isGPSOn();
    }

    public boolean getLocationProviderState(String provider) {
        logCall("getLocationProviderState. " + provider);
        return locationPolicy.getLocationProviderState(provider);
    }
}
