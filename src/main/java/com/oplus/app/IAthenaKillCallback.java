/*
 * Declares the binder callback for kill and cleanup events in the standard AIDL shape: Stub
 * decodes incoming transactions on the receiving side, Proxy encodes calls on the sending side,
 * and Default ignores every call. All three methods are sent one-way, so senders never wait and no
 * reply is written. Every Proxy shares one static fallback implementation, installed at most once
 * through setDefaultImpl, which it calls when a transaction reports failure. Transaction codes and
 * DESCRIPTOR must match on both ends.
 */
package com.oplus.app;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Kill and cleanup callback of the athenaservice binder (com.oplus.app contract; the app wraps the
 * com.oplus.athena.interaction one inside it).
 */

public interface IAthenaKillCallback extends IInterface {
    String DESCRIPTOR = "com.oplus.app.IAthenaKillCallback";

    /** Local-side IPC implementation stub class. */
    abstract class Stub extends Binder implements IAthenaKillCallback {
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IAthenaKillCallback interface,
         * generating a proxy if needed.
         */
        public static IAthenaKillCallback asInterface(IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from this same process yields the local object; a remote one gets a Proxy.
            if (((iin!=null)&&(iin instanceof IAthenaKillCallback))) {
                return ((IAthenaKillCallback)iin);
            }
            return new Proxy(obj);
        }

        @Override public IBinder asBinder()
        {
            return this;
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    // Answers the framework's descriptor query, so a caller can check which
                    // interface this binder implements.
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onAppKilled:
                {
                    data.enforceInterface(descriptor);
                    Bundle _arg0;
                    // A leading int tells whether a Bundle follows: 0 means the sender passed
                    // null, any other value means a parcelled Bundle comes next, as
                    // Proxy.onAppKilled writes it.
                    if ((0!=data.readInt())) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    onAppKilled(_arg0);
                    return true;
                }
                case TRANSACTION_onClearParamChanged:
                {
                    data.enforceInterface(descriptor);
                    onClearParamChanged();
                    return true;
                }
                case TRANSACTION_onAthenaCleanup: {
                    data.enforceInterface(descriptor);
                    // Reads the list that Proxy.onAthenaCleanup wrote with writeTypedList.
                    List<Bundle> _arg0 = data.createTypedArrayList(Bundle.CREATOR);
                    onAthenaCleanup(_arg0);
                    return true;
                }
            }
            // Codes other than the four cases above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAthenaKillCallback {
            /**
             * One instance shared by every Proxy; it stays null until setDefaultImpl installs one.
             */
            public static IAthenaKillCallback sDefaultImpl;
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

            @Override public void onAppKilled(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the presence flag that Stub reads back: 1 followed by the Bundle, or
                    // 0 alone for null.
                    if ((bundle!=null)) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }
                    boolean status = mRemote.transact(Stub.TRANSACTION_onAppKilled, data, null, FLAG_ONEWAY);
                    // A false result from transact hands the same call to the default
                    // implementation when one is installed; without one the call is dropped.
                    if (!status) {
                        if (getDefaultImpl() != null) {
                            getDefaultImpl().onAppKilled(bundle);
                            return;
                        }
                    }
                } finally {
                    // The parcel is recycled on every path, including the early return after the
                    // fallback call.
                    data.recycle();
                }
            }

            @Override public void onClearParamChanged() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(Stub.TRANSACTION_onClearParamChanged, data, null, FLAG_ONEWAY);
                    if (!status) {
                        if (getDefaultImpl() != null) {
                            getDefaultImpl().onClearParamChanged();
                            return;
                        }
                    }
                } finally {
                    data.recycle();
                }
            }

            @Override public void onAthenaCleanup(List<Bundle> clearInfos) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedList(clearInfos);
                    boolean status = mRemote.transact(Stub.TRANSACTION_onAthenaCleanup, data, null, FLAG_ONEWAY);
                    if (!status) {
                        if (getDefaultImpl() != null) {
                            getDefaultImpl().onAthenaCleanup(clearInfos);
                            return;
                        }
                    }
                } finally {
                    data.recycle();
                }
            }
        }

        static final int TRANSACTION_onAppKilled = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_onClearParamChanged = (IBinder.FIRST_CALL_TRANSACTION + 1);
        /**
         * Each code must equal the one the other end uses; e.g. onAthenaCleanup is
         * FIRST_CALL_TRANSACTION + 4, and a parcel carrying another value falls through to
         * Binder's handling.
         */
        static final int TRANSACTION_onAthenaCleanup = (IBinder.FIRST_CALL_TRANSACTION + 4);

        public static boolean setDefaultImpl(IAthenaKillCallback impl) {
            // A second install throws, so the fallback can be set only once per process; a null
            // argument installs nothing and returns false.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if ((impl)!=null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IAthenaKillCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    void onAppKilled(Bundle bundle) throws RemoteException;

    void onClearParamChanged() throws RemoteException;

    void onAthenaCleanup(List<Bundle> clearInfos) throws RemoteException;

    /**
     * A callback whose events are all ignored and whose asBinder is null.
     */
    class Default implements IAthenaKillCallback {
        @Override public void onAppKilled(Bundle bundle) {
        }

        @Override public void onClearParamChanged() {
        }

        @Override public void onAthenaCleanup(List<Bundle> clearInfos) {
        }

        @Override public IBinder asBinder() {
            return null;
        }
    }
}
