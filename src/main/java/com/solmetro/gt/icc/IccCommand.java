package com.solmetro.gt.icc;

/**
 * The commands of the ICC protocol, each sent under its own name.
 */
public enum IccCommand {
    CON_REQ,
    CON_RESP,
    ACT_REQ,
    ACT_RESP,
    CSR_REQ,
    CSR_RESP,
    FRONT,
    FRONT_RESP,
    ERROR,
    STREAM_PUSH,
    CHANGE_PASSWORD,
    REAUTH_REQ,
    REAUTH_RESP,
    INTER_DEVICE_CON_REQ,
    INTER_DEVICE_CON_RESP,
    INTER_DEVICE_CONTROL,
    INTER_DEVICE_DATA,
    INTER_DEVICE_POLICY,
    INTER_DEVICE_ACT;

    public String toStr() {
        return name();
    }
}
