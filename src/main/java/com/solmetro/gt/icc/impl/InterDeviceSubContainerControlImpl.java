/*
 * Forwards sub-container activation calls and two listeners to an InterDeviceManager obtained at
 * construction. Each listener setter accepts one listener per instance and passes it straight to
 * the manager. The activation calls pass their arguments through unchanged and return nothing.
 */
package com.solmetro.gt.icc.impl;

import com.solmetro.gt.icc.InterDeviceConnectedListener;
import com.solmetro.gt.icc.InterDeviceSubContainerControl;
import com.solmetro.gt.icc.InterDeviceSubContainerControlListener;
import com.solmetro.gt.icc.ListenerAlreadySetException;
import com.solmetro.gt.interdevice_icc.InterDeviceActivationControlInterface;
import com.solmetro.gt.interdevice_icc.InterDeviceManager;
import com.solmetro.gt.ndkproxy.util.GTLog;

/**
 * 
 * Implementation of InterDeviceSubContainerControl which forwards
 * listeners and requests to the InterDeviceManager.
 *
 */
public class InterDeviceSubContainerControlImpl implements InterDeviceSubContainerControl
{

    private static final String TAG = "InterDeviceSubContainerControlImpl";

    private InterDeviceManager mInterDeviceManager;

    InterDeviceConnectedListener mDeviceConnectedListener;

    InterDeviceSubContainerControlListener mSubContainerControlListener;

    public InterDeviceSubContainerControlImpl()
    {
        // The manager comes from InterDeviceManager.createInstance rather than from the caller, so
        // it is available from construction on and no setter is needed.
        mInterDeviceManager = InterDeviceManager.createInstance();
    }

    @Override
    public void setDeviceConnectedListener(InterDeviceConnectedListener listener) throws ListenerAlreadySetException
    {
        // Only the first connected listener is accepted; later calls throw before the manager is
        // touched.
        if (this.mDeviceConnectedListener != null)
            throw new ListenerAlreadySetException();

        this.mDeviceConnectedListener = listener;

        // Forwarded at once, since the manager already exists.
        mInterDeviceManager.setInterDeviceConnectedListener(listener);
    }

    @Override
    public void setSubContainerControlListener(InterDeviceSubContainerControlListener listener)
            throws ListenerAlreadySetException
    {
        // Same single-assignment rule as the connected listener.
        if (this.mSubContainerControlListener != null)
            throw new ListenerAlreadySetException();

        this.mSubContainerControlListener = listener;

        mInterDeviceManager.setInterDeviceSubContainerListener(listener);

    }

    @Override
    public void startSubContainerActivation(String appName)
    {
        GTLog.DBGPRINTF(16, TAG, "startSubContainerActivation appName ()=" + appName + "\n");
        mInterDeviceManager.startSubContainerActivation(appName);
    }

    @Override
    public void userActivationCodeResponse(String appName,
            InterDeviceActivationControlInterface.ValidationCodeResponse validationCodeResponse)
    {
        // The user's activation code response is forwarded as a validation code response for the
        // same app name.
        mInterDeviceManager.userValidationCodeResponse(appName, validationCodeResponse);
    }

}
