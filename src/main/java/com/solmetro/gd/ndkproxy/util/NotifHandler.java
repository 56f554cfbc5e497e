/*
 * Forwards configuration, resume, sleep and status-update calls to the MtdNotifier singleton.
 * Every method passes the application context from GTBaseContext to the notifier, not the Context
 * argument it receives. init is native.
 */
package com.solmetro.gd.ndkproxy.util;

import android.content.Context;

import com.garrobex.security.mtd.MTDScan$Status;
import com.garrobex.security.mtd.MTDScan$Type;
import com.solmetro.gd.mtd.MtdNotifier;
import com.solmetro.gt.context.GTBaseContext;

public class NotifHandler {

    protected native void init();

    void checkConfig(Context context) {
        MtdNotifier.getInstance().checkConfig(GTBaseContext.getInstance().getApplicationContext());
    }

    void resume(Context context) {
        MtdNotifier.getInstance().resume(GTBaseContext.getInstance().getApplicationContext());
    }

    void sleep(Context context) {
        MtdNotifier.getInstance().sleep(GTBaseContext.getInstance().getApplicationContext());
    }

    /**
     * The type and status codes each go through their fromCode lookup before the notifier is asked
     * to update its status.
     */
    void updateStatusByValues(Context context, int type, int status) {
        MtdNotifier notifier = MtdNotifier.getInstance();
        Context applicationContext = GTBaseContext.getInstance().getApplicationContext();
        MTDScan$Type.fromCode(type);
        MTDScan$Status.fromCode(status);
        notifier.updateStatus(applicationContext);
    }
}
