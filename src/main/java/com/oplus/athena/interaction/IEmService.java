/*
 * Defines a Binder interface for querying and reporting abnormal-memory events per package. A
 * client-side Proxy packs each call into a Parcel, and a server-side Stub unpacks it and calls the
 * implementing methods. A caller gets an IEmService through Stub.asInterface, which returns the
 * local Stub in the same process or a Proxy around a remote binder. Each Proxy method writes the
 * interface token and arguments in a fixed order, sends them with a numeric code, then reads an
 * exception header and any result; onTransact must read the same fields in the same order for that
 * code. When a remote transaction reports its code as unhandled, the Proxy falls back to a
 * process-wide default implementation set once through setDefaultImpl.
 */
package com.oplus.athena.interaction;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IEmService extends IInterface {
    /**
     * Token written first into every request and checked by enforceInterface on receipt; each
     * method below repeats the literal instead of using this constant, so every copy must stay
     * identical or the receiving side rejects the call.
     */
    String DESCRIPTOR = "com.oplus.athena.interaction.IEmService";

    /**
     * Server-side base: a service extends it and implements the seven abstract operations, and
     * incoming transactions reach them through onTransact.
     */
    abstract class Stub extends Binder implements IEmService {
        /**
         * Transaction codes shared by Proxy and onTransact; they are not contiguous (1, 2, 3, 9,
         * 10, 11, 12), and both sides must use the same value for each method.
         */
        static final int TRANSACTION_getAbnormalInfoList = 1;
        static final int TRANSACTION_getPackageMemoryInfoList = 12;
        static final int TRANSACTION_isMemMonitorAvailable = 9;
        static final int TRANSACTION_notifyAbnormalMemoryLogDumpDone = 11;
        static final int TRANSACTION_registerAbEventCallback = 2;
        static final int TRANSACTION_requestAbnormalDelayRestore = 10;
        static final int TRANSACTION_unregisterAbEventCallback = 3;

        private static class Proxy implements IEmService {
            private IBinder mRemote;
            /**
             * Fallback used when a transaction returns false; it is static, so every Proxy shares
             * it, and it is assigned only through Stub.setDefaultImpl.
             */
            public static IEmService sDefaultImpl;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public List<Bundle> getAbnormalInfoList(int abType, String packageName) throws RemoteException {
                // Parcels come from a pool and are returned in the finally block, so they are
                // recycled even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.athena.interaction.IEmService");
                    data.writeInt(abType);
                    data.writeString(packageName);
                    // transact returns false when the receiving side did not handle the code; only
                    // then, and only if a default implementation exists, is the call served
                    // locally instead.
                    if (!this.mRemote.transact(TRANSACTION_getAbnormalInfoList, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getAbnormalInfoList(abType, packageName);
                    }
                    // Rethrows any exception the service recorded in its reply header, before the
                    // result list is read.
                    reply.readException();
                    // Parcel yields null here if the service wrote a null list.
                    List<Bundle> result = reply.createTypedArrayList(Bundle.CREATOR);
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return "com.oplus.athena.interaction.IEmService";
            }

            @Override
            public List<Bundle> getPackageMemoryInfoList(List<String> list, boolean extraInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.athena.interaction.IEmService");
                    data.writeStringList(list);
                    // The boolean is sent as an int: TRANSACTION_getAbnormalInfoList equals 1, so
                    // true becomes 1 and false becomes 0, matching the readInt() != 0 test in
                    // onTransact.
                    data.writeInt(extraInfo ? TRANSACTION_getAbnormalInfoList : 0);
                    // Code 12 is the value of TRANSACTION_getPackageMemoryInfoList, written as a
                    // literal.
                    if (!this.mRemote.transact(12, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getPackageMemoryInfoList(list, extraInfo);
                    }
                    reply.readException();
                    List<Bundle> result = reply.createTypedArrayList(Bundle.CREATOR);
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isMemMonitorAvailable(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.athena.interaction.IEmService");
                    data.writeString(packageName);
                    // Starts true and is cleared only when the reply int is 0, so any nonzero
                    // reply counts as available; for example, a reply of 1 returns true.
                    boolean available = true;
                    if (!this.mRemote.transact(9, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isMemMonitorAvailable(packageName);
                    }
                    reply.readException();
                    if (reply.readInt() == 0) {
                        available = false;
                    }
                    return available;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void notifyAbnormalMemoryLogDumpDone(int abType, String packageName, List<Bundle> list) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.athena.interaction.IEmService");
                    data.writeInt(abType);
                    data.writeString(packageName);
                    // writeTypedList accepts null, which the receiving side's createTypedArrayList
                    // turns back into a null list.
                    data.writeTypedList(list);
                    // The condition is the inverse of the list-returning methods: the reply is
                    // read when the transaction was handled or no default exists, and otherwise
                    // the default implementation receives the call.
                    if (this.mRemote.transact(11, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().notifyAbnormalMemoryLogDumpDone(abType, packageName, list);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerAbEventCallback(int abType, IAbnormalEventCallback iAbnormalEventCallback, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.athena.interaction.IEmService");
                    data.writeInt(abType);
                    // A null callback is sent as a null binder; otherwise the callback's binder is
                    // passed so the service can call back into this process.
                    data.writeStrongBinder(iAbnormalEventCallback != null ? iAbnormalEventCallback.asBinder() : null);
                    data.writeString(packageName);
                    if (this.mRemote.transact(TRANSACTION_registerAbEventCallback, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().registerAbEventCallback(abType, iAbnormalEventCallback, packageName);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestAbnormalDelayRestore(int abType, String packageName, List<Bundle> list) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.athena.interaction.IEmService");
                    data.writeInt(abType);
                    data.writeString(packageName);
                    data.writeTypedList(list);
                    if (this.mRemote.transact(10, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().requestAbnormalDelayRestore(abType, packageName, list);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterAbEventCallback(int abType, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.oplus.athena.interaction.IEmService");
                    data.writeInt(abType);
                    data.writeString(packageName);
                    if (this.mRemote.transact(TRANSACTION_unregisterAbEventCallback, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().unregisterAbEventCallback(abType, packageName);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface on it returns
            // the object itself, which lets asInterface skip the Proxy within one process.
            attachInterface(this, "com.oplus.athena.interaction.IEmService");
        }

        /**
         * Returns null for a null binder, the local object when the binder's local interface
         * implements IEmService, and otherwise a new Proxy that marshals calls.
         */
        public static IEmService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.oplus.athena.interaction.IEmService");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IEmService)) {
                return new Proxy(iBinder);
            }
            return (IEmService) queryLocalInterface;
        }

        public static IEmService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * The default can be set only once: after a successful call, any further call throws, even
         * with null; before that, a null argument just returns false and sets nothing.
         */
        public static boolean setDefaultImpl(IEmService iEmService) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (iEmService == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = iEmService;
                return true;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case checks the token and then reads arguments in the exact order the Proxy
            // wrote them; writeNoException goes before any result so that the Proxy's
            // readException finds the header first.
            switch (code) {
                case TRANSACTION_getAbnormalInfoList:
                    data.enforceInterface("com.oplus.athena.interaction.IEmService");
                    List<Bundle> abnormalInfoList = getAbnormalInfoList(data.readInt(), data.readString());
                    reply.writeNoException();
                    reply.writeTypedList(abnormalInfoList);
                    return true;
                case TRANSACTION_registerAbEventCallback:
                    data.enforceInterface("com.oplus.athena.interaction.IEmService");
                    registerAbEventCallback(data.readInt(), IAbnormalEventCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterAbEventCallback:
                    data.enforceInterface("com.oplus.athena.interaction.IEmService");
                    unregisterAbEventCallback(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isMemMonitorAvailable:
                    data.enforceInterface("com.oplus.athena.interaction.IEmService");
                    boolean isMemMonitorAvailable = isMemMonitorAvailable(data.readString());
                    reply.writeNoException();
                    // Sends the boolean back as 1 or 0, using the same constant that equals 1.
                    reply.writeInt(isMemMonitorAvailable ? TRANSACTION_getAbnormalInfoList : 0);
                    return true;
                case TRANSACTION_requestAbnormalDelayRestore:
                    data.enforceInterface("com.oplus.athena.interaction.IEmService");
                    requestAbnormalDelayRestore(data.readInt(), data.readString(), data.createTypedArrayList(Bundle.CREATOR));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_notifyAbnormalMemoryLogDumpDone:
                    data.enforceInterface("com.oplus.athena.interaction.IEmService");
                    notifyAbnormalMemoryLogDumpDone(data.readInt(), data.readString(), data.createTypedArrayList(Bundle.CREATOR));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getPackageMemoryInfoList:
                    data.enforceInterface("com.oplus.athena.interaction.IEmService");
                    // The 1 or 0 written by the Proxy becomes the boolean again.
                    List<Bundle> packageMemoryInfoList = getPackageMemoryInfoList(data.createStringArrayList(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeTypedList(packageMemoryInfoList);
                    return true;
                // This code skips the token check and replies only with the descriptor string, so
                // a caller can ask which interface the binder implements.
                case 1598968902:
                    reply.writeString("com.oplus.athena.interaction.IEmService");
                    return true;
                default:
                    // Unknown codes go to Binder's own handling, which returns false for codes it
                    // does not recognise; that false return is what triggers the Proxy's fallback
                    // to the default implementation.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    /**
     * No-op implementation: asBinder and the list methods return null, isMemMonitorAvailable
     * returns false and the void methods do nothing; an instance can be passed to setDefaultImpl.
     */
    class Default implements IEmService {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public List<Bundle> getAbnormalInfoList(int abType, String packageName) {
            return null;
        }

        @Override
        public List<Bundle> getPackageMemoryInfoList(List<String> config, boolean extraInfo) {
            return null;
        }

        @Override
        public boolean isMemMonitorAvailable(String packageName) {
            return false;
        }

        @Override
        public void notifyAbnormalMemoryLogDumpDone(int abType, String packageName, List<Bundle> extras) {
        }

        @Override
        public void registerAbEventCallback(int abType, IAbnormalEventCallback callback, String packageName) {
        }

        @Override
        public void requestAbnormalDelayRestore(int abType, String packageName, List<Bundle> extras) {
        }

        @Override
        public void unregisterAbEventCallback(int abType, String packageName) {
        }
    }

    List<Bundle> getAbnormalInfoList(int abType, String packageName) throws RemoteException;

    /**
     * Every method declares RemoteException so that Proxy implementations can surface transport
     * failures and the remote exceptions rethrown by readException.
     */
    List<Bundle> getPackageMemoryInfoList(List<String> config, boolean extraInfo) throws RemoteException;

    boolean isMemMonitorAvailable(String packageName) throws RemoteException;

    void notifyAbnormalMemoryLogDumpDone(int abType, String packageName, List<Bundle> extras) throws RemoteException;

    void registerAbEventCallback(int abType, IAbnormalEventCallback callback, String packageName) throws RemoteException;

    void requestAbnormalDelayRestore(int abType, String packageName, List<Bundle> extras) throws RemoteException;

    void unregisterAbEventCallback(int abType, String packageName) throws RemoteException;
}
