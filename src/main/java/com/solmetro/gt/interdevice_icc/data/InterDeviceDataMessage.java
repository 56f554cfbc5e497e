package com.solmetro.gt.interdevice_icc.data;

import android.os.Bundle;

import com.solmetro.gt.icc.GTBox;
import com.solmetro.gt.icc.ICCController;

/**
 * The parts of an inter-device data message: its kind and its parameters block.
 */
public final class InterDeviceDataMessage {
    public enum MessageType {
        ERequest, EResponse, EError
    }

    /**
     * The parsed or to-be-sent parameters. The boxes are filled by the JSON parser; an error code
     * of Integer.MIN_VALUE means none was sent.
     */
    public static final class MessageParameters {
        public final GTBox<String> mServiceID = new GTBox<String>(null);
        public final GTBox<String> mRequestID = new GTBox<String>(null);
        public final GTBox<String> mVersion = new GTBox<String>(null);
        public final GTBox<String> mMessage = new GTBox<String>(null);
        public final GTBox<String> mMethod = new GTBox<String>(null);
        public final GTBox<Object> mParamsHolder = new GTBox<Object>(null);
        public final GTBox<Integer> mCode = new GTBox<Integer>(Integer.MIN_VALUE);
        public final GTBox<Boolean> mCustomCode = new GTBox<Boolean>(Boolean.TRUE);
        public String mApplication;
        public String[] mAttachments;
        public Bundle mParamsRaw;
        public ICCController.ForegroundOption mFront;
    }
}
