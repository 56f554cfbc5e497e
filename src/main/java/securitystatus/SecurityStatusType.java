/*
 * Two kinds of security status: BIS status and certificate status.
 */
package securitystatus;

public enum SecurityStatusType {
    BIS_STATUS,
    CERTIFICATE_STATUS;
}
