// Stand-in for the DPC support library's Constants: the Play Store signing certificates that a
// Play Store package must carry to be trusted. The real certificates are not held here, so no
// installed package matches and the signature checks refuse.
package com.google.android.apps.work.dpcsupport;

import android.content.pm.Signature;

class Constants {
    static final Signature PLAY_STORE_PRIMARY_SIGNATURE = new Signature("00");
    static final Signature PLAY_STORE_SECONDARY_SIGNATURE = new Signature("01");
}
