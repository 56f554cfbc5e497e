/*
 * Kiosk exception that always carries ERROR_CERT_STORE_NOT_READY with the caller's message.
 */
package kiosk;

import com.garrobex.emalib.util.ErrorCode;

public class CertStoreNotReadyException extends KioskException {
    public CertStoreNotReadyException(String message) {
        super(ErrorCode.ERROR_CERT_STORE_NOT_READY,message);
    }

}
