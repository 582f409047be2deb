/*
 * Binder glue for a fourteen-call service interface. Stub reads each transaction code, checks the
 * interface token, calls the matching method, and writes a no-exception header followed by the
 * result. Proxy mirrors each call: it writes the token and the arguments, sends a synchronous
 * transaction, and reads the header and then the result in the same order. asInterface chooses
 * between a same-process object and a Proxy. Booleans travel as int 1 or 0 and lists as string or
 * typed lists. Callbacks travel as binders, which the receiving side turns back into objects
 * through IAthenaKillCallback.Stub.asInterface.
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
 * Clear-info service the app offers other apps (client AthenaService's binder): the athenaservice
 * nand-swap, clean-info and kill-info calls, with this package's IAthenaKillCallback. Codes follow
 * the declaration order from FIRST_CALL_TRANSACTION.
 */
public interface IAthenaKillerManager extends IInterface {
    /**
     * This string is written first into every request and checked by the stub. Both ends must
     * carry the same string, or enforceInterface rejects the call.
     */
    String DESCRIPTOR = "com.oplus.athena.interaction.IAthenaKillerManager";
    boolean enoughStorageSpace() throws RemoteException;
    List<String> getActiveAppList() throws RemoteException;
    List<Bundle> getAthenaCleanupInfo(boolean onlyLastClear) throws RemoteException;
    String getClearParamInfo(int type) throws RemoteException;
    int getNandSwapCurrentSwapSize() throws RemoteException;
    int getNandSwapDefaultGear(int mode) throws RemoteException;
    List<String> getNandSwapGearRange(int mode) throws RemoteException;
    String getSupportFeatureVersion(String info) throws RemoteException;
    List<String> getWhiteList(int type) throws RemoteException;
    boolean isRecentlyUsedApp(String pkgName) throws RemoteException;
    /**
     * The register and unregister methods each take a callback and a caller string. A null
     * callback is sent as a null binder and reaches the implementation as null.
     */
    void registerAthenaInfoCallback(IAthenaKillCallback callback, String caller) throws RemoteException;
    void registerAthenaKillInfo(IAthenaKillCallback callback, String caller) throws RemoteException;
    void unregisterAthenaInfoCallback(IAthenaKillCallback callback, String caller) throws RemoteException;
    void unregisterAthenaKillInfo(IAthenaKillCallback callback, String caller) throws RemoteException;
    abstract class Stub extends Binder implements IAthenaKillerManager {
        /**
         * Codes are consecutive from FIRST_CALL_TRANSACTION in the order the methods are declared.
         * Inserting a method shifts every later code, so a proxy and a stub built from different
         * orders would call the wrong method.
         */
        static final int TRANSACTION_enoughStorageSpace = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getActiveAppList = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getAthenaCleanupInfo = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getClearParamInfo = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getNandSwapCurrentSwapSize = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getNandSwapDefaultGear = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getNandSwapGearRange = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getSupportFeatureVersion = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getWhiteList = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_isRecentlyUsedApp = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_registerAthenaInfoCallback = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_registerAthenaKillInfo = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_unregisterAthenaInfoCallback = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_unregisterAthenaKillInfo = IBinder.FIRST_CALL_TRANSACTION + 13;

