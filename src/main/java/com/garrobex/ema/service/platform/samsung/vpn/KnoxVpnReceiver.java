/*
 * Waits for a VPN bind result from Knox, listening on both the Knox action and the MDM action for
 * that result. Registration happens in the constructor, so the receiver is live once built and the
 * owner must call unregisterReceivers. Each broadcast overwrites the vendor and bind status, and
 * the listener is called whenever the receiver counts as finished.
 */
package com.garrobex.ema.service.platform.samsung.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import logging.ReportLogger;

/**
 * Receives the VPN bind result broadcasts sent by Knox.
 */
public class KnoxVpnReceiver extends BroadcastReceiver
{
    private final VpnStatusListener listener;
    private final ReportLogger logger;

    private String vendor;
    /**
     * Null until a result broadcast arrives; it is read through getBindStatus, which maps null to
     * false.
     */
    private Boolean bindStatus;

    /**
     * Counts every broadcast delivered, matched or not, and is never reset.
     */
    private int receivedCount;

    public interface VpnStatusListener
    {
        void onVpnStatusChanged();
    }

    public KnoxVpnReceiver(VpnStatusListener listener, Context context)
    {
        this.listener = listener;
        this.logger = ReportLogger.getInstance();
        registerReceivers(context);
        receivedCount = 0;
    }

    private void registerReceivers(Context context)
    {
        // The same receiver object is registered under two filters, one per action.
        context.registerReceiver(this, new IntentFilter("com.samsung.android.knox.intent.action.VPN_BIND_RESULT"));
        logger.log(ReportLogger.debugLevel, getClass(), "Registered receiver for com.samsung.android.knox.intent.action.VPN_BIND_RESULT");

        context.registerReceiver(this, new IntentFilter("com.samsung.android.mdm.VPN_BIND_RESULT"));
        logger.log(ReportLogger.debugLevel, getClass(), "Registered receiver for com.samsung.android.mdm.VPN_BIND_RESULT");
    }

    public void unregisterReceivers(Context context)
    {
        // A single unregisterReceiver call removes this receiver from both filters.
        context.unregisterReceiver(this);
        logger.log(ReportLogger.debugLevel, getClass(), "Unregister receiver for com.samsung.android.knox.intent.action.VPN_BIND_RESULT");
        logger.log(ReportLogger.debugLevel, getClass(), "Unregister receiver for com.samsung.android.mdm.VPN_BIND_RESULT");
    }

    public String getVendor()
    {
        return vendor;
    }

    public Boolean getBindStatus()
    {
        return bindStatus == null ? false : bindStatus;
    }

    public boolean isFinished()
    {
        // Done after any successful bind or once two broadcasts have arrived. For example, failure
        // then failure gives count 1 (not finished) and then count 2 (finished). Success on the
        // first broadcast finishes at once.
        return getBindStatus() || receivedCount == 2;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Counted before the action check, so the count rises even if neither branch matches.
        receivedCount += 1;

        if(intent.getAction().equalsIgnoreCase("com.samsung.android.knox.intent.action.VPN_BIND_RESULT"))
        {
            logger.log(ReportLogger.debugLevel, getClass(), intent.getAction() + " Received");
            vendor = intent.getStringExtra("com.samsung.android.knox.intent.extra.VPN_BIND_VENDOR");
            bindStatus = intent.getBooleanExtra("com.samsung.android.knox.intent.extra.VPN_BIND_STATUS", false);
        }
        else if (intent.getAction().equalsIgnoreCase("com.samsung.android.mdm.VPN_BIND_RESULT"))
        {
            logger.log(ReportLogger.debugLevel, getClass(), intent.getAction() + " Received");
            vendor = intent.getStringExtra("vpn_bind_vendor");
            bindStatus = intent.getBooleanExtra("vpn_bind_status", false);
        }

        if (isFinished()) //received at both broadcast or either broadcast returned bindStatus
        {
            // This may run more than once: after a successful first broadcast, a second one also
            // reaches here, having overwritten the vendor and status.
            listener.onVpnStatusChanged();
        }
    }
}
