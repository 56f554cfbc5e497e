package com.solmetro.gt.utils;

import java.util.Map;

/**
 * The annotations of a received CON_REQ, read once by processConReq. A key that is missing or holds
 * a value of another type is left null.
 */
public final class CONREQ_Parameters {
    public Boolean connect;
    public Boolean authorize;
    public String requestId;
    // Certificate of the requesting side, kept on the connection
    public byte[] clientCert;
    public Integer enterpriseUserNumber;
    public Integer migratedFrom;
    // Public key of the requesting side for the key exchange
    public byte[] serverPublic;

    // Inter-device only: the sending node, the authorisation sequence number, the client library
    // version and the signatures over them made with the link key
    public String gdwear_nodeID;
    public int sequenceNumber;
    public String sequenceNumberHash;
    public String gdClientVersion;
    public String gdClientVersionHash;
    public String serverPublicHash;

    private CONREQ_Parameters() {
    }

    public static CONREQ_Parameters getInstance(Map<String, Object> annotations) {
        CONREQ_Parameters params = new CONREQ_Parameters();

        final Object annotationConnect = annotations.get("connect");
        params.connect = annotationConnect instanceof Boolean ? (Boolean) annotationConnect : null;

        final Object annotationAuthorize = annotations.get("authorize");
        params.authorize = annotationAuthorize instanceof Boolean ? (Boolean) annotationAuthorize : null;

        final Object annotationReqId = annotations.get("requestId");
        params.requestId = annotationReqId instanceof String ? (String) annotationReqId : null;

        final Object annotationClientCert = annotations.get("clientCert");
        params.clientCert = annotationClientCert instanceof byte[] ? (byte[]) annotationClientCert : null;

        final Object annotationEUN = annotations.get("enterpriseUserNumber");
        params.enterpriseUserNumber = annotationEUN instanceof Integer ? (Integer) annotationEUN : null;

        final Object annotationMigratedFrom = annotations.get("migratedFrom");
        params.migratedFrom = annotationMigratedFrom instanceof Integer ? (Integer) annotationMigratedFrom : null;

        final Object annotationServerPublic = annotations.get("serverPublic");
        params.serverPublic = annotationServerPublic instanceof byte[] ? (byte[]) annotationServerPublic : null;

        final Object annotationNodeID = annotations.get("gdwear_nodeID");
        params.gdwear_nodeID = annotationNodeID instanceof String ? (String) annotationNodeID : null;

        final Object annotationSequenceNumber = annotations.get("sequenceNumberKey");
        params.sequenceNumber = annotationSequenceNumber instanceof Integer ? (Integer) annotationSequenceNumber : 0;

        final Object annotationSequenceNumberHash = annotations.get("sequenceNumberHashKey");
        params.sequenceNumberHash = annotationSequenceNumberHash instanceof String ? (String) annotationSequenceNumberHash
                : null;

        final Object annotationClientVersion = annotations.get("gdClientVersion");
        params.gdClientVersion = annotationClientVersion instanceof String ? (String) annotationClientVersion : null;

        final Object annotationClientVersionHash = annotations.get("gdClientVersionHash");
        params.gdClientVersionHash = annotationClientVersionHash instanceof String ? (String) annotationClientVersionHash
                : null;

        final Object annotationServerPublicHash = annotations.get("serverPublicHash");
        params.serverPublicHash = annotationServerPublicHash instanceof String ? (String) annotationServerPublicHash
                : null;

        return params;
    }
}
