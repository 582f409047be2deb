/*
 * Declares the one-way binder callback that delivers a list of ApplicationExitInfo records. Stub
 * turns incoming transactions into onAppExitListFull calls on the receiving side, Proxy parcels
 * the list on the calling side, and Default does nothing. Both ends must agree on DESCRIPTOR and
 * the transaction code, since the stub rejects a parcel whose interface token differs.
 */
package com.oplus.app;

import android.app.ApplicationExitInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Callback of the athenaservice binder through which system callers receive the app-exit records
 * once the tracker's list is full. One one-way method.
 */
public interface IAthenaExitInfoCallback extends IInterface {
    String DESCRIPTOR = "com.oplus.app.IAthenaExitInfoCallback";

    void onAppExitListFull(List<ApplicationExitInfo> infos) throws RemoteException;

    class Default implements IAthenaExitInfoCallback {
        @Override
        public void onAppExitListFull(List<ApplicationExitInfo> infos) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements IAthenaExitInfoCallback {
        static final int TRANSACTION_onAppExitListFull = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAthenaExitInfoCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from this same process yields the local object, so calls skip parceling; a
            // remote binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAthenaExitInfoCallback) {
                return (IAthenaExitInfoCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_onAppExitListFull) {
                // Checks the token that Proxy wrote with writeInterfaceToken and throws
                // SecurityException on a mismatch, before the typed list is read.
                data.enforceInterface(DESCRIPTOR);
                onAppExitListFull(data.createTypedArrayList(ApplicationExitInfo.CREATOR));
                return true;
            }
            // Any other code goes to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAthenaExitInfoCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onAppExitListFull(List<ApplicationExitInfo> infos) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedList(infos);
                    // One-way: no reply parcel is passed and transact does not wait for the
                    // receiver, so an exception on the receiving side never reaches the caller.
                    mRemote.transact(TRANSACTION_onAppExitListFull, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
