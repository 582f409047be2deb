/*
 * Defines a one-way binder callback carrying an abnormal-event type and a list of Bundles, in the
 * standard AIDL shape. A receiver extends Stub, whose onTransact unpacks each incoming call and
 * invokes onAbnormalEvent. A sender obtains the interface through asInterface, which yields the
 * local object in the same process or a Proxy that marshals calls across processes. Proxy falls
 * back to a process-wide default implementation when the transaction is not delivered.
 */
package com.oplus.athena.interaction;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * 异常事件回调
 */
public interface IAbnormalEventCallback extends IInterface {
    /**
     * Written as the interface token by Proxy and checked by enforceInterface in onTransact, so
     * both sides must use the same string.
     */
    String DESCRIPTOR = "com.oplus.athena.interaction.IAbnormalEventCallback";

    /** Local-side IPC implementation stub class. */
    abstract class Stub extends Binder implements IAbnormalEventCallback {
        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IAbnormalEventCallback interface,
         * generating a proxy if needed.
         */
        public static IAbnormalEventCallback asInterface(IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            // A Stub in this process answers with itself, so the call is made directly with no
            // parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IAbnormalEventCallback))) {
                return ((IAbnormalEventCallback)iin);
            }
            return new Proxy(obj);
        }

        @Override public IBinder asBinder()
        {
            return this;
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            String descriptor = DESCRIPTOR;
            switch (code)
            {
                // Lets a peer query the descriptor; this is the only code that writes to reply.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onAbnormalEvent:
                {
                    data.enforceInterface(descriptor);
                    // Reads the int before the list, the same order Proxy writes them; swapping
                    // either side would misread the parcel. For a oneway call reply is null, so
                    // nothing is written back.
                    onAbnormalEvent(data.readInt(), data.createTypedArrayList(Bundle.CREATOR));
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAbnormalEventCallback {
            public static IAbnormalEventCallback sDefaultImpl;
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

            @Override public void onAbnormalEvent(int eventType, List<Bundle> eventInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(eventType);

                    data.writeTypedList(eventInfo);

                    // FLAG_ONEWAY returns without waiting for the receiver and without a reply
                    // parcel, so receiver exceptions never reach the caller. A false status uses
                    // the default implementation if one is set; otherwise the event is dropped
                    // silently.
                    boolean status = mRemote.transact(Stub.TRANSACTION_onAbnormalEvent, data, null, FLAG_ONEWAY);
                    if (!status) {
                        if (getDefaultImpl() != null) {
                            getDefaultImpl().onAbnormalEvent(eventType, eventInfo);
                            return;
                        }
                    }
                } finally {
                    // Recycled in finally so the pooled parcel is returned even if writing or
                    // transact throws.
                    data.recycle();
                }
            }
        }

        static final int TRANSACTION_onAbnormalEvent = (IBinder.FIRST_CALL_TRANSACTION);

        public static boolean setDefaultImpl(IAbnormalEventCallback impl) {
            // Can be set once per process: a second call throws even when passing null, and a null
            // first call returns false and leaves it unset.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if ((impl)!=null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IAbnormalEventCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    void onAbnormalEvent(int eventType, List<Bundle> eventInfo) throws RemoteException;

    class Default implements IAbnormalEventCallback {
        @Override public void onAbnormalEvent(int eventType, List<Bundle> eventInfo) {
        }

        @Override public IBinder asBinder() {
            return null;
        }
    }
}
