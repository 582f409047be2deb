/*
 * Defines a Binder contract through which one process asks another for package states and
 * subscribes to state changes. On the calling side, Proxy writes the interface token and then each
 * argument into a Parcel. It sends the Parcel with transact under a fixed code and reads back an
 * exception marker followed by the result. On the serving side, Stub.onTransact reverses this: it
 * checks the token, reads the arguments in the same order, calls the implementation, and writes a
 * no-exception marker and the result. Parcels are read by position, so the Proxy's write order and
 * the Stub's read order must match exactly for every call. Callbacks cross as strong binders and
 * are rewrapped with IStateCallback.Stub.asInterface on the receiving side.
 */
package com.oplus.athena.interaction;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.oplus.app.PackageStateInfo;

import java.util.List;
import java.util.Map;

/**
 * State query service the app offers other apps (client StateService): the athenaservice state
 * calls, with this package's IStateCallback for state changes. Codes follow the declaration order
 * from FIRST_CALL_TRANSACTION.
 */
public interface IStateService extends IInterface {
    /**
     * Every Proxy call writes this token first and every Stub case checks it. attachInterface and
     * queryLocalInterface also use it as their lookup key, so both processes must agree on the
     * exact string.
     */
    String DESCRIPTOR = "com.oplus.athena.interaction.IStateService";
    List<PackageStateInfo> getPackages(int state) throws RemoteException;
    /**
     * states and the other raw List parameters travel through writeList and readArrayList, so
     * their elements must be values a Parcel can write, such as Integer.
     */
    List<Integer> getInterestedStates(String packageName, int uid, List states) throws RemoteException;
    List<Integer> getStates(String packageName, int uid) throws RemoteException;
    Map<Integer, List<PackageStateInfo>> getAllStateWithPackages() throws RemoteException;
    /**
     * The map is written by writeMap and read by readHashMap, so the caller gets a HashMap
     * whatever map type the service returns.
     */
    Map getPackageWithStates(List states) throws RemoteException;
    Map<Integer, List<PackageStateInfo>> getStateWithPackages(List states) throws RemoteException;
    void registerStateChangedCallback(List events, IStateCallback callback, String packageName) throws RemoteException;
    int getType(String packageName) throws RemoteException;
    void unRegisterStateChangedCallback(List events, IStateCallback callback, String packageName) throws RemoteException;
    void removeAllRegisterStateChangedCallback(String packageName) throws RemoteException;
    /**
     * Serving side: a concrete subclass supplies the ten interface methods, and onTransact turns
     * each incoming code into one of those calls.
     */
    abstract class Stub extends Binder implements IStateService {
        /**
         * Both the Proxy calls and the onTransact switch use these values, so a caller and a
         * service work together only when they share this numbering.
         */
        static final int TRANSACTION_getPackages = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getInterestedStates = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getStates = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getAllStateWithPackages = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getPackageWithStates = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getStateWithPackages = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_registerStateChangedCallback = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getType = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_unRegisterStateChangedCallback = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_removeAllRegisterStateChangedCallback = IBinder.FIRST_CALL_TRANSACTION + 9;

        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface find it
         * when the caller is in the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder whose local interface is an IStateService is cast and
         * used directly, so calls skip parceling entirely. Any other binder is wrapped in a Proxy
         * that marshals each call.
         */
        public static IStateService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IStateService) {
                return (IStateService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the standard descriptor query, answered with the token and
            // without enforceInterface because the caller sends none.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_getPackages: {
                    // enforceInterface consumes the token the Proxy wrote first and throws when it
                    // differs from DESCRIPTOR. It must run before any argument is read, because
                    // the arguments follow the token in the Parcel.
                    data.enforceInterface(DESCRIPTOR);
                    List<PackageStateInfo> result = getPackages(data.readInt());
                    // The no-exception marker must come before the result, because the Proxy's
                    // readException consumes it before reading the value.
                    reply.writeNoException();
                    reply.writeList(result);
                    return true;
                }
                case TRANSACTION_getInterestedStates: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the Proxy's write order: string, int, list. The Stub's
                    // class loader is passed so that Parcelable list elements can be rebuilt.
                    List<Integer> result = getInterestedStates(data.readString(), data.readInt(), data.readArrayList(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeList(result);
                    return true;
                }
                case TRANSACTION_getStates: {
                    data.enforceInterface(DESCRIPTOR);
                    List<Integer> result = getStates(data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeList(result);
                    return true;
                }
                case TRANSACTION_getAllStateWithPackages: {
                    data.enforceInterface(DESCRIPTOR);
                    Map<Integer, List<PackageStateInfo>> result = getAllStateWithPackages();
                    reply.writeNoException();
                    // writeMap serializes every key and value, so the values must be types a
                    // Parcel can write, such as lists of PackageStateInfo.
                    reply.writeMap(result);
                    return true;
                }
                case TRANSACTION_getPackageWithStates: {
                    data.enforceInterface(DESCRIPTOR);
                    Map result = getPackageWithStates(data.readArrayList(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeMap(result);
                    return true;
                }
                case TRANSACTION_getStateWithPackages: {
                    data.enforceInterface(DESCRIPTOR);
                    Map<Integer, List<PackageStateInfo>> result = getStateWithPackages(data.readArrayList(getClass().getClassLoader()));
                    reply.writeNoException();
                    reply.writeMap(result);
                    return true;
                }
                case TRANSACTION_registerStateChangedCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in write order: the event list, then the callback binder,
                    // then the package name. If the callback lives in this process, asInterface
                    // hands back the local object; otherwise the callback is called back over
                    // Binder.
                    registerStateChangedCallback(data.readArrayList(getClass().getClassLoader()), IStateCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getType: {
                    data.enforceInterface(DESCRIPTOR);
                    // getType is the only call returning a primitive, so the reply carries a bare
                    // int after the marker.
                    int result = getType(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_unRegisterStateChangedCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    unRegisterStateChangedCallback(data.readArrayList(getClass().getClassLoader()), IStateCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeAllRegisterStateChangedCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    removeAllRegisterStateChangedCallback(data.readString());
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes not handled above go to Binder.onTransact, which handles the
                    // framework's own codes and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Calling side: each method follows the same obtain, write token, write arguments,
         * transact, readException, read result, recycle sequence.
         */
        private static class Proxy implements IStateService {
            /**
             * The binder of the remote service. asBinder returns it, so passing this proxy over
             * Binder again sends the original remote object.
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
            public List<PackageStateInfo> getPackages(int state) throws RemoteException {
                // Both Parcels come from the shared pool and are recycled in finally, so they are
                // returned even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    // Flags 0 make this a synchronous call: the thread blocks until the service
                    // has written the reply.
                    mRemote.transact(Stub.TRANSACTION_getPackages, data, reply, 0);
                    // readException rethrows an exception that the serving side wrote into the
                    // reply. It must run before the result is read, because the marker comes
                    // first.
                    reply.readException();
                    // readArrayList returns an untyped ArrayList, so the element type is not
                    // checked here. This Proxy's class loader is used to rebuild the
                    // PackageStateInfo elements.
                    return reply.readArrayList(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<Integer> getInterestedStates(String packageName, int uid, List states) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(uid);
                    // The write order (package name, uid, states) must mirror the three reads in
                    // the Stub's TRANSACTION_getInterestedStates case.
                    data.writeList(states);
                    mRemote.transact(Stub.TRANSACTION_getInterestedStates, data, reply, 0);
                    reply.readException();
                    return reply.readArrayList(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<Integer> getStates(String packageName, int uid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(uid);
                    mRemote.transact(Stub.TRANSACTION_getStates, data, reply, 0);
                    reply.readException();
                    // The reply holds only the marker and one list, so nothing is left unread in
                    // the Parcel before it is recycled.
                    return reply.readArrayList(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Map<Integer, List<PackageStateInfo>> getAllStateWithPackages() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAllStateWithPackages, data, reply, 0);
                    reply.readException();
                    // readHashMap rebuilds the map the Stub wrote with writeMap. Keys and values
                    // come back untyped and are returned under the declared generic type without
                    // checking.
                    return reply.readHashMap(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Map getPackageWithStates(List states) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeList(states);
                    mRemote.transact(Stub.TRANSACTION_getPackageWithStates, data, reply, 0);
                    reply.readException();
                    // Same exchange as getStateWithPackages, but with a raw Map return, so callers
                    // must cast its entries themselves.
                    return reply.readHashMap(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Map<Integer, List<PackageStateInfo>> getStateWithPackages(List states) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeList(states);
                    mRemote.transact(Stub.TRANSACTION_getStateWithPackages, data, reply, 0);
                    reply.readException();
                    return reply.readHashMap(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerStateChangedCallback(List events, IStateCallback callback, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeList(events);
                    // A null callback is sent as a null binder rather than failing here. What the
                    // service does with it is left to the implementation.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_registerStateChangedCallback, data, reply, 0);
                    // There is no result to read, but readException still runs so that a failure
                    // in the service surfaces to this caller as an exception.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getType(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_getType, data, reply, 0);
                    reply.readException();
                    // readInt reads the single int the Stub wrote after the no-exception marker.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unRegisterStateChangedCallback(List events, IStateCallback callback, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeList(events);
                    // The callback is sent as the binder given to register. Over Binder, the same
                    // callback object arrives as the same remote binder, so the service can match
                    // the two calls.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_unRegisterStateChangedCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeAllRegisterStateChangedCallback(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    // Only the package name is sent. Which registrations are removed for it is
                    // decided entirely by the service implementation.
                    mRemote.transact(Stub.TRANSACTION_removeAllRegisterStateChangedCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