        /**
         * Attaching the descriptor lets queryLocalInterface find this object, which asInterface
         * relies on to return it directly within this process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object itself when the binder lives in this process, so calls skip
         * parceling. A null binder gives null.
         */
        public static IAthenaKillerManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAthenaKillerManager) {
                return (IAthenaKillerManager) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered before the switch, without checking an interface
            // token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_enoughStorageSpace: {
                    // enforceInterface throws SecurityException when the request's token differs,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = enoughStorageSpace();
                    reply.writeNoException();
                    // The boolean goes out as 1 or 0; the proxy reads any nonzero value as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getActiveAppList: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> result = getActiveAppList();
                    reply.writeNoException();
                    // A null list is written as a null marker, and the proxy's
                    // createStringArrayList then returns null rather than an empty list.
                    reply.writeStringList(result);
                    return true;
                }
                case TRANSACTION_getAthenaCleanupInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int becomes true, which matches the proxy writing 1 for true.
                    List<Bundle> result = getAthenaCleanupInfo(data.readInt() != 0);
                    reply.writeNoException();
                    // Each Bundle is written with its own presence marker, so a null element in
                    // the list arrives as null on the other side.
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_getClearParamInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    // The type int is read before the call, mirroring the single argument the
                    // proxy writes for this code.
                    String result = getClearParamInfo(data.readInt());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getNandSwapCurrentSwapSize: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments are read for this code; only the token is checked.
                    int result = getNandSwapCurrentSwapSize();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getNandSwapDefaultGear: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getNandSwapDefaultGear(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getNandSwapGearRange: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> result = getNandSwapGearRange(data.readInt());
                    reply.writeNoException();
                    reply.writeStringList(result);
                    return true;
                }
                case TRANSACTION_getSupportFeatureVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null info string travels as null and is passed on unchanged.
                    String result = getSupportFeatureVersion(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getWhiteList: {
                    data.enforceInterface(DESCRIPTOR);
                    // The type int is only forwarded; what each value selects is decided by the
                    // implementation.
                    List<String> result = getWhiteList(data.readInt());
                    reply.writeNoException();
                    reply.writeStringList(result);
                    return true;
                }
                case TRANSACTION_isRecentlyUsedApp: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null package name reaches isRecentlyUsedApp as null.
                    boolean result = isRecentlyUsedApp(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_registerAthenaInfoCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The binder is turned back into a callback with
                    // IAthenaKillCallback.Stub.asInterface before the caller string is read,
                    // matching the proxy's write order. A null binder yields a null callback.
                    registerAthenaInfoCallback(IAthenaKillCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerAthenaKillInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    // Uses the same layout as the info registration: the binder first, then the
                    // caller string.
                    registerAthenaKillInfo(IAthenaKillCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterAthenaInfoCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    unregisterAthenaInfoCallback(IAthenaKillCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterAthenaKillInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    unregisterAthenaKillInfo(IAthenaKillCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes not listed here go to Binder's own handling, which returns false for
                    // codes it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAthenaKillerManager {
            /**
             * The remote binder that every call is sent through; asBinder returns it so the proxy
             * can be passed on or compared.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean enoughStorageSpace() throws RemoteException {
                // Each call takes fresh parcels from the pool: data carries the request and reply
                // carries the answer.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call synchronous, so transact blocks until the stub has
                    // written the reply.
                    mRemote.transact(Stub.TRANSACTION_enoughStorageSpace, data, reply, 0);
                    // readException throws any exception the remote side reported, so the result
                    // is read only after a clean header.
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    // Both parcels go back to the pool on every path, including when readException
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<String> getActiveAppList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments follow the token for this code.
                    mRemote.transact(Stub.TRANSACTION_getActiveAppList, data, reply, 0);
                    reply.readException();
                    // Returns null when the stub sent a null list.
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<Bundle> getAthenaCleanupInfo(boolean onlyLastClear) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(onlyLastClear ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_getAthenaCleanupInfo, data, reply, 0);
                    reply.readException();
                    // Rebuilds each Bundle with Bundle.CREATOR. A null element comes back as null,
                    // and so does a null list.
                    return reply.createTypedArrayList(Bundle.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getClearParamInfo(int type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(type);
                    mRemote.transact(Stub.TRANSACTION_getClearParamInfo, data, reply, 0);
                    reply.readException();
                    // Returns null when the stub wrote a null string.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getNandSwapCurrentSwapSize() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent; the size comes back as a plain int.
                    mRemote.transact(Stub.TRANSACTION_getNandSwapCurrentSwapSize, data, reply, 0);
                    reply.readException();
                    // The int is returned exactly as the stub wrote it; neither side checks its
                    // range.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getNandSwapDefaultGear(int mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The mode is written after the token, which is where the stub reads it.
                    data.writeInt(mode);
                    mRemote.transact(Stub.TRANSACTION_getNandSwapDefaultGear, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<String> getNandSwapGearRange(int mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(mode);
                    mRemote.transact(Stub.TRANSACTION_getNandSwapGearRange, data, reply, 0);
                    reply.readException();
                    // Returns the list the stub built for this mode, or null when it wrote null.
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getSupportFeatureVersion(String info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null info string is sent as null, and the stub reads it back as null.
                    data.writeString(info);
                    mRemote.transact(Stub.TRANSACTION_getSupportFeatureVersion, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<String> getWhiteList(int type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(type);
                    mRemote.transact(Stub.TRANSACTION_getWhiteList, data, reply, 0);
                    reply.readException();
                    // A null whitelist from the implementation comes back as null here.
                    return reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isRecentlyUsedApp(String pkgName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null package name is sent as null.
                    data.writeString(pkgName);
                    mRemote.transact(Stub.TRANSACTION_isRecentlyUsedApp, data, reply, 0);
                    reply.readException();
                    // The stub writes 1 for true, so any nonzero value reads as true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerAthenaInfoCallback(IAthenaKillCallback callback, String caller) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The callback travels as the binder its asBinder returns; a null callback is
                    // sent as a null binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeString(caller);
                    mRemote.transact(Stub.TRANSACTION_registerAthenaInfoCallback, data, reply, 0);
                    // No result follows, but the call still waits for the reply, so a failure
                    // reported by the implementation surfaces here through readException.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerAthenaKillInfo(IAthenaKillCallback callback, String caller) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // The caller string follows the binder, the order the stub reads them in.
                    data.writeString(caller);
                    mRemote.transact(Stub.TRANSACTION_registerAthenaKillInfo, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterAthenaInfoCallback(IAthenaKillCallback callback, String caller) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Unregistering sends the same binder-then-caller layout as registering, and
                    // the implementation gets a callback rebuilt from that binder.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeString(caller);
                    mRemote.transact(Stub.TRANSACTION_unregisterAthenaInfoCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterAthenaKillInfo(IAthenaKillCallback callback, String caller) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeString(caller);
                    mRemote.transact(Stub.TRANSACTION_unregisterAthenaKillInfo, data, reply, 0);
                    // As with the other calls, a reported remote exception is rethrown here before
                    // the parcels are recycled.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
