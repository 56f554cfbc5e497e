/*
 * Defines a Binder interface with one call, getUpdateBundle, which takes a string and a Bundle and
 * returns a Bundle. asInterface hands back the in-process implementation when the binder has one,
 * and otherwise wraps the binder in Proxy. Proxy writes the string, then the Bundle, and sends
 * transaction code 2. Stub's dispatch reads the same fields in the same order for that code, calls
 * the implementation and writes the result.
 */
package com.google.android.finsky.services;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.aidl.BaseProxy;
import com.google.android.aidl.BaseStub;
import com.google.android.aidl.Codecs;

public interface IPackageUpdateService extends IInterface {

  public static abstract class Stub extends BaseStub implements IPackageUpdateService {
    /**
     * A null binder yields null rather than a Proxy.
     */
    public static IPackageUpdateService asInterface(IBinder iBinder) {
      if (iBinder == null) {
        return null;
      } else {
        IInterface iInterface =
            iBinder.queryLocalInterface("com.google.android.finsky.services.IPackageUpdateService");
        if (iInterface instanceof IPackageUpdateService) {
          return (IPackageUpdateService) iInterface;
        } else {
          return new Proxy(iBinder);
        }
      }
    }

    @Override
    protected boolean hodoor(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
      // Code 2 is the only transaction handled, and any other code returns false. The read order
      // here must match the write order in Proxy.getUpdateBundle.
      if (i == 2) {
        String s = parcel.readString();
        Bundle bundle = Codecs.createParcelable(parcel, Bundle.CREATOR);
        Hodoor(parcel);
        Bundle bundle2 = getUpdateBundle(s, bundle);
        parcel2.writeNoException();
        Codecs.writeParcelable(parcel2, bundle2);
        return true;
      }
      return false;
    }

    public Stub() {
      super("com.google.android.finsky.services.IPackageUpdateService");
    }

    public static class Proxy extends BaseProxy implements IPackageUpdateService {
      Proxy(IBinder iBinder) {
        super(iBinder, "com.google.android.finsky.services.IPackageUpdateService");
      }

      @Override
      public Bundle getUpdateBundle(String s, Bundle bundle) throws RemoteException {
        Parcel data = hodoor();
        data.writeString(s);
        Codecs.writeParcelable(data, bundle);
        Parcel reply = Hodoor(2, data);
        Bundle bundle2 = Codecs.createParcelable(reply, Bundle.CREATOR);
        // The reply is recycled only after the Bundle has been read from it.
        reply.recycle();
        return bundle2;
      }
    }
  }

  Bundle getUpdateBundle(String s, Bundle bundle) throws RemoteException;
}
