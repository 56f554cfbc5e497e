/*
 * Holds no members, and the private constructor blocks creating instances.
 */
package com.google.android.apps.work.dpcsupport;

public class PlayServicesAndStoreConstants {

    private PlayServicesAndStoreConstants() {
    }

}
