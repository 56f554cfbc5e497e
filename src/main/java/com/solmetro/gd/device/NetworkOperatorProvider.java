package com.solmetro.gd.device;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Name of the mobile network operator the device is registered on.
 */
public class NetworkOperatorProvider {

    private final Context context;

    public NetworkOperatorProvider(Context context) {
        this.context = context;
    }

    /**
     * Empty when the device is on no mobile network.
     */
    public String getOperatorName() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operatorName = tm.getNetworkOperatorName();
        return (operatorName != null) ? operatorName : "";
    }
}
