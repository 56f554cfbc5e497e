/*
 * Lazily created single GD state listener and auth token callback, which
 * DeviceInfoHelper.registerStateListener installs with GDAndroid.
 */
package com.garrobex.intunedeviceinfolib.utility;

import com.solmetro.gd.GDStateListener;
import com.solmetro.gd.utility.GDAuthTokenCallback;

import java.util.Map;

public class GDStateHandler implements GDStateListener, GDAuthTokenCallback {

    private static GDStateHandler _instance = null;

    /**
     * Synchronized, so concurrent first calls still create only one instance and every caller gets
     * that same object.
     */
    public synchronized static GDStateHandler getInstance() {
        if(_instance==null) {
            _instance = new GDStateHandler();
        }
        return _instance;
    }

    @Override
    public void onAuthorized() {

    }

    @Override
    public void onLocked() {

    }

    @Override
    public void onWiped() {

    }

    @Override
    public void onUpdateServices() {

    }

    @Override
    public void onUpdatePolicy(Map<String, Object> map) {

    }

    @Override
    public void onUpdateEntitlements() {

    }

    @Override
    public void onUpdateConfig(Map<String, Object> map) {

    }

    @Override
    public void onGDAuthTokenSuccess(String authToken) {

    }

    @Override
    public void onGDAuthTokenFailure(int i, String s) {

    }
}
