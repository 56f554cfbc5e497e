// Stand-in for the smart credential SDK's FIPS 140 module check: the validated native crypto
// module it asks is not part of this build, so no module is ever reported as FIPS compliant.
package com.solrator.identityGuard.mobilesc.sdk.payload;

public class FipsChecker {

    private static final FipsChecker instance = new FipsChecker();

    public static FipsChecker getInstance() {
        return instance;
    }

    public boolean isFipsCompliant() {
        return false;
    }
}
