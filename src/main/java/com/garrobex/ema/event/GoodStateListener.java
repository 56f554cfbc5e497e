/*
 * Turns GD SDK lifecycle events into state changes. Authorization and wipe update the Good
 * activation state in JobDispatcher, with false and true respectively. Authorization and lock set
 * and clear AuthorizationManager's authorized flag. Auth tokens and newly created key pairs are
 * passed to JobDispatcher, and the AuthorizationManager ready signal opens SettingsActivity.
 * Config, policy, entitlement and service updates and token failures are only logged.
 */
package com.garrobex.ema.event;

import dispatch.JobDispatcher;
import auth.AuthorizationManager;
import logging.ReportLogger;

import android.content.Context;
import android.content.Intent;

import com.garrobex.ema.ui.SettingsActivity;
import com.solmetro.gd.GDStateListener;
import com.solmetro.gd.utility.GDAuthTokenCallback;
import com.solmetro.gt.MDMProvider.MDMProviderKeyCreationListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton for GD SDK state, auth token, AuthorizationManager readiness and MDM key creation
 * callbacks. It forwards their results to JobDispatcher and AuthorizationManager.
 */
public class GoodStateListener implements GDStateListener, GDAuthTokenCallback, AuthorizationManager.ReadyCallback, MDMProviderKeyCreationListener {

    private static GoodStateListener instance;
    private final Context context;
    private final ReportLogger logger = ReportLogger.getInstance();

    private GoodStateListener(Context context) {
        this.context = context;
    }

    /**
     * Synchronized lazy creation; the context from the first call is kept for the life of the
     * singleton, and later arguments are ignored.
     */
    public static synchronized GoodStateListener getInstance(Context context) {
        ReportLogger.getInstance().log(ReportLogger.debugLevel, GoodStateListener.class, "Get instance");

        if (instance == null) {
            ReportLogger.getInstance().log(ReportLogger.debugLevel, GoodStateListener.class, "Creating new instance");
            instance = new GoodStateListener(context);
        }

        return instance;
    }

    @Override
    public void onReady() {
        // FLAG_ACTIVITY_NEW_TASK is needed because the stored context need not be an Activity.
        context.startActivity(new Intent(context, SettingsActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onAuthorized() {
        // Note that this state occurs both on initial authorization, and on subsequent
        // authorization events such as on the next application launch. Therefore, the workflow
        // associated with this event should be performed using an "idempotent" approach.

        logger.log(ReportLogger.infoLevel, GoodStateListener.class, "onAuthorized()");

        // Passes false, the counterpart of the true sent from onWiped, before AuthorizationManager
        // is marked authorized; onLocked is what clears that flag again.
        JobDispatcher.getInstance().updateGoodActivationState(context, false);
        AuthorizationManager.getInstance().setAuthorized(true);
    }

    @Override
    public void onGDAuthTokenFailure(int errorCode, String errMsg) {
        logger.log(ReportLogger.infoLevel, GoodStateListener.class, "onGDAuthTokenFailure errorCode = " + errorCode + " errMsg = " + errMsg);
    }

    @Override
    public void onGDAuthTokenSuccess(final String token) {
        logger.log(ReportLogger.infoLevel, GoodStateListener.class, "onGDAuthTokenSuccess()");

        // The token is passed on unchanged; failures reach onGDAuthTokenFailure instead and are
        // only logged, so nothing here retries.
        JobDispatcher.getInstance().deliverGdSdkInfo(context, token);
    }

    @Override
    public void onKeyPairAndCertCreated(HashMap keys) {
        logger.log(ReportLogger.infoLevel, GoodStateListener.class, "onKeyPairAndCertCreated: GD key pair and cert returned from the GD SDK");

        // The raw HashMap from the SDK is forwarded as it is, without its contents being checked
        // here.
        JobDispatcher.getInstance().storeGoodCertAndInit(context, keys);
    }

    @Override
    public void onLocked() {
        logger.log(ReportLogger.debugLevel, GoodStateListener.class, "onLocked()");

        // Only the authorized flag changes on lock; the activation state in JobDispatcher is left
        // as it is.
        AuthorizationManager.getInstance().setAuthorized(false);
    }

    @Override
    public void onUpdateConfig(Map<String, Object> config) {
        logger.log(ReportLogger.debugLevel, GoodStateListener.class, "onUpdateConfig()");
    }

    @Override
    public void onUpdatePolicy(Map<String, Object> policy) {
        logger.log(ReportLogger.debugLevel, GoodStateListener.class, "onUpdatePolicy()");
    }

    @Override
    public void onUpdateEntitlements() {
        logger.log(ReportLogger.debugLevel, GoodStateListener.class, "onUpdateEntitlements()");
    }

    @Override
    public void onUpdateServices() {
        logger.log(ReportLogger.debugLevel, GoodStateListener.class, "onUpdateServices()");
    }

    @Override
    public void onWiped() {
        logger.log(ReportLogger.infoLevel, GoodStateListener.class, "onWiped()");

        // Unlike onLocked, a wipe leaves AuthorizationManager's flag untouched and only records
        // the wiped activation state.
        JobDispatcher.getInstance().updateGoodActivationState(context, true);
    }
}
