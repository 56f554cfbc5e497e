package com.solmetro.gt.interdevice_icc;

import com.solmetro.gt.icc.IccCommand;

/**
 * Outcome of the messages sent to another device.
 */
public interface InterDeviceMessageListener {
    /**
     * @param aError 1 on success, an error code otherwise.
     */
    void onMessageSentResult(IccCommand aCommand, int aError);

    void onMessageAcknowledgementError(String aConnectionID);
}
