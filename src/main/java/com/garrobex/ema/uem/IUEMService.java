/*
 * Declares a Binder interface with start and stop calls, each taking an optional ResultReceiver.
 * Its Stub unpacks incoming transactions and dispatches them to the implementation, checking the
 * interface descriptor before reading the arguments of either call.
 */
package com.garrobex.ema.uem;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;

public interface IUEMService extends IInterface {
    void start(ResultReceiver receiver);

    void stop(ResultReceiver receiver);

    public abstract class Stub extends Binder implements IUEMService {

        public Stub() {
            // Attaching the descriptor lets queryLocalInterface return this object to callers in
            // the same process.
            this.attachInterface(this, "com.garrobex.ema.uem.IUEMService");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Callers must send code 1 for stop and code 2 for start; any other code goes to
            // Binder's default handling.
            switch (code) {
                case 1:
                    data.enforceInterface("com.garrobex.ema.uem.IUEMService");
                    // A nonzero int means a ResultReceiver parcel follows, and zero passes null.
                    if (0 != data.readInt()) {
                        ResultReceiver receiver = ResultReceiver.CREATOR.createFromParcel(data);
                        this.stop(receiver);
                    } else {
                        this.stop(null);
                    }

                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.garrobex.ema.uem.IUEMService");
                    if (0 != data.readInt()) {
                        ResultReceiver receiver = ResultReceiver.CREATOR.createFromParcel(data);
                        this.start(receiver);
                    } else {
                        this.start(null);
                    }

                    reply.writeNoException();
                    return true;
                // Replies with the descriptor string without calling enforceInterface first.
                case 1598968902:
                    reply.writeString("com.garrobex.ema.uem.IUEMService");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
