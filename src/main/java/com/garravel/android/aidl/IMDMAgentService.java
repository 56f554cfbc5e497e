/*
 * Defines a Binder IPC contract with two remote calls: doCommand takes an XML string, doRegister
 * takes a RegisterRequest, and each returns a ServiceResponse or null. Callers turn an IBinder
 * into this interface through Stub.asInterface, which returns the local object when it is in the
 * same process and a Proxy otherwise. The Proxy writes the interface token and the arguments into
 * a Parcel, transacts with a numbered code and reads the reply; Stub.onTransact reverses these
 * steps on the service side and dispatches to the abstract methods. A nullable parcelable travels
 * as an int flag of 1 or 0, followed by its fields only when it is 1, so both sides must write and
 * read in the same order. A process-wide default implementation, kept in Proxy.sDefaultImpl, can
 * be set once and answers calls the remote does not handle.
 */
package com.garravel.android.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * This class is the over the wire definition of the AIDL IPC interface.
 */
public interface IMDMAgentService extends IInterface
{
    /** Local-side IPC implementation stub class. */
    abstract class Stub extends Binder implements IMDMAgentService
    {
        /* ---------- Constant Values ---------- */

        private static final java.lang.String DESCRIPTOR = "com.garravel.android.aidl.IMDMAgentService";

        /** Constant used to identify the doCommand() remote method. */
        static final int TRANSACTION_doCommand = (IBinder.FIRST_CALL_TRANSACTION + 0);

        /** Constant used to identify the doRegister() remote method. */
        static final int TRANSACTION_doRegister = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /* ---------- Constructors ---------- */

        /** Construct the stub and attach it to the interface. */
        public Stub()
        {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in the same
            // process return it directly, which asInterface relies on to skip marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** Cast an IBinder object into an com.garravel.android.aidl.IMDMAgentService interface, generating a proxy if needed. */
        public static IMDMAgentService asInterface(IBinder com)
        {
            if (com == null)
            {
                return null;
            }

            // A non-null result means the binder lives in this process, so calls go straight to
            // the implementation; otherwise each call goes through a Proxy that parcels its
            // arguments.
            IInterface iin = com.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IMDMAgentService)
            {
                return (IMDMAgentService)iin;
            }

            return new IMDMAgentService.Stub.Proxy(com);
        }

        /**
         * Stores impl as the fallback used by Proxy when transact returns false; a null impl sets
         * nothing and returns false, and a second call after a non-null one throws.
         */
        public static boolean setDefaultImpl(IMDMAgentService impl)
        {
            // Only one user of this interface can use this function
            // at a time. This is a heuristic to detect if two different
            // users in the same process use this function.
            if (IMDMAgentService.Stub.Proxy.sDefaultImpl != null)
            {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }

            if (impl != null)
            {
                IMDMAgentService.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }

            return false;
        }

        public static IMDMAgentService getDefaultImpl()
        {
            return IMDMAgentService.Stub.Proxy.sDefaultImpl;
        }

        @Override public IBinder asBinder() {
            return this;
        }

        /**
         * Service-side dispatch reads arguments in exactly the order Proxy wrote them, calls the
         * local method, then writes a no-exception header and the result. Unknown codes fall
         * through to Binder's default handling.
         */
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
                // INTERFACE_TRANSACTION is the standard Binder query for the interface name;
                // answering with DESCRIPTOR lets a client check what this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case IMDMAgentService.Stub.TRANSACTION_doCommand: {
                    // enforceInterface checks the token Proxy wrote with writeInterfaceToken
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    String commandXml = data.readString() ;
                    ServiceResponse result = this.doCommand(commandXml);
                    reply.writeNoException();

                    // The leading int marks presence: 1 followed by the response fields, or 0
                    // alone for a null result, which Proxy turns back into null.
                    if ((result != null)) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else {
                        reply.writeInt(0);
                    }

                    return true;
                }

                case IMDMAgentService.Stub.TRANSACTION_doRegister: {
                    data.enforceInterface(DESCRIPTOR);
                    RegisterRequest request = null;
                    // Mirrors Proxy.doRegister: a 0 flag means the caller passed null, so the
                    // implementation receives null rather than an empty request.
                    if ((0 != data.readInt())) {
                        request = RegisterRequest.CREATOR.createFromParcel(data);
                    }
                    else {
                        request = null;
                    }

                    ServiceResponse result = this.doRegister(request);
                    reply.writeNoException();

                    if ((result != null)) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else {
                        reply.writeInt(0);
                    }

                    return true;
                }

            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMDMAgentService {

            public static IMDMAgentService sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override public ServiceResponse doCommand(String command_xml) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ServiceResponse result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(command_xml);
                    // Flags 0 makes this a blocking two-way call that waits for the reply.
                    boolean status = mRemote.transact(Stub.TRANSACTION_doCommand, data, reply, 0);
                    // A false status means the remote did not handle the code; if a default
                    // implementation is registered, it answers locally, and this early return
                    // still recycles both parcels through finally.
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().doCommand(command_xml);
                    }
                    // readException rethrows any exception the service side recorded, before the
                    // result flag is read.
                    reply.readException();
                    if ((0 != reply.readInt())) {
                        result = ServiceResponse.CREATOR.createFromParcel(reply);
                    }
                    else {
                        result = null;
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override public ServiceResponse doRegister(RegisterRequest regRequest) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ServiceResponse result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if ((regRequest != null)) {
                        data.writeInt(1);
                        // Flags 0 is passed because this is an argument, not a return value,
                        // unlike PARCELABLE_WRITE_RETURN_VALUE on the service side.
                        regRequest.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    boolean status = mRemote.transact(Stub.TRANSACTION_doRegister, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().doRegister(regRequest);
                    }
                    reply.readException();
                    if ((0 != reply.readInt())) {
                        result = ServiceResponse.CREATOR.createFromParcel(reply);
                    }
                    else {
                        result = null;
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }

    /* --------------------- Remote Methods --------------------------- */

    /**
     * The implementation of the doCommand() remote method to be run in the remote process.
     */
    ServiceResponse doCommand(java.lang.String command_xml) throws RemoteException;

    /**
     * The implementation of the doRegister() remote method to be run in the remote process.
     */
    ServiceResponse doRegister(RegisterRequest regRequest) throws RemoteException;

    /**
     * Implementation whose every method returns null; a null response passed to
     * CommandBase.handleServiceResponse is logged and counts as failure.
     */
    class Default implements IMDMAgentService {
        @Override public ServiceResponse doCommand(String command_xml) {
            return null;
        }

        @Override public ServiceResponse doRegister(RegisterRequest regRequest) {
            return null;
        }

        @Override public IBinder asBinder() {
            return null;
        }
    }

}
