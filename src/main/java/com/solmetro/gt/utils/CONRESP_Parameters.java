package com.solmetro.gt.utils;

import java.util.Map;

/**
 * The annotations of a received CON_RESP (or error response), read by processConResp and
 * processErrorResponse. A key that is missing or holds a value of another type is left null.
 * isAuth and isConnect start false; processConResp sets them from the fields present.
 */
public final class CONRESP_Parameters {
    // Present only when the peer answers with an error
    public Integer code;
    public String message;
    public boolean authError;
    public String requestId;

    // Authorize part
    public byte[] clientPublic;
    public byte[] securePackage;
    public Boolean authEnterpriseUserMatch;
    public Object featureSet;
    public String migrationEnrolAddress;

    // Connect part
    public byte[] serverCert;
    public Integer port;

    public Boolean enterpriseUserMatch;
    public Boolean strictEnterpriseUserMatch;

    // Inter-device only: the answering node, the authorisation sequence number echoed back and the
    // signatures made with the link key
    public String gdwear_nodeID;
    public String clientPublicHash;
    public int sequenceNumber;
    public String sequenceNumberHash;

    public boolean isAuth;
    public boolean isConnect;

    private CONRESP_Parameters() {
    }

    public static CONRESP_Parameters getInstance(Map<String, Object> annotations) {
        CONRESP_Parameters params = new CONRESP_Parameters();

        final Object annotationCode = annotations.get("code");
        params.code = annotationCode instanceof Integer ? (Integer) annotationCode : null;

        final Object annotationMessage = annotations.get("message");
        params.message = annotationMessage instanceof String ? (String) annotationMessage : null;

        final Object annotationAuthError = annotations.get("authError");
        params.authError = annotationAuthError instanceof Boolean ? (Boolean) annotationAuthError : false;

        final Object annotationReqId = annotations.get("requestId");
        params.requestId = annotationReqId instanceof String ? (String) annotationReqId : null;

        final Object annotationClientPublic = annotations.get("clientPublic");
        params.clientPublic = annotationClientPublic instanceof byte[] ? (byte[]) annotationClientPublic : null;

        final Object annotationSecurePackage = annotations.get("securePackage");
        params.securePackage = annotationSecurePackage instanceof byte[] ? (byte[]) annotationSecurePackage : null;

        final Object annotationAuthEUM = annotations.get("authEnterpriseUserMatch");
        params.authEnterpriseUserMatch = annotationAuthEUM instanceof Boolean ? (Boolean) annotationAuthEUM : null;

        params.featureSet = annotations.get("featureSet");

        final Object annotationEnrolAddress = annotations.get("enrolAddress");
        params.migrationEnrolAddress = annotationEnrolAddress instanceof String ? (String) annotationEnrolAddress
                : null;

        final Object annotationServerCert = annotations.get("serverCert");
        params.serverCert = annotationServerCert instanceof byte[] ? (byte[]) annotationServerCert : null;

        final Object annotationPort = annotations.get("port");
        params.port = annotationPort instanceof Integer ? (Integer) annotationPort : null;

        final Object annotationEUM = annotations.get("enterpriseUserMatch");
        params.enterpriseUserMatch = annotationEUM instanceof Boolean ? (Boolean) annotationEUM : null;

        final Object annotationStrictEUM = annotations.get("strictEnterpriseUserMatch");
        params.strictEnterpriseUserMatch = annotationStrictEUM instanceof Boolean ? (Boolean) annotationStrictEUM
                : null;

        final Object annotationNodeID = annotations.get("gdwear_nodeID");
        params.gdwear_nodeID = annotationNodeID instanceof String ? (String) annotationNodeID : null;

        final Object annotationClientPublicHash = annotations.get("clientPublicHash");
        params.clientPublicHash = annotationClientPublicHash instanceof String ? (String) annotationClientPublicHash
                : null;

        final Object annotationSequenceNumber = annotations.get("sequenceNumberKey");
        params.sequenceNumber = annotationSequenceNumber instanceof Integer ? (Integer) annotationSequenceNumber : 0;

        final Object annotationSequenceNumberHash = annotations.get("sequenceNumberHashKey");
        params.sequenceNumberHash = annotationSequenceNumberHash instanceof String ? (String) annotationSequenceNumberHash
                : null;

        return params;
    }
}
