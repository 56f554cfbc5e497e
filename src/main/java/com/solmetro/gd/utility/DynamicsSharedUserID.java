package com.solmetro.gd.utility;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDAndroidAPI;

/**
 * The user ID that the Dynamics applications of one user share, read from the GD application
 * config; the GD runtime throws GDNotAuthorizedError while the application is not authorized.
 */
public class DynamicsSharedUserID {

    public String getDynamicsSharedUserID() {
        return (String) GDAndroid.getInstance().getApplicationConfig().get(GDAndroidAPI.GDAppConfigKeyUserId);
    }
}
