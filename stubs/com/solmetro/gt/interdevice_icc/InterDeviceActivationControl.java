// Stand-in for the GT SDK's inter-device activation control (the pairing handshake that links a
// sub container on a second device to the main container), which is not in the tree. No pairing
// can be made: every activation it is asked to start or to answer ends at once as failed, reported
// to the InterDeviceManager that created it.
package com.solmetro.gt.interdevice_icc;

import android.os.Messenger;

import com.solmetro.gt.containercomms.invoke.SideChannelSignallingServiceImpl;

import java.util.Map;

final class InterDeviceActivationControl implements InterDeviceActivationControlInterface {
    private static final String NOT_AVAILABLE = "Inter-device activation not available";

    private final InterDeviceManager mInterDeviceManager;

    InterDeviceActivationControl(Messenger serviceMessenger, SideChannelSignallingServiceImpl sideChannel,
                                 InterDeviceManager interDeviceManager, boolean initiatingDevice) {
        mInterDeviceManager = interDeviceManager;
    }

    @Override
    public void startSubContainerActivation(String aSuggestedAppName) {
        mInterDeviceManager.activationResult(false, NOT_AVAILABLE, 503, null);
    }

    @Override
    public boolean processSubContainerActivation(String aAppName, String aUIMessageName, String aDescription, Map<String, Object> aAnnotations) {
        mInterDeviceManager.activationResult(false, NOT_AVAILABLE, 503, null);
        return false;
    }

    @Override
    public void userValidationCodeResponse(String aValidationCode, ValidationCodeResponse aResponse) {
        mInterDeviceManager.activationResult(false, NOT_AVAILABLE, 503, null);
    }

    // Nothing is held between calls, so there is nothing to reset.
    @Override
    public void resetActivationControl() {
    }
}
