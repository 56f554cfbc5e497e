package com.solmetro.gd.icc;

/**
 * Service side of GD inter-container communication: messages and attachments arriving from other GD
 * applications, and confirmation of messages sent.
 */
public interface GDServiceListener {

    void onReceiveMessage(String application, String service, String version, String method, Object params,
                          String[] attachments, String requestID);

    void onMessageSent(String application, String requestID, String[] attachments);

    void onReceivingAttachments(String application, int numberOfAttachments, String requestID);

    void onReceivingAttachmentFile(String application, String path, long size, String requestID);
}
