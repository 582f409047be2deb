/*
 * Defines a binder interface through which a remote side receives cleanup and keep reports and
 * answers queries about abnormal memory records, together with the marshalling that carries each
 * call across processes. A caller wraps an IBinder with Stub.asInterface and gets a Proxy when the
 * object lives in another process. Each Proxy method writes the interface token and its arguments
 * into a Parcel and transacts with a fixed code. Stub.onTransact checks the token, rebuilds the
 * arguments in the same order and calls the concrete implementation. Four calls are one-way with
 * no reply; the two queries wait for a reply parcel, and a process-wide default set once takes
 * over any call whose transact returns false.
 */
package com.oplus.app.athena;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IAthenaCallback extends IInterface
{
    /**
     * Token written first into every request and checked by enforceInterface on receipt, so both
     * sides must use the same string or the receiver rejects the call.
     */
    public static final String DESCRIPTOR = "com.oplus.app.athena.IAthenaCallback";

    public void collectAbnormalCleanupInfo(Bundle data) throws RemoteException;
    public List<AbnormalMemoryInfo> getAbnormalMemoryInfos() throws RemoteException;
    public boolean hasAbnormalMemoryInfo() throws RemoteException;
    public void markHandledAbnormalMemoryInfo(List<AbnormalMemoryInfo> info) throws RemoteException;
    public void report(ClearRecord clearRecord, KeepRecord keepRecord) throws RemoteException;
    public void reportClearResult(Bundle data) throws RemoteException;

    /**
     * No-op implementation: the void methods do nothing, the list query returns null, the flag
     * query returns false and asBinder returns null, so it has no binder to hand to another
     * process.
     */
    public static class Default implements IAthenaCallback
    {
        @Override public IBinder asBinder() {
            return null;
        }

        @Override public void collectAbnormalCleanupInfo(Bundle data) {
        }

        @Override public List<AbnormalMemoryInfo> getAbnormalMemoryInfos() {
            return null;
        }

        @Override public boolean hasAbnormalMemoryInfo() {
            return false;
        }

        @Override public void markHandledAbnormalMemoryInfo(List<AbnormalMemoryInfo> info) {
        }

        @Override public void report(ClearRecord clearRecord, KeepRecord keepRecord) {
        }

        @Override public void reportClearResult(Bundle data) {
        }
    }

    /**
     * Receiving half: a concrete subclass supplies the six methods, and the constructor registers
     * it as the local interface so asInterface can find it within the same process.
     */
    public static abstract class Stub extends Binder implements IAthenaCallback
    {
        /**
         * Sending half, used when the binder lives in another process; every call obtains a fresh
         * Parcel and recycles it in finally, so the pooled parcel goes back even when transact
         * throws.
         */
        private static class Proxy implements IAthenaCallback
        {
            /**
             * Shared by all proxies; written only through Stub.setDefaultImpl and consulted when a
             * transact call returns false.
             */
            public static IAthenaCallback sDefaultImpl;
            private IBinder mRemote;

            @Override public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.oplus.app.athena.IAthenaCallback";
            }

            @Override public void report(ClearRecord clearRecord, KeepRecord keepRecord) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A 1 or 0 marker precedes each nullable argument so the receiver knows
                    // whether a record follows; onTransact reads the markers in the same order,
                    // clearRecord first.
                    if ((clearRecord!=null)) {
                        _data.writeInt(1);
                        clearRecord.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    if ((keepRecord!=null)) {
                        _data.writeInt(1);
                        keepRecord.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    // Sent one-way with no reply parcel, so this returns without waiting for the
                    // receiver, and an exception thrown there does not come back here.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_report, _data, null, IBinder.FLAG_ONEWAY);
                    // When transact returns false the call goes to the default implementation in
                    // this process if one was set; otherwise it is dropped without notice.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().report(clearRecord, keepRecord);
                    }
                }
                finally {
                    _data.recycle();
                }
            }

            @Override public void collectAbnormalCleanupInfo(Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((data!=null)) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_collectAbnormalCleanupInfo, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().collectAbnormalCleanupInfo(data);
                    }
                }
                finally {
                    _data.recycle();
                }
            }

            @Override public List<AbnormalMemoryInfo> getAbnormalMemoryInfos() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Two-way call: flags 0 make the caller block until the receiver has filled
                    // the reply parcel.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getAbnormalMemoryInfos, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getAbnormalMemoryInfos();
                    }
                    // Rethrows an exception the receiver wrote into the reply in place of
                    // writeNoException; only after that is the list read, which comes back null if
                    // the receiver returned null.
                    _reply.readException();
                    return _reply.createTypedArrayList(AbnormalMemoryInfo.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public boolean hasAbnormalMemoryInfo() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_hasAbnormalMemoryInfo, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().hasAbnormalMemoryInfo();
                    }
                    _reply.readException();
                    // The receiver encodes the boolean as 1 or 0, so any non-zero int reads as
                    // true.
                    return (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void markHandledAbnormalMemoryInfo(List<AbnormalMemoryInfo> info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No presence marker here; writeTypedList records a null list as length -1,
                    // which createTypedArrayList on the receiving side turns back into null.
                    _data.writeTypedList(info);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_markHandledAbnormalMemoryInfo, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().markHandledAbnormalMemoryInfo(info);
                    }
                }
                finally {
                    _data.recycle();
                }
            }

            @Override public void reportClearResult(Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((data!=null)) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    boolean _status = mRemote.transact(Stub.TRANSACTION_reportClearResult, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().reportClearResult(data);
                    }
                }
                finally {
                    _data.recycle();
                }
            }
            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }
        }

        /**
         * Fixed codes that select the method in onTransact; they must match the codes used by the
         * binder on the other side.
         */
        static final int TRANSACTION_collectAbnormalCleanupInfo = 0x00000068;
        static final int TRANSACTION_getAbnormalMemoryInfos = 0x00000066;
        static final int TRANSACTION_hasAbnormalMemoryInfo = 0x00000065;
        static final int TRANSACTION_markHandledAbnormalMemoryInfo = 0x00000067;
        static final int TRANSACTION_report = 0x00000069;
        static final int TRANSACTION_reportClearResult = 0x0000006b;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.oplus.app.athena.IAthenaCallback interface,
         * generating a proxy if needed.
         */
        public static IAthenaCallback asInterface(IBinder obj) {
            // A null binder yields null rather than a proxy.
            if ((obj == null)) {
                return null;
            }
            // In the same process the local object is returned directly, so calls skip parceling
            // and arguments are passed by reference; only a foreign binder is wrapped in a Proxy.
            IInterface iin = (IInterface)obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof IAthenaCallback))) {
                return ((IAthenaCallback)iin);
            }
            return new Proxy(obj);
        }

        @Override public IBinder asBinder()
        {
            return this;
        }
        public static boolean setDefaultImpl(IAthenaCallback impl) {
            // Once a default is stored, any further call throws, even with null; a null argument
            // before that returns false and stores nothing.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Retrieve the default implementation set previousely by [.setDefaultImpl],
         * or null if the default implementation is not set.
         */
        public static IAthenaCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Descriptor query from the binder framework, answered with the token and no token
                // check.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_report:
                {
                    // Throws if the token at the start of the parcel does not match DESCRIPTOR,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    ClearRecord _arg0;
                    // Mirrors Proxy.report: each 1/0 marker is read before its record, clearRecord
                    // then keepRecord, and a 0 gives a null argument.
                    if ((0!=data.readInt())) {
                        _arg0 = ClearRecord.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    KeepRecord _arg1;
                    if ((0!=data.readInt())) {
                        _arg1 = KeepRecord.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg1 = null;
                    }
                    // One-way call, so nothing is written to reply.
                    this.report(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_collectAbnormalCleanupInfo:
                {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _arg0;
                    if ((0!=data.readInt())) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    this.collectAbnormalCleanupInfo(_arg0);
                    return true;
                }
                case TRANSACTION_getAbnormalMemoryInfos:
                {
                    data.enforceInterface(DESCRIPTOR);
                    List<AbnormalMemoryInfo> _result = this.getAbnormalMemoryInfos();
                    // Written before the result so that Proxy's readException finds no exception
                    // and goes on to read the list.
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_hasAbnormalMemoryInfo:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.hasAbnormalMemoryInfo();
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_markHandledAbnormalMemoryInfo:
                {
                    data.enforceInterface(DESCRIPTOR);
                    List<AbnormalMemoryInfo> _arg0;
                    _arg0 = data.createTypedArrayList(AbnormalMemoryInfo.CREATOR);
                    this.markHandledAbnormalMemoryInfo(_arg0);
                    return true;
                }
                case TRANSACTION_reportClearResult:
                {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _arg0;
                    if ((0!=data.readInt())) {
                        _arg0 = Bundle.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    this.reportClearResult(_arg0);
                    return true;
                }
                default:
                {
                    // Codes not handled here go to Binder, which handles its own system codes and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }
}
