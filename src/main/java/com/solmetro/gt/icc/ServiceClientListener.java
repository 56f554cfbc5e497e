package com.solmetro.gt.icc;

import android.os.Bundle;

import com.solmetro.gt.util.ByteArrayBuffer;

/**
 * Client side of an ICC service: supplies the connection credentials and receives the replies,
 * errors and attachments of the services it called.
 */
public interface ServiceClientListener {
    boolean onReadyToConnect(String application, ByteArrayBuffer certificate, ByteArrayBuffer key,
            ByteArrayBuffer dsid, GTInteger enterpriseUserNumber);

    boolean onConnected(String application, byte[] peerCertificate, byte[] expectedCertificate,
            boolean enterpriseUserMatch);

    boolean verifyEnterpriseUserNumber(byte[] certificate);

    void onConnectionError(String application, int code, String message, String requestID);

    void onReceiveMessage(String application, Bundle params, String[] attachments, String requestID);

    void onMessageSent(String application, String requestID, String[] attachments);

    boolean onReadyToSendAttachmentData(byte[] data, GTInteger bytesRead, String fileName, GTInteger position,
            boolean lastOne, String requestID);

    boolean onReceiveAttachmentData(byte[] data, int length, String fileName, boolean lastOne, String requestID);

    void onReceivingAttachments(String application, int number, String requestID);

    void onReceivingAttachmentFile(String application, String fileName, long size, String requestID);
}
