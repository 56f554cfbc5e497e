/*
 * Binder interface for one cross-process call, getAccountBundle, which sends an optional Bundle
 * and returns a Bundle or null. Stub.asInterface turns an IBinder into an implementation: either
 * the local object itself or a Proxy that marshals each call into Parcels under a fixed interface
 * descriptor string. When the remote side does not handle the transaction, the proxy falls back to
 * Stub.getDefaultImpl if one is set.
 */
package broker;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BrokerAccountService extends IInterface {
    Bundle getAccountBundle(Bundle bundle)
            throws RemoteException;

    abstract class Stub
            extends Binder
            implements BrokerAccountService {
        public static BrokerAccountService getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        public static BrokerAccountService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Within the same process, queryLocalInterface yields the implementing object, so
            // calls skip Parcel marshalling; otherwise a Proxy wraps the binder.
            IInterface localInterface = binder.queryLocalInterface("com.microsoft.aad.adal.IBrokerAccountService");
            if ((localInterface != null) && ((localInterface instanceof BrokerAccountService))) {
                return (BrokerAccountService) localInterface;
            }
            return new Proxy(binder);
        }

        private static class Proxy
                implements BrokerAccountService {
            private IBinder remote;
            public static BrokerAccountService defaultImpl;

            Proxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public Bundle getAccountBundle(Bundle bundle)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.microsoft.aad.adal.IBrokerAccountService");
                    // A leading int flag of 1 or 0 tells the receiving side whether a Bundle
                    // follows, which lets null be sent.
                    if (bundle != null) {
                        _data.writeInt(1);
                        bundle.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // transact returns false when code 5 was not handled; only then, and only if a
                    // default implementation exists, is the call redirected to it.
                    if ((!remote.transact(5, _data, _reply, 0))&&
                            (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().getAccountBundle(bundle);
                    }
                    // readException rethrows any exception the remote side wrote before the result
                    // flag is read; a 0 flag means the reply carries no Bundle and null is
                    // returned.
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        return Bundle.CREATOR.createFromParcel(_reply);
                    }
                    return null;
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
