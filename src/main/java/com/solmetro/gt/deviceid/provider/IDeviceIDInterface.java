/*
 * Defines a binder IPC contract with two calls and both of its sides. Stub runs in the serving
 * process and decodes transaction codes in onTransact, dispatching them to the abstract methods.
 * Proxy runs in the client: it packs arguments into a parcel, sends them through IBinder.transact
 * and unpacks the reply. asInterface either returns a same-process object directly or wraps a
 * remote binder in a Proxy, and both sides must agree on DESCRIPTOR, the transaction numbers and
 * the parcel layout.
 */
package com.solmetro.gt.deviceid.provider;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDeviceIDInterface extends IInterface {

	String DESCRIPTOR = "com.solmetro.gt.deviceid.provider.IDeviceIDInterface";

	BBDDeviceIDObject getDeviceId() throws RemoteException;

	void basicTypes(int param1, long param2, boolean param3, float param4, double param5, String param6) throws RemoteException;

	/** Local-side IPC implementation stub class. */
	abstract static class Stub extends Binder implements IDeviceIDInterface {

		/**
		 * Transaction codes are assigned by position from FIRST_CALL_TRANSACTION, so reordering or
		 * inserting entries changes the numbers that existing clients send.
		 */
		static final int TRANSACTION_getDeviceId = (Binder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_basicTypes = (Binder.FIRST_CALL_TRANSACTION + 1);

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			// Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
			// find it when caller and service share a process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.solmetro.gt.deviceid.provider.IDeviceIDInterface interface,
		 * generating a proxy if needed.
		 */
		public static IDeviceIDInterface asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
			// A same-process binder returns the stub itself, so calls skip parceling; any other
			// binder is wrapped in a new Proxy.
			if (iin != null && iin instanceof IDeviceIDInterface) {
				return (IDeviceIDInterface) iin;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public abstract void basicTypes(int param1, long param2, boolean param3, float param4, double param5, String param6);

		@Override
		public abstract BBDDeviceIDObject getDeviceId();

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getDeviceId: {
				data.enforceInterface(DESCRIPTOR);
				BBDDeviceIDObject _result = this.getDeviceId();
                reply.writeNoException();
                // The reply carries a presence flag ahead of the object: 1 followed by the
                // parcelled fields, or 0 for a null result. Proxy.getDeviceId reads it back the
                // same way.
                if (_result != null)
                {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, 1);
                    } else {
                    reply.writeInt(0);
                }

				return true;
			}
			case TRANSACTION_basicTypes: {
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				long _arg1;
				_arg1 = data.readLong();
				boolean _arg2;
				// Booleans travel as ints, so any nonzero value reads as true, which matches the 1
				// or 0 the proxy writes.
				_arg2 = (0 != data.readInt());
				float _arg3;
				_arg3 = data.readFloat();
				double _arg4;
				_arg4 = data.readDouble();
				String _arg5;
				_arg5 = data.readString();
				this.basicTypes(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IDeviceIDInterface {

			private IBinder binder;
			public static IDeviceIDInterface defaultImpl;

			Proxy(IBinder remote) {
				this.binder = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.binder;
			}

			@Override
			public BBDDeviceIDObject getDeviceId() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				BBDDeviceIDObject _result;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = this.binder.transact(Stub.TRANSACTION_getDeviceId, data, reply, 0);
					// If transact reports failure and a process-wide default implementation is
					// set, that implementation answers the call locally instead of the reply being
					// read.
					if (!_status && Stub.getDefaultImpl() != null) {
						return Stub.getDefaultImpl().getDeviceId();
					}
					// Consumes the status header that writeNoException put on the serving side,
					// and throws if that header reports an exception.
					reply.readException();
                    if (reply.readInt() != 0) {
                    _result = BBDDeviceIDObject.CREATOR.createFromParcel(reply);
                    }
                  else
                 {
                    _result = null;
                  }
				} finally {
					// Both parcels are recycled in finally so they return to the pool even when
					// transact throws.
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public void basicTypes(int param1, long param2, boolean param3, float param4, double param5, String param6) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(param1);
					data.writeLong(param2);
					data.writeInt(((param3) ? (1) : (0)));
					data.writeFloat(param4);
					data.writeDouble(param5);
					data.writeString(param6);
					boolean _status = this.binder.transact(Stub.TRANSACTION_basicTypes, data, reply, 0);
					if (!_status && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().basicTypes(param1, param2, param3, param4, param5, param6);
						return;
					}
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

		/**
		 * The first non-null implementation is kept for the rest of the process. Passing null
		 * returns false without storing anything, and any call made after one has been stored
		 * throws IllegalStateException.
		 */
		public static boolean setDefaultImpl(IDeviceIDInterface impl) {
			// Only one default implementation may be set per process.
			if (Stub.Proxy.defaultImpl != null) {
				throw new IllegalStateException("setDefaultImpl() called twice");
			}
			if (impl != null) {
				Stub.Proxy.defaultImpl = impl;
				return true;
			}
			return false;
		}

		public static IDeviceIDInterface getDefaultImpl() {
			return Stub.Proxy.defaultImpl;
		}
	}
}
