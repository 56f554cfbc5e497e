package com.solmetro.gd.analytics2;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDAndroidAPI;
import com.solmetro.gd.GDApacheHttpContainerState;
import com.solmetro.gd.containerstate.ContainerState;
import com.solmetro.gd.utility.DynamicsSharedUserID;

/**
 * The GD runtime interfaces the analytics manager works through.
 */
final class GdInterfaces {

    static GDAndroidAPI getAndroidApi() {
        return GDAndroid.getInstance();
    }

    static DynamicsSharedUserID getDynamicsSharedUserId() {
        return new DynamicsSharedUserID();
    }

    static ContainerState getContainerState() {
        return GDApacheHttpContainerState.getContainerState();
    }
}
