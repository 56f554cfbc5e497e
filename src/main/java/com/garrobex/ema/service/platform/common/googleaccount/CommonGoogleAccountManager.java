/*
 * Lets an account remover block until a result broadcast arrives. The nested receiver listens for
 * one action, stores the boolean result and the intent extras in static fields, and opens a shared
 * ConditionVariable. It then unregisters itself. Subclasses call resetResult before starting an
 * operation, then waitForResult or waitForDefaultResult until the receiver signals or the timeout
 * passes. Because the gate and the result are static, every instance shares one pending result.
 */
package com.garrobex.ema.service.platform.common.googleaccount;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ConditionVariable;

import com.garrobex.ema.eventinterface.receiver.EmaBroadcastReceiver;

import account.AccountRemover;

import broadcast.BroadcastRegistrar;

import logging.ReportLogger;

/**
 * Base class for Google account managers that wait for a result broadcast.
 */
public abstract class CommonGoogleAccountManager implements AccountRemover {
    protected final String accountType;
    protected final Context context;
    protected final ComponentName component;
    protected final ReportLogger logger = ReportLogger.getInstance();
    /**
     * Static, so all instances and the receiver share one gate. Once opened, it releases every
     * waiter until close() is called again.
     */
    protected static final ConditionVariable resultCondition = new ConditionVariable();
    protected static boolean googleAccountResult;
    protected static Bundle resultExtras;

    protected CommonGoogleAccountManager(final Context context, final ComponentName component, String accountType) {
        this.context = context;
        this.component = component;
        this.accountType = accountType;
    }

    public static class ResumeActivationReceiver extends EmaBroadcastReceiver {

        public void register(final Context context) {
            final IntentFilter intentFilter = new IntentFilter("ACTION.SET_GOOGLE_ACCOUNT_RESULT_AND_RESUME");
            BroadcastRegistrar.getInstance(context).registerReceiver(this, intentFilter);
        }

        @Override
        protected boolean matchesAction(Intent intent) {
            return ("ACTION.SET_GOOGLE_ACCOUNT_RESULT_AND_RESUME").equalsIgnoreCase(intent.getAction());
        }

        @Override
        public void onEventReceived(final Context context, final Intent intent) {
            boolean result = intent.getBooleanExtra("googleAccountResultKey", false);
            // Extras are stored before signalling, so a waiter woken by signalResult can already
            // read them.
            resultExtras = intent.getExtras();

            signalResult(result);
            // The receiver unregisters after the first result, so a later broadcast is only seen
            // after register is called again.
            BroadcastRegistrar.getInstance(context).unregisterReceiver(this);
        }
    }

    protected static void signalResult(boolean result) {
        // The result is written before open(), so a thread released from block() sees the new
        // value and not the previous one.
        googleAccountResult = result;
        resultCondition.open();
    }

    protected void waitForResult(long timeoutMillis) {
        // The boolean from block() is ignored, so on timeout callers just read whatever
        // googleAccountResult already held.
        resultCondition.block(timeoutMillis);
    }

    protected void waitForDefaultResult() {
        // 600000 ms is ten minutes.
        resultCondition.block(600000L);
    }

    protected void resetResult() {
        // Must run before the operation starts. Otherwise a gate left open by an earlier signal
        // makes the next wait return at once with stale data.
        resultCondition.close();
        googleAccountResult = false;
    }

}
