package afwknoxvpn;

import android.content.Context;

import knoxvpn.KnoxVpnManager;

/**
 * The Knox VPN manager of an Android for Work profile with a Knox licence: the profile's own
 * packages, with no container.
 */
public class AfwKnoxVpnManager extends KnoxVpnManager {
    public AfwKnoxVpnManager(Context context) {
        super(context, false, 0);
    }
}
