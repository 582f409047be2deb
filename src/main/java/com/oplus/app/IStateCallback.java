/*
 * Binder glue for a callback that carries one optional Bundle of system-state data. Proxy writes a
 * presence marker (1 for a bundle, 0 for null) followed by the bundle, and Stub reads the same
 * layout before calling onSysStateChanged. When the remote transact returns false, the proxy hands
 * the bundle to a process-wide default implementation, which setDefaultImpl can install once.
 * Default is an implementation that does nothing.
 */
package com.oplus.app;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IStateCallback extends IInterface {
    String DESCRIPTOR = "com.oplus.app.IStateCallback";

    abstract class Stub extends Binder implements IStateCallback {
        static final int TRANSACTION_onSysStateChanged = 1;

        private static class Proxy implements IStateCallback {
            private IBinder mRemote;
            /**
             * Shared by every Proxy; it is written only through Stub.setDefaultImpl.
             */
            public static IStateCallback sDefaultImpl;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.oplus.app.IStateCallback";
            }

            @Override
            public void onSysStateChanged(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.app.IStateCallback");
                    if (bundle != null) {
                        // The marker written here is the constant's value 1; the stub treats any
                        // nonzero marker as meaning a bundle follows.
                        data.writeInt(TRANSACTION_onSysStateChanged);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The flags argument is also 1, which is the value of IBinder.FLAG_ONEWAY, so
                    // the call does not wait for a reply. The default implementation runs only
                    // when transact returns false.
                    if (!this.mRemote.transact(TRANSACTION_onSysStateChanged, data, null, TRANSACTION_onSysStateChanged) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onSysStateChanged(bundle);
                    }
                } finally {
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, "com.oplus.app.IStateCallback");
        }

        public static IStateCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.oplus.app.IStateCallback");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IStateCallback)) {
                return new Proxy(iBinder);
            }
            return (IStateCallback) queryLocalInterface;
        }

        public static IStateCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * A second install throws even when it passes the same object as the first. A null
         * argument is refused with false and leaves no default set.
         */
        public static boolean setDefaultImpl(IStateCallback iStateCallback) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (iStateCallback == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = iStateCallback;
                return true;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code 1 is onSysStateChanged. The other code handled here answers with the descriptor
            // string, and every other code goes to Binder's own handling.
            if (code != 1) {
                if (code == 1598968902) {
                    reply.writeString("com.oplus.app.IStateCallback");
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface("com.oplus.app.IStateCallback");
            // Reads the marker and then the bundle, the order the proxy writes them. A zero marker
            // passes null to the implementation.
            onSysStateChanged(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
            return true;
        }
    }

    class Default implements IStateCallback {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onSysStateChanged(Bundle extras) {
        }
    }

    void onSysStateChanged(Bundle extras) throws RemoteException;
}
