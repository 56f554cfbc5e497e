/*
 * Routes each inter-device control call to an optional wearable support library that is found at
 * runtime. When the single instance is built, it tries to load a named class through the
 * application class loader and call that class's static createInstance, and keeps the result as
 * mWearableInterface. Each overridden method checks that interface first and throws an Error if it
 * is absent; otherwise it forwards the arguments and returns the result unchanged.
 * isWearableFrameworkSupported lets callers test for the library, and retry loading it, before
 * they make any forwarding call.
 */
package com.solmetro.gt.interdevice_icc;

import android.os.Bundle;

import com.solmetro.gt.context.GTBaseContext;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

public class InterDeviceHardwareAdaptor extends InterDeviceControl {
    /**
     * Created on the first createInstance call and returned on every later one.
     */
    private static InterDeviceHardwareAdaptor _instance = null;

    private final static String TAG = InterDeviceHardwareAdaptor.class.getSimpleName();

    private Class mWearableControlClass = null;
    private InterDeviceControl mWearableInterface = null;

    private InterDeviceHardwareAdaptor() {
        GTLog.DBGPRINTF(16, TAG, "InterDeviceHardwareAdaptor()\n");

        attemptToLinkWearableLibrary();

    }

    // Loads the optional wearable support library by reflection; leaves mWearableInterface null if absent
    private void attemptToLinkWearableLibrary()
    {
        GTLog.DBGPRINTF(16, TAG, "attemptToLinkWearableLibrary()\n");
        try
        {
            // Requires GTBaseContext to already have an application context; the class is looked
            // up only by its fully qualified name.
            mWearableControlClass = GTBaseContext.getInstance().getApplicationContext().getClassLoader().loadClass("com.solmetro.gt.wearsupport.GTWearInterDeviceControl");

            Method mthd = mWearableControlClass.getMethod("createInstance");

            // invoke with a null receiver calls createInstance as a static method. If the result
            // is not an InterDeviceControl, the cast throws ClassCastException, which the
            // Exception handler below catches.
            mWearableInterface = (InterDeviceControl)mthd.invoke(null);

            GTLog.DBGPRINTF(16, TAG, "attemptToLinkWearableLibrary() SUCCESS\n");
        }
        catch(ClassNotFoundException e)
        {
            GTLog.DBGPRINTF(12, TAG, "ClassNotFoundException()\n");
            GTLog.DBGPRINTF(16, TAG, "attemptToLinkWearableLibrary() FAILURE\n");
        }
        catch(IllegalAccessException e)
        {
            GTLog.DBGPRINTF(12, TAG, "IllegalAccessException()\n");
            GTLog.DBGPRINTF(16, TAG, "attemptToLinkWearableLibrary() FAILURE\n");
        }
        catch(NoSuchMethodException e)
        {
            GTLog.DBGPRINTF(12, TAG, "NoSuchMethodException()\n");
            GTLog.DBGPRINTF(16, TAG, "attemptToLinkWearableLibrary() FAILURE\n");
        }
        catch(InvocationTargetException e)
        {
            GTLog.DBGPRINTF(12, TAG, "InvocationTargetException()\n");
            GTLog.DBGPRINTF(16, TAG, "attemptToLinkWearableLibrary() FAILURE\n");
        }
        catch(Exception e)
        {
            GTLog.DBGPRINTF(12, TAG, "Exception()" + e.toString() + "\n");
            GTLog.DBGPRINTF(16, TAG, "attemptToLinkWearableLibrary() FAILURE\n");
        }
        catch(Error err)
        {
            GTLog.DBGPRINTF(12, TAG, "Error()" + err.toString() + "\n");
            GTLog.DBGPRINTF(16, TAG, "attemptToLinkWearableLibrary() FAILURE\n");
        }

    }

    private void checkWearableInterface() {
        if (mWearableInterface == null) {
            GTLog.DBGPRINTF(12, TAG, "Wearable Interface is NULL\n");
            // This is an Error rather than an exception, so callers that catch only Exception do
            // not stop it; calling isWearableFrameworkSupported first avoids this path.
            throw new Error("Error - GD Wearable Support Library not linked");
        }
    }

    public static InterDeviceHardwareAdaptor createInstance() {
    		
        if (_instance == null)
        {
            _instance = new InterDeviceHardwareAdaptor();
        }
        return _instance;
    }

    @Override
    public int connect() {
        checkWearableInterface();
        return mWearableInterface.connect();
    }

    @Override
    public void disconnect() {
        checkWearableInterface();
        mWearableInterface.disconnect();
    }

    @Override
    public Collection<InterDeviceObject> getConnectedNodes() {
        checkWearableInterface();
        return mWearableInterface.getConnectedNodes();
    }

    @Override
    public InterDeviceObject getLocalNode() {
        checkWearableInterface();
        return mWearableInterface.getLocalNode();
    }

    public boolean isWearableFrameworkSupported() {
        boolean retVal = false;
        if (mWearableInterface == null) {
            // retVal stays false on this path even if the retry links the library. A later call
            // then finds mWearableInterface set and returns true.
            attemptToLinkWearableLibrary();
        } else {
            retVal = true;
        }

        if (retVal)
        {
            GTLog.DBGPRINTF(14, TAG, "isWearableFrameworkSupported() true\n");
        }
        else
        {
            GTLog.DBGPRINTF(14, TAG, "isWearableFrameworkSupported() false\n");
        }

        return retVal;
    }

    @Override
    public void registerCallbackInterface(InterDeviceControlCallbackInterface inCB) {
        checkWearableInterface();
        mWearableInterface.registerCallbackInterface(inCB);
    }

    @Override
    public void registerDeviceConnectedCallbackInterface(InterDeviceConnectedCallbackInterface deviceConnectedInterface)
    {
        checkWearableInterface();
        mWearableInterface.registerDeviceConnectedCallbackInterface(deviceConnectedInterface);
    }

    @Override
    public int sendMessage(String inPath, Bundle messageContent) {
        checkWearableInterface();
        return mWearableInterface.sendMessage(inPath, messageContent);
    }

    @Override
    public int sendMessage(String inMsgPath, String key, String value, String messageID) {
        checkWearableInterface();
        return mWearableInterface.sendMessage(inMsgPath, key, value, messageID);
    }

    @Override
    public int sendMessageToNode(String nodeID, String inPath, Bundle messageContent) {
        checkWearableInterface();
        return mWearableInterface.sendMessageToNode(nodeID, inPath, messageContent);
    }

    @Override
    public int sendMessageToNode(String nodeID, String inMsgPath, String key, String value, String messageID) {
        checkWearableInterface();
        return mWearableInterface.sendMessageToNode(nodeID, inMsgPath, key, value, messageID);
    }

    @Override
    public void setup() {
        checkWearableInterface();
        mWearableInterface.setup();
    }
}
