package com.garrobex.intunedeviceinfolib.utility;

import android.content.SharedPreferences;

import com.garrobex.intunedeviceinfolib.DeviceDataModel;
import com.garrobex.intunedeviceinfolib.IDIServiceProvider;
import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDSharedPreferencesImpl;
import com.solmetro.gd.file.File;

import kotlin.coroutines.Continuation;

/**
 * Helper class to perform initial checks related to Application startup and library initialization
 */
public final class DeviceInfoHelper {

    /**
     * Registers the shared singleton, so every call installs the same listener object.
     */
    public final void registerStateListener() {
        GDAndroid.getInstance().setGDStateListener(GDStateHandler.getInstance());
    }

    public final void initLogging() {
        IntuneDeviceInfoLog.initGdLogging();
    }
    /**
     * method to set shared preference to true if the User is entitled.
     */
    public final void setEntitled(boolean isEntitled) {
        // Mode 0 goes straight to the preferences implementation.
        SharedPreferences prefs =  getPreferences(Constants.INTUNE_PREFERENCES, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Constants.INTUNE_ENTITLED_KEY, isEntitled);
        // apply returns before the value is persisted and reports no failure.
        editor.apply();
    }

    /**
     * Continuation style: the return value is either the result or a suspension marker, and the
     * Boolean arrives through cont. fetchServiceStatus takes the token before the user ID.
     */
    public final Object queryServiceStatus(String userId, String authToken, Continuation<? super Boolean> cont) {
        return IDIServiceProvider.INSTANCE.getServiceCommunicationManager().fetchServiceStatus(authToken, userId, cont);
    }
    /**
     * Method to check if Intune feature is entitled or not.
     *
     * @return true  - if the user is entitled.
     *         false - if the user is not entitled.
     */
    public final boolean isEntitled() {
        SharedPreferences prefs =  getPreferences(Constants.INTUNE_PREFERENCES, 0);
        // Defaults to false when the flag was never written.
        return prefs.getBoolean(Constants.INTUNE_ENTITLED_KEY, false);   //return false if not set
    }

    /**
     * Method to check if MSAL Help Screen has been shown to user or not
     *
     * @return true  - if MSAL Help Screen is already shown to user
     *         false - if MSAL Help Screen has not been shown to user
     */
    public final boolean isHelpScreenShown() {
        SharedPreferences prefs =  getPreferences(Constants.INTUNE_PREFERENCES, 0);
        return prefs.getBoolean(Constants.MSAL_HELP_SCREEN_SHOWN_KEY, false);  //return false if not set
    }

    /**
     * Method to set shared preference to true if MSAL Help Screen is shown. Prerequisite: None
     */
    public final void setHelpScreenShown() {
        SharedPreferences prefs =  getPreferences(Constants.INTUNE_PREFERENCES, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Constants.MSAL_HELP_SCREEN_SHOWN_KEY, true);
        editor.apply();
    }

    /**
     * Below method is to get Device Data model from IDI Server
     */
    public final Object getDeviceData(Continuation<? super DeviceDataModel> cont) {
        // Same continuation style. The DeviceDataModel is delivered through cont.
        return IDIServiceProvider.INSTANCE.getServiceCommunicationManager().fetchDeviceData(cont);
    }

    /**
     * Method to get a private Shared Preference backed by a GD file.
     *
     * @param fileName   - The name of the file in the secure storage.
     * @param fileAccess - the access mode passed to the preferences implementation.
     * @return  SharedPreferences - access to shared preference object
     */
    public final SharedPreferences getPreferences(String fileName, int fileAccess) {
        // Each call builds a new File and preferences object over the same named secure file;
        // nothing is cached.
        File file =  new File(fileName);
        return new GDSharedPreferencesImpl(file, fileAccess);
    }
}
