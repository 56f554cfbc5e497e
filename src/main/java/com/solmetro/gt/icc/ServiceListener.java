package com.solmetro.gt.icc;

import android.os.Bundle;

import com.solmetro.gt.util.ByteArrayBuffer;

/**
 * Server side of an ICC service: receives connection requests, messages and attachments from
 * client apps, and hears how its own sends went.
 */
public interface ServiceListener {
    boolean onReceivedConnectionRequest(String application, ByteArrayBuffer certificate, ByteArrayBuffer key,
            ByteArrayBuffer dsid, GTInteger enterpriseUserNumber);

    boolean onConnected(String application, byte[] peerCertificate, byte[] expectedCertificate,
            boolean enterpriseUserMatch);

    void onConnectionError(String application, int code, String message, String requestID);

    void onReceiveMessage(String application, String serviceID, String version, String method, Bundle params,
            String[] attachments, String requestID);

    void onMessageSent(String application, String requestID, String[] attachments);

    boolean onReadyToSendAttachmentData(byte[] data, GTInteger bytesRead, String fileName, GTInteger position,
            boolean lastOne, String requestID);

    boolean onReceiveAttachmentData(byte[] data, int length, String fileName, boolean lastOne, String requestID);

    void onReceivingAttachments(String application, int number, String requestID);

    void onReceivingAttachmentFile(String application, String fileName, long size, String requestID);
}
