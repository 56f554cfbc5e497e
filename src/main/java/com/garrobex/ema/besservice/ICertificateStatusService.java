package com.garrobex.ema.besservice;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

public interface ICertificateStatusService extends IInterface {

    /**
     * Request the status of a certificate.
     *
     * @param serialNumber the serial number of the certificate
     * @param issuer the certificate issuer
     * @param issuerKey the key identifier for the certificate issuer
     * @param crlDistributionPoints a list of certificate revocation list (CRL) distribution points
     * @param response the PendingIntent that receives the result
     * @return a map from a result code to the name of an invalid argument
     */
    public Map requestCertificateStatus(String serialNumber, String issuer, String issuerKey,
            List<String> crlDistributionPoints, PendingIntent response);

    public abstract static class Stub extends Binder implements ICertificateStatusService {

        private static final String DESCRIPTOR = "com.garrobex.ema.besservice.ICertificateStatusService";

        static final int TRANSACTION_requestCertificateStatus = (IBinder.FIRST_CALL_TRANSACTION);


        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_requestCertificateStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    Map result = requestCertificateStatus(data.readString(), data.readString(),
                            data.readString(), data.createStringArrayList(),
                            data.readInt() != 0
                                    ? PendingIntent.CREATOR.createFromParcel(data)
                                    : null);
                    reply.writeNoException();
                    reply.writeMap(result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
