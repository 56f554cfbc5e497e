package com.solmetro.gt.interdevice_icc.data;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds a received message's parameters while its attachment files arrive, with the file each
 * attachment was saved to.
 */
public class InterDeviceMessageHolder {
    private InterDeviceDataMessage.MessageParameters mParameters;
    private final Map<String, String> mAttachmentFilenames = new LinkedHashMap<String, String>();

    public InterDeviceDataMessage.MessageParameters getMessageParameters() {
        return mParameters;
    }

    public void setMessageParameters(InterDeviceDataMessage.MessageParameters parameters) {
        mParameters = parameters;
    }

    public void setRequestID(String requestID) {
    }

    /** An error code makes an error; otherwise a service ID makes a request, none a response. */
    public InterDeviceDataMessage.MessageType getMessageType() {
        if (mParameters.mCode.getValue().intValue() != Integer.MIN_VALUE) {
            return InterDeviceDataMessage.MessageType.EError;
        }
        return mParameters.mServiceID.getValue() != null
                ? InterDeviceDataMessage.MessageType.ERequest
                : InterDeviceDataMessage.MessageType.EResponse;
    }

    public void addAttachmentFilename(String attachmentName, String attachmentFile) {
        mAttachmentFilenames.put(attachmentName, attachmentFile);
    }

    public String getAttachmentFilenameValue(String attachmentName) {
        return mAttachmentFilenames.get(attachmentName);
    }

    public Collection<String> getAttachmentFilenames() {
        return mAttachmentFilenames.values();
    }
}
