/*
 * Binder glue for a single one-way boot-phase call. Stub is the receiving side: it checks the
 * interface token and hands the phase int to onBootPhase. Proxy is the sending side: it packs the
 * token and the phase and sends the transaction without waiting. asInterface picks between them,
 * using a binder from the same process directly and wrapping any other binder in a Proxy.
 */
package com.oplus.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder through which the system drives OplusAthenaSystemService: it tells the hosted service
 * each boot phase, one-way.
 */
public interface IAthenaSystemService extends IInterface {
    String DESCRIPTOR = "com.oplus.app.IAthenaSystemService";

    void onBootPhase(int phase) throws RemoteException;

    abstract class Stub extends Binder implements IAthenaSystemService {
        /**
         * The proxy sends this value and the stub matches on it, so both ends must use the same
         * code.
         */
        static final int TRANSACTION_onBootPhase = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAthenaSystemService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAthenaSystemService) {
                return (IAthenaSystemService) iin;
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
            if (code == TRANSACTION_onBootPhase) {
                // Throws if the parcel does not begin with this descriptor, so the phase int is
                // only read from a request that carries the matching token.
                data.enforceInterface(DESCRIPTOR);
                onBootPhase(data.readInt());
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAthenaSystemService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onBootPhase(int phase) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(phase);
                    // FLAG_ONEWAY with a null reply parcel means the call returns once it is
                    // queued. Exceptions thrown by the remote onBootPhase do not come back to this
                    // caller.
                    mRemote.transact(TRANSACTION_onBootPhase, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
