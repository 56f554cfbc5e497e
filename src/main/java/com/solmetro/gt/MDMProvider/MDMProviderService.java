/*
 * Defines a two-method Binder interface, with a Stub base class for the serving side and a private
 * proxy for callers in other processes. A caller turns an IBinder into the interface with
 * asInterface, which returns the local object when it lives in this process and otherwise wraps
 * the binder in the proxy. The proxy writes the descriptor token and the arguments into a Parcel
 * and transacts with code 1 or 2. On the serving side, onTransact checks the token, reads the
 * arguments in the same order, calls the abstract method and writes the reply. One process-wide
 * fallback implementation can be registered, and the proxy uses it when a transaction is not
 * handled.
 */
package com.solmetro.gt.MDMProvider;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MDMProviderService extends IInterface {
    /**
     * Interface token written at the head of each request and checked by enforceInterface on the
     * receiving side, so both ends must use the same string.
     */
    String DESCRIPTOR = "com.solmetro.gt.MDMProvider.MDMProviderService";

    Bundle getStatusUpdate(byte[] data) throws RemoteException;
    void setEnrollmentKey(String first, String second, String third) throws RemoteException;


    abstract class Stub extends Binder implements MDMProviderService {
        /**
         * The proxy passes the literal values 1 and 2 to transact, and onTransact switches on
         * those same values, so these constants must stay in step with both.
         */
        static final int TRANSACTION_getStatusUpdate = 1;
        static final int TRANSACTION_setEnrollmentKey = 2;

        private static final class MDMProviderServiceProxy implements MDMProviderService {
            /**
             * Fallback shared by every proxy in the process; it is set through Stub.setDefaultImpl
             * and read through Stub.getDefaultImpl.
             */
            public static MDMProviderService defaultImpl;
            private IBinder remote;

            MDMProviderServiceProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public final IBinder asBinder() {
                return this.remote;
            }
            public final Bundle getStatusUpdate(byte[] data) throws RemoteException {
                Bundle statusUpdate;
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(MDMProviderService.DESCRIPTOR);
                    parcel.writeByteArray(data);
                    // If transact returns false and a fallback is registered, the call goes to the
                    // fallback instead of reading the reply. Otherwise readException rethrows any
                    // exception written by the remote side before the result is read.
                    if (!this.remote.transact(1, parcel, parcel2, 0) && Stub.getDefaultImpl() != null) {
                        statusUpdate = Stub.getDefaultImpl().getStatusUpdate(data);
                    } else {
                        parcel2.readException();
                        // The reply holds an int flag ahead of the Bundle: nonzero means a Bundle
                        // follows and zero means null, matching the writeInt(1) and writeInt(0) in
                        // onTransact.
                        statusUpdate = parcel2.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel2) : null;
                    }
                    return statusUpdate;
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

            @Override
            public final void setEnrollmentKey(String first, String second, String third) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken(MDMProviderService.DESCRIPTOR);
                    // The strings are written in parameter order, and onTransact reads them back
                    // with three readString calls in that order, so reordering either side swaps
                    // the values.
                    parcel.writeString(first);
                    parcel.writeString(second);
                    parcel.writeString(third);
                    if (!this.remote.transact(2, parcel, parcel2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setEnrollmentKey(first, second, third);
                    } else {
                        parcel2.readException();
                    }
                } finally {
                    parcel2.recycle();
                    parcel.recycle();
                }
            }
        }

        public static MDMProviderService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // queryLocalInterface finds the object attached by the Stub constructor when the
            // binder lives in this process, and such an object is returned directly, with no
            // parceling.
            IInterface queryLocalInterface = iBinder.queryLocalInterface(MDMProviderService.DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof MDMProviderService)) {
                return new MDMProviderServiceProxy(iBinder);
            }
            return (MDMProviderService) queryLocalInterface;
        }

        public static MDMProviderService getDefaultImpl() {
            return MDMProviderServiceProxy.defaultImpl;
        }

        /**
         * Only the first non-null implementation is kept. Once one is set, any later call throws
         * IllegalStateException, even with null; before that, null returns false and leaves the
         * slot empty.
         */
        public static boolean setDefaultImpl(MDMProviderService impl) {
            if (MDMProviderServiceProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                MDMProviderServiceProxy.defaultImpl = impl;
                return true;
            }
        }

        public Stub() {
            // Attaching this object under the descriptor is what lets asInterface in the same
            // process find it through queryLocalInterface.
            attachInterface(this, MDMProviderService.DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public abstract Bundle getStatusUpdate(byte[] data);

        @Override
        public abstract void setEnrollmentKey(String first, String second, String third);

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // The one code outside the switch is answered with just the descriptor string, and it
            // skips the token check.
            if (i != 1598968902) {
                switch (i) {
                    case 1:
                        // Throws if the caller's token differs from DESCRIPTOR, before any
                        // argument is read.
                        parcel.enforceInterface(MDMProviderService.DESCRIPTOR);
                        Bundle statusUpdate = getStatusUpdate(parcel.createByteArray());
                        parcel2.writeNoException();
                        if (statusUpdate != null) {
                            parcel2.writeInt(1);
                            statusUpdate.writeToParcel(parcel2, 1);
                        } else {
                            parcel2.writeInt(0);
                        }
                        return true;
                    case 2:
                        parcel.enforceInterface(MDMProviderService.DESCRIPTOR);
                        setEnrollmentKey(parcel.readString(), parcel.readString(), parcel.readString());
                        parcel2.writeNoException();
                        return true;
                    default:
                        // Any code other than 1 or 2 is left to Binder's default handling.
                        return super.onTransact(i, parcel, parcel2, i2);
                }
            } else {
                parcel2.writeString(MDMProviderService.DESCRIPTOR);
                return true;
            }
        }
    }
}
