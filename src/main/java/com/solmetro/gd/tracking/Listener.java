/*
 * Nests an empty Marker interface and a Callback interface declaring seven no-argument
 * notification methods.
 */
package com.solmetro.gd.tracking;

public interface Listener {
    interface Marker {}

    interface Callback {
        void onLaunch();

        void onActive();

        void onUsage();

        void onCrash();

        void onContainerUnlocked();

        void canSendWanIpRequest();

        void canSendSraRequest();
    }
}
