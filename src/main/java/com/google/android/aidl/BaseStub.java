package com.google.android.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base of a generated AIDL stub: checks the interface token, then hands the call to
 * {@link #hodoor}, which the stub overrides to read arguments and write the reply.
 */
public class BaseStub extends Binder implements IInterface {
    protected BaseStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** Handles one transaction code; false when the code is not known. */
    protected boolean hodoor(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }

    /** Called after the arguments are read: nothing may be left unread in the request. */
    protected void Hodoor(Parcel data) {
        if (data.dataAvail() > 0) {
            throw new IllegalArgumentException("Parcel has " + data.dataAvail() + " unread bytes");
        }
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(getInterfaceDescriptor());
        return hodoor(code, data, reply, flags);
    }
}
