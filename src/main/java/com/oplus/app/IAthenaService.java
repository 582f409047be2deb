/*
 * Declares a remote interface and carries each of its calls across Binder. Callers get an
 * IAthenaService from Stub.asInterface, which returns the object itself when it lives in the same
 * process and otherwise wraps the IBinder in Proxy. Proxy writes the interface token and the
 * arguments into a Parcel, sends them under a fixed transaction code and decodes the reply. On the
 * serving side, Stub.onTransact checks the token, reads the arguments in the same order, calls the
 * concrete implementation and writes the result back. Every void call except updateAppList is sent
 * one-way. A call that the remote side does not handle falls back to a default implementation that
 * can be registered once through Stub.setDefaultImpl.
 */
package com.oplus.app;

import android.app.ApplicationExitInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.oplus.app.athena.IAthenaCallback;

import java.util.List;
import java.util.Map;

/**
 * Both the client stub (Proxy) and the server base class (Stub) implement this interface, so
 * callers use one type whether the service is local or remote. Every method declares
 * RemoteException because a Proxy call can fail in transport.
 */
public interface IAthenaService extends IInterface {
    /**
     * Proxy writes this token first in every request, Stub checks it with enforceInterface before
     * reading arguments, and the constructor registers it with attachInterface. Changing it on one
     * side only makes every call on the other side fail the token check.
     */
    String DESCRIPTOR = "com.oplus.app.IAthenaService";

    /**
     * Sent as four ints and a string in the order reasonCode, userId, appName, method, flag, with
     * one int returned. Stub reads them in exactly that order, so reordering the parameters here
     * without changing both sides would swap values silently.
     */
    int athenaFreeze(int reasonCode, int userId, String appName, int method, int flag) throws RemoteException;

    /**
     * Uses the same argument layout as athenaFreeze but goes out under its own transaction code.
     * The two can only be told apart by that code.
     */
    int athenaKill(int reasonCode, int userId, String appName, int method, int flag) throws RemoteException;

    /**
     * Keeps the athenaKill layout and appends killIsolated as a sixth int after flag. The server
     * reads it last.
     */
    int athenaKill2(int reasonCode, int userId, String appName, int method, int flag, int killIsolated) throws RemoteException;

    /**
     * The list goes out with writeTypedList and is rebuilt on the server with
     * createTypedArrayList(Bundle.CREATOR), so each element must be a Bundle. A single int comes
     * back.
     */
    int athenaKill3(List<Bundle> infolist) throws RemoteException;

    /**
     * One-way: the caller does not wait and gets no server-side exception back. A null bundle is
     * encoded as a presence int of 0 and arrives as null.
     */
    void clearProcess(Bundle bundle) throws RemoteException;

    /**
     * The boolean reply travels as an int, and any nonzero value reads back as true.
     */
    boolean enoughStorageSpace() throws RemoteException;

    /**
     * Returned as a string list through writeStringList and createStringArrayList, so elements
     * stay Strings across the call.
     */
    List<String> getActiveAppList() throws RemoteException;

    /**
     * Takes no arguments. The map is sent with writeMap and read back with readHashMap, so its key
     * and value types are whatever the implementation puts in, as long as Parcel can write them.
     */
    Map getAllProcDalvikMem() throws RemoteException;

    /**
     * Takes no arguments and returns an untyped map, encoded like getAllProcDalvikMem.
     */
    Map getAllStateWithPackages() throws RemoteException;

    /**
     * The flag travels as int 1 or 0. The reply is a typed Bundle list, so null entries and
     * element order are kept as written by the server.
     */
    List<Bundle> getAthenaCleanupInfo(boolean historyCleanup) throws RemoteException;

    /**
     * Sends one int and receives one string, which may be null if the server writes null.
     */
    String getClearParamInfo(int type) throws RemoteException;

    /**
     * Sends one int and reads back a 64-bit long rather than an int.
     */
    long getCpuSchedulingCount(int uid) throws RemoteException;

    /**
     * The reply is rebuilt with ApplicationExitInfo.CREATOR, so each element must be an
     * ApplicationExitInfo written with writeTypedList.
     */
    List<ApplicationExitInfo> getHistoryAppExitInfoList() throws RemoteException;

    /**
     * Arguments are written as tag, pid, then states as an untyped list. The server reads the list
     * with the Stub class's loader, so its elements must be types that loader can resolve.
     */
    List getInterestedStates(String tag, int pid, List states) throws RemoteException;

    /**
     * Takes no arguments and returns one int.
     */
    int getNandSwapCurrentSwapSize() throws RemoteException;

    /**
     * Sends one int and returns one int.
     */
    int getNandSwapDefaultGear(int recommand) throws RemoteException;

    /**
     * Sends one int and returns a string list.
     */
    List<String> getNandSwapGearRange(int recommand) throws RemoteException;

    /**
     * The states list is written with writeList and the reply map is read with readHashMap.
     * Neither is element-typed, so both ends must agree on the contents.
     */
    Map getPackageWithStates(List states) throws RemoteException;

    /**
     * Sends one int and returns an untyped list read with the Proxy class's loader.
     */
    List getPackages(int state) throws RemoteException;

    /**
     * The list is sent untyped and the result comes back as a HashMap.
     */
    Map getProcCpuTime(List pkgs) throws RemoteException;

    /**
     * Sends one int and returns a long, encoded like getCpuSchedulingCount.
     */
    long getProcCpuTime2(int pid) throws RemoteException;

    /**
     * Sends one int and returns an untyped list.
     */
    List getProcDalvikMem(int pid) throws RemoteException;

    /**
     * Unlike the other list-taking queries, the argument goes out as a string list, so the server
     * receives Strings and not arbitrary parcelable values.
     */
    Map getPssData(List<String> pkgs) throws RemoteException;

    /**
     * The list is sent untyped and the result comes back as a HashMap.
     */
    Map getReleaseMemory(List pkgs) throws RemoteException;

    /**
     * The packages list is sent untyped and the reply is read as a HashMap.
     */
    Map getStateWithPackages(List packages) throws RemoteException;

    /**
     * Sends tag then pid and returns an untyped list.
     */
    List getStates(String tag, int pid) throws RemoteException;

    /**
     * Sends one string and returns one string.
     */
    String getSupportFeatureVersion(String feature) throws RemoteException;

    /**
     * Sends one string and returns one int.
     */
    int getType(String tag) throws RemoteException;

    /**
     * Takes no arguments and returns one int. The Stub checks for this code before entering its
     * switch.
     */
    int getVersion() throws RemoteException;

    /**
     * Sends one int and returns a string list.
     */
    List<String> getWhiteList(int type) throws RemoteException;

    /**
     * Takes no arguments, and the boolean reply is an int read as nonzero-means-true.
     */
    boolean isProcStatsFeatureEnable() throws RemoteException;

    /**
     * Sends one string, and the boolean reply is decoded as nonzero-means-true.
     */
    boolean isRecentlyUsedApp(String pkg) throws RemoteException;

    /**
     * One-way. Two strings and a boolean are sent as string, string, int 1 or 0.
     */
    void onParsedReady(String json, String filePath, boolean usageChanged) throws RemoteException;

    /**
     * The bundle is nullable with a presence int, and the boolean reply is decoded so that only 0
     * means false.
     */
    boolean putPluginConfig(Bundle plugConfig) throws RemoteException;

    /**
     * The callback travels as its binder, or as a null binder when cb is null, followed by the
     * tag. This is a two-way call, so the caller waits for the boolean result.
     */
    boolean registerAthenaCallback(IAthenaCallback cb, String tag) throws RemoteException;

    /**
     * Sends only the callback binder with no tag, and waits for a boolean reply.
     */
    boolean registerAthenaExitInfoCallback(IAthenaExitInfoCallback cb) throws RemoteException;

    /**
     * One-way, so registration has not necessarily happened by the time this returns. It sends the
     * callback binder, then the tag.
     */
    void registerAthenaInfoCallback(IAthenaKillCallback cb, String tag) throws RemoteException;

    /**
     * One-way, with the same callback-then-tag layout as registerAthenaInfoCallback but its own
     * transaction code.
     */
    void registerAthenaKillInfo(IAthenaKillCallback cb, String tag) throws RemoteException;

    /**
     * One-way. States go out as an untyped list, then the callback binder, then the tag, and the
     * server reads them in that order.
     */
    void registerStateChangedCallback(List states, IStateCallback cb, String tag) throws RemoteException;

    /**
     * One-way. Only the tag is sent.
     */
    void removeAllRegisterStateChangedCallback(String tag) throws RemoteException;

    /**
     * One-way, with the same layout as registerStateChangedCallback.
     */
    void unRegisterStateChangedCallback(List states, IStateCallback cb, String tag) throws RemoteException;

    /**
     * One-way, and no arguments are sent beyond the interface token.
     */
    void unregisterAthenaExitInfoCallback() throws RemoteException;

    /**
     * One-way, sending the callback binder, then the tag.
     */
    void unregisterAthenaInfoCallback(IAthenaKillCallback cb, String tag) throws RemoteException;

    /**
     * One-way, sending the callback binder, then the tag.
     */
    void unregisterAthenaKillInfo(IAthenaKillCallback cb, String tag) throws RemoteException;

    /**
     * One-way. The bundle is nullable and carries a presence int.
     */
    void updateAppExitTrackerParams(Bundle bundle) throws RemoteException;

    /**
     * The only void call here that is two-way: the caller blocks until the server writes the
     * no-exception header, so a server-side exception is rethrown to the caller.
     */
    void updateAppList(List<String> pkgs) throws RemoteException;

    /**
     * The annotation does not change the wire handling: Proxy still sends this call and Stub still
     * dispatches it.
     */
    @Deprecated
    boolean updateProcKillConfig(Bundle kc) throws RemoteException;

    /**
     * A no-op implementation in which every query returns null, 0 or false and every void call
     * does nothing. Because its asBinder returns null, it cannot be sent across Binder; it can be
     * passed to setDefaultImpl or subclassed to override selected calls.
     */
    public static class Default implements IAthenaService {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            // With no binder behind it, a caller that writes this object with writeStrongBinder
            // sends a null binder.
            return null;
        }

        @Override // com.oplus.app.IAthenaService
        public boolean updateProcKillConfig(Bundle kc) {
            return false;
        }

        @Override // com.oplus.app.IAthenaService
        public boolean registerAthenaCallback(IAthenaCallback cb, String tag) {
            return false;
        }

        @Override // com.oplus.app.IAthenaService
        public List getStates(String tag, int pid) {
            return null;
        }

        @Override // com.oplus.app.IAthenaService
        public Map getPackageWithStates(List states) {
            return null;
        }

        @Override // com.oplus.app.IAthenaService
        public int getType(String tag) {
            return 0;
        }

        @Override // com.oplus.app.IAthenaService
        public Map getStateWithPackages(List packages) {
            return null;
        }

        @Override // com.oplus.app.IAthenaService
        public List getPackages(int state) {
            return null;
        }

        @Override // com.oplus.app.IAthenaService
        public Map getAllStateWithPackages() {
            return null;
        }

        @Override // com.oplus.app.IAthenaService
        public void registerStateChangedCallback(List states, IStateCallback cb, String tag) {
        }

        @Override // com.oplus.app.IAthenaService
        public void unRegisterStateChangedCallback(List states, IStateCallback cb, String tag) {
        }

        @Override // com.oplus.app.IAthenaService
        public void removeAllRegisterStateChangedCallback(String tag) {
        }

        @Override // com.oplus.app.IAthenaService
        public int getVersion() {
            return 0;
        }

        @Override // com.oplus.app.IAthenaService
        public void clearProcess(Bundle bundle) {
        }

        @Override // com.oplus.app.IAthenaService
        public String getSupportFeatureVersion(String feature) {
            return null;
        }

        @Override // com.oplus.app.IAthenaService
        public List getInterestedStates(String tag, int pid, List states) {
            return null;
        }

        @Override // com.oplus.app.IAthenaService
        public List<Bundle> getAthenaCleanupInfo(boolean historyCleanup) {
            return null;
        }

        @Override // com.oplus.app.IAthenaService
        public List<String> getNandSwapGearRange(int recommand) {
            return null;
        }

        @Override // com.oplus.app.IAthenaService
        public String getClearParamInfo(int type) {
            return null;
        }

        @Override // com.oplus.app.IAthenaService
        public int getNandSwapDefaultGear(int recommand) {
            return 0;
        }

        @Override // com.oplus.app.IAthenaService
        public boolean enoughStorageSpace() {
            return false;
        }

        @Override // com.oplus.app.IAthenaService
        public int getNandSwapCurrentSwapSize() {
            return 0;
        }

        @Override // com.oplus.app.IAthenaService
        public void registerAthenaInfoCallback(IAthenaKillCallback cb, String tag) {
        }

        @Override // com.oplus.app.IAthenaService
        public void unregisterAthenaInfoCallback(IAthenaKillCallback cb, String tag) {
        }

        @Override // com.oplus.app.IAthenaService
        public List<String> getActiveAppList() {
            return null;
        }

        @Override // com.oplus.app.IAthenaService
        public List<String> getWhiteList(int type) {
            return null;
        }

        @Override // com.oplus.app.IAthenaService
        public boolean isRecentlyUsedApp(String pkg) {
            return false;
        }

        @Override // com.oplus.app.IAthenaService
        public void registerAthenaKillInfo(IAthenaKillCallback cb, String tag) {
        }

        @Override // com.oplus.app.IAthenaService
        public void unregisterAthenaKillInfo(IAthenaKillCallback cb, String tag) {
        }

        @Override // com.oplus.app.IAthenaService
        public List<ApplicationExitInfo> getHistoryAppExitInfoList() {
            return null;
        }

        @Override // com.oplus.app.IAthenaService
        public void updateAppExitTrackerParams(Bundle bundle) {
        }

        @Override // com.oplus.app.IAthenaService
        public boolean registerAthenaExitInfoCallback(IAthenaExitInfoCallback cb) {
            return false;
        }

        @Override // com.oplus.app.IAthenaService
        public void unregisterAthenaExitInfoCallback() {
        }

        @Override // com.oplus.app.IAthenaService
        public Map getReleaseMemory(List pkgs) {
            return null;
        }

        @Override // com.oplus.app.IAthenaService
        public long getCpuSchedulingCount(int uid) {
            return 0;
        }

        @Override // com.oplus.app.IAthenaService
        public long getProcCpuTime2(int pid) {
            return 0;
        }

        @Override // com.oplus.app.IAthenaService
        public Map getProcCpuTime(List pkgs) {
            return null;
        }

        @Override // com.oplus.app.IAthenaService
        public int athenaKill(int reasonCode, int userId, String appName, int method, int flag) {
            return 0;
        }

        @Override // com.oplus.app.IAthenaService
        public int athenaFreeze(int reasonCode, int userId, String appName, int method, int flag) {
            return 0;
        }

        @Override // com.oplus.app.IAthenaService
        public int athenaKill2(int reasonCode, int userId, String appName, int method, int flag, int killIsolated) {
            return 0;
        }

        @Override // com.oplus.app.IAthenaService
        public int athenaKill3(List<Bundle> infolist) {
            return 0;
        }

        @Override // com.oplus.app.IAthenaService
        public Map getPssData(List<String> pkgs) {
            return null;
        }

        @Override // com.oplus.app.IAthenaService
        public boolean isProcStatsFeatureEnable() {
            return false;
        }

        @Override // com.oplus.app.IAthenaService
        public void onParsedReady(String json, String filePath, boolean usageChanged) {
        }

        @Override // com.oplus.app.IAthenaService
        public List getProcDalvikMem(int pid) {
            return null;
        }

        @Override // com.oplus.app.IAthenaService
        public Map getAllProcDalvikMem() {
            return null;
        }

        @Override // com.oplus.app.IAthenaService
        public void updateAppList(List<String> pkgs) {
        }

        @Override // com.oplus.app.IAthenaService
        public boolean putPluginConfig(Bundle plugConfig) {
            return false;
        }
    }

    /**
     * The server-side base class: a concrete service extends it and implements the interface
     * methods, and Binder routes incoming transactions to onTransact, which decodes them and calls
     * those methods.
     */
    public static abstract class Stub extends Binder implements IAthenaService {
        /**
         * Each code names one method on the wire and must match between Proxy and onTransact. A
         * peer using a different number for a method reaches another method or an unhandled code.
         * The codes fall in 101–106, 151 and 201–243.
         */
        static final int TRANSACTION_athenaFreeze = 102;
        static final int TRANSACTION_athenaKill = 101;
        static final int TRANSACTION_athenaKill2 = 103;
        static final int TRANSACTION_athenaKill3 = 202;
        static final int TRANSACTION_clearProcess = 224;
        static final int TRANSACTION_enoughStorageSpace = 217;
        static final int TRANSACTION_getActiveAppList = 209;
        static final int TRANSACTION_getAllProcDalvikMem = 243;
        static final int TRANSACTION_getAllStateWithPackages = 230;
        static final int TRANSACTION_getAthenaCleanupInfo = 221;
        static final int TRANSACTION_getClearParamInfo = 214;
        static final int TRANSACTION_getCpuSchedulingCount = 106;
        static final int TRANSACTION_getHistoryAppExitInfoList = 205;
        static final int TRANSACTION_getInterestedStates = 234;
        static final int TRANSACTION_getNandSwapCurrentSwapSize = 218;
        static final int TRANSACTION_getNandSwapDefaultGear = 216;
        static final int TRANSACTION_getNandSwapGearRange = 215;
        static final int TRANSACTION_getPackageWithStates = 233;
        static final int TRANSACTION_getPackages = 228;
        static final int TRANSACTION_getProcCpuTime = 203;
        static final int TRANSACTION_getProcCpuTime2 = 204;
        static final int TRANSACTION_getProcDalvikMem = 242;
        static final int TRANSACTION_getPssData = 238;
        static final int TRANSACTION_getReleaseMemory = 201;
        static final int TRANSACTION_getStateWithPackages = 229;
        static final int TRANSACTION_getStates = 231;
        static final int TRANSACTION_getSupportFeatureVersion = 222;
        static final int TRANSACTION_getType = 232;
        static final int TRANSACTION_getVersion = 151;
        static final int TRANSACTION_getWhiteList = 210;
        static final int TRANSACTION_isProcStatsFeatureEnable = 240;
        static final int TRANSACTION_isRecentlyUsedApp = 211;
        static final int TRANSACTION_onParsedReady = 241;
        static final int TRANSACTION_putPluginConfig = 237;
        static final int TRANSACTION_registerAthenaCallback = 236;
        static final int TRANSACTION_registerAthenaExitInfoCallback = 207;
        static final int TRANSACTION_registerAthenaInfoCallback = 219;
        static final int TRANSACTION_registerAthenaKillInfo = 212;
        static final int TRANSACTION_registerStateChangedCallback = 225;
        static final int TRANSACTION_removeAllRegisterStateChangedCallback = 227;
        static final int TRANSACTION_unRegisterStateChangedCallback = 226;
        static final int TRANSACTION_unregisterAthenaExitInfoCallback = 208;
        static final int TRANSACTION_unregisterAthenaInfoCallback = 220;
        static final int TRANSACTION_unregisterAthenaKillInfo = 213;
        static final int TRANSACTION_updateAppExitTrackerParams = 206;
        static final int TRANSACTION_updateAppList = 239;
        static final int TRANSACTION_updateProcKillConfig = 235;

        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
         * asInterface in the same process returns it directly instead of wrapping it in a Proxy.
         */
        public Stub() {
            attachInterface(this, IAthenaService.DESCRIPTOR);
        }

        /**
         * A null binder yields null. A local object registered under DESCRIPTOR that implements
         * this interface is returned as is, so calls stay in-process with no parceling. Any other
         * binder is wrapped in a new Proxy on each call.
         */
        public static IAthenaService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(IAthenaService.DESCRIPTOR);
            if (iin == null || !(iin instanceof IAthenaService)) {
                return new Proxy(obj);
            }
            return (IAthenaService) iin;
        }

        /**
         * Returns the static fallback stored in Proxy, or null when none was set. Every Proxy
         * instance consults the same value.
         */
        public static IAthenaService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Accepts a fallback only once. For example, setDefaultImpl(null) first returns false and
         * leaves it unset, so a later setDefaultImpl(x) still stores x and returns true; any call
         * after that throws IllegalStateException, even one passing null.
         */
        public static boolean setDefaultImpl(IAthenaService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        /**
         * The Stub itself is the binder, so writing it into a Parcel lets a remote peer call back
         * into this object.
         */
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Any code other than the descriptor query enters the dispatch. The descriptor query
            // is answered in the else branch by writing DESCRIPTOR.
            if (code != 1598968902) {
                if (code == TRANSACTION_getVersion) {
                    // enforceInterface rejects a Parcel whose leading token is not DESCRIPTOR
                    // before any argument is read, so a mismatched caller cannot have its bytes
                    // read as this method's arguments.
                    data.enforceInterface(IAthenaService.DESCRIPTOR);
                    int _result = getVersion();
                    // writeNoException must come before the result, because Proxy calls
                    // readException first and only then reads the value.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                } else if (code == TRANSACTION_getCpuSchedulingCount) {
                    data.enforceInterface(IAthenaService.DESCRIPTOR);
                    long _result2 = getCpuSchedulingCount(data.readInt());
                    reply.writeNoException();
                    reply.writeLong(_result2);
                    return true;
                } else {
                    switch (code) {
                        case TRANSACTION_athenaKill:
                            data.enforceInterface(IAthenaService.DESCRIPTOR);
                            // Java evaluates the arguments left to right, so the reads consume
                            // reasonCode, userId, appName, method, flag in the order Proxy wrote
                            // them.
                            int _result3 = athenaKill(data.readInt(), data.readInt(), data.readString(), data.readInt(), data.readInt());
                            reply.writeNoException();
                            reply.writeInt(_result3);
                            return true;
                        case TRANSACTION_athenaFreeze:
                            data.enforceInterface(IAthenaService.DESCRIPTOR);
                            int _result4 = athenaFreeze(data.readInt(), data.readInt(), data.readString(), data.readInt(), data.readInt());
                            reply.writeNoException();
                            reply.writeInt(_result4);
                            return true;
                        case TRANSACTION_athenaKill2:
                            data.enforceInterface(IAthenaService.DESCRIPTOR);
                            // The sixth readInt picks up killIsolated, which Proxy writes after
                            // flag.
                            int _result5 = athenaKill2(data.readInt(), data.readInt(), data.readString(), data.readInt(), data.readInt(), data.readInt());
                            reply.writeNoException();
                            reply.writeInt(_result5);
                            return true;
                        default:
                            switch (code) {
                                case 201:
                                    data.enforceInterface(IAthenaService.DESCRIPTOR);
                                    // The untyped list is read with this class's loader, so any
                                    // custom parcelable inside must be loadable from the loader
                                    // that loaded the Stub subclass.
                                    Map _result6 = getReleaseMemory(data.readArrayList(getClass().getClassLoader()));
                                    reply.writeNoException();
                                    reply.writeMap(_result6);
                                    return true;
                                case 202:
                                    data.enforceInterface(IAthenaService.DESCRIPTOR);
                                    // createTypedArrayList returns null if the caller wrote a null
                                    // list, so athenaKill3 must be ready for a null argument.
                                    int _result7 = athenaKill3(data.createTypedArrayList(Bundle.CREATOR));
                                    reply.writeNoException();
                                    reply.writeInt(_result7);
                                    return true;
                                case 203:
                                    data.enforceInterface(IAthenaService.DESCRIPTOR);
                                    Map _result8 = getProcCpuTime(data.readArrayList(getClass().getClassLoader()));
                                    reply.writeNoException();
                                    reply.writeMap(_result8);
                                    return true;
                                case TRANSACTION_getProcCpuTime2:
                                    data.enforceInterface(IAthenaService.DESCRIPTOR);
                                    long _result9 = getProcCpuTime2(data.readInt());
                                    reply.writeNoException();
                                    reply.writeLong(_result9);
                                    return true;
                                case TRANSACTION_getHistoryAppExitInfoList:
                                    data.enforceInterface(IAthenaService.DESCRIPTOR);
                                    List<ApplicationExitInfo> _result10 = getHistoryAppExitInfoList();
                                    reply.writeNoException();
                                    // writeTypedList writes each element with its own
                                    // writeToParcel, matching
                                    // createTypedArrayList(ApplicationExitInfo.CREATOR) on the
                                    // Proxy side.
                                    reply.writeTypedList(_result10);
                                    return true;
                                case TRANSACTION_updateAppExitTrackerParams:
                                    data.enforceInterface(IAthenaService.DESCRIPTOR);
                                    // A presence int of 0 maps to a null Bundle. No reply is
                                    // written because the caller sent this one-way and passed no
                                    // reply Parcel.
                                    updateAppExitTrackerParams(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                                    return true;
                                case TRANSACTION_registerAthenaExitInfoCallback:
                                    data.enforceInterface(IAthenaService.DESCRIPTOR);
                                    // The incoming binder is turned into an
                                    // IAthenaExitInfoCallback by that type's own asInterface, so
                                    // the implementation receives a callable interface rather than
                                    // a raw IBinder.
                                    boolean _result11 = registerAthenaExitInfoCallback(IAthenaExitInfoCallback.Stub.asInterface(data.readStrongBinder()));
                                    reply.writeNoException();
                                    // The boolean is encoded as 1 or 0, which Proxy reads back as
                                    // nonzero-means-true.
                                    reply.writeInt(_result11 ? 1 : 0);
                                    return true;
                                case TRANSACTION_unregisterAthenaExitInfoCallback:
                                    data.enforceInterface(IAthenaService.DESCRIPTOR);
                                    // Nothing is read after the token and nothing is written back,
                                    // which matches the one-way, argument-free request.
                                    unregisterAthenaExitInfoCallback();
                                    return true;
                                case TRANSACTION_getActiveAppList:
                                    data.enforceInterface(IAthenaService.DESCRIPTOR);
                                    List<String> _result12 = getActiveAppList();
                                    reply.writeNoException();
                                    reply.writeStringList(_result12);
                                    return true;
                                case TRANSACTION_getWhiteList:
                                    data.enforceInterface(IAthenaService.DESCRIPTOR);
                                    List<String> _result13 = getWhiteList(data.readInt());
                                    reply.writeNoException();
                                    reply.writeStringList(_result13);
                                    return true;
                                case TRANSACTION_isRecentlyUsedApp:
                                    data.enforceInterface(IAthenaService.DESCRIPTOR);
                                    boolean _result14 = isRecentlyUsedApp(data.readString());
                                    reply.writeNoException();
                                    reply.writeInt(_result14 ? 1 : 0);
                                    return true;
                                case TRANSACTION_registerAthenaKillInfo:
                                    data.enforceInterface(IAthenaService.DESCRIPTOR);
                                    // Reads the binder before the string, matching Proxy's order.
                                    // As a one-way call, it writes no reply.
                                    registerAthenaKillInfo(IAthenaKillCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                                    return true;
                                case TRANSACTION_unregisterAthenaKillInfo:
                                    data.enforceInterface(IAthenaService.DESCRIPTOR);
                                    unregisterAthenaKillInfo(IAthenaKillCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                                    return true;
                                case TRANSACTION_getClearParamInfo:
                                    data.enforceInterface(IAthenaService.DESCRIPTOR);
                                    String _result15 = getClearParamInfo(data.readInt());
                                    reply.writeNoException();
                                    reply.writeString(_result15);
                                    return true;
                                case 215:
                                    data.enforceInterface(IAthenaService.DESCRIPTOR);
                                    List<String> _result16 = getNandSwapGearRange(data.readInt());
                                    reply.writeNoException();
                                    reply.writeStringList(_result16);
                                    return true;
                                case 216:
                                    data.enforceInterface(IAthenaService.DESCRIPTOR);
                                    int _result17 = getNandSwapDefaultGear(data.readInt());
                                    reply.writeNoException();
                                    reply.writeInt(_result17);
                                    return true;
                                case TRANSACTION_enoughStorageSpace:
                                    data.enforceInterface(IAthenaService.DESCRIPTOR);
                                    boolean _result18 = enoughStorageSpace();
                                    reply.writeNoException();
                                    reply.writeInt(_result18 ? 1 : 0);
                                    return true;
                                case TRANSACTION_getNandSwapCurrentSwapSize:
                                    data.enforceInterface(IAthenaService.DESCRIPTOR);
                                    int _result19 = getNandSwapCurrentSwapSize();
                                    reply.writeNoException();
                                    reply.writeInt(_result19);
                                    return true;
                                case TRANSACTION_registerAthenaInfoCallback:
                                    data.enforceInterface(IAthenaService.DESCRIPTOR);
                                    registerAthenaInfoCallback(IAthenaKillCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                                    return true;
                                case TRANSACTION_unregisterAthenaInfoCallback:
                                    data.enforceInterface(IAthenaService.DESCRIPTOR);
                                    unregisterAthenaInfoCallback(IAthenaKillCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                                    return true;
                                case TRANSACTION_getAthenaCleanupInfo:
                                    data.enforceInterface(IAthenaService.DESCRIPTOR);
                                    // Any nonzero int becomes true; Proxy sends 1 or 0.
                                    List<Bundle> _result20 = getAthenaCleanupInfo(data.readInt() != 0);
                                    reply.writeNoException();
                                    reply.writeTypedList(_result20);
                                    return true;
                                case TRANSACTION_getSupportFeatureVersion:
                                    data.enforceInterface(IAthenaService.DESCRIPTOR);
                                    String _result21 = getSupportFeatureVersion(data.readString());
                                    reply.writeNoException();
                                    reply.writeString(_result21);
                                    return true;
                                default:
                                    switch (code) {
                                        case TRANSACTION_clearProcess:
                                            data.enforceInterface(IAthenaService.DESCRIPTOR);
                                            // Same nullable-Bundle decoding as
                                            // updateAppExitTrackerParams. One-way, so no reply.
                                            clearProcess(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                                            return true;
                                        case TRANSACTION_registerStateChangedCallback:
                                            data.enforceInterface(IAthenaService.DESCRIPTOR);
                                            // Arguments are read as list, callback binder, tag,
                                            // the same order Proxy writes them. Reading them in
                                            // another order would misparse the Parcel.
                                            registerStateChangedCallback(data.readArrayList(getClass().getClassLoader()), IStateCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                                            return true;
                                        case TRANSACTION_unRegisterStateChangedCallback:
                                            data.enforceInterface(IAthenaService.DESCRIPTOR);
                                            unRegisterStateChangedCallback(data.readArrayList(getClass().getClassLoader()), IStateCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                                            return true;
                                        case TRANSACTION_removeAllRegisterStateChangedCallback:
                                            data.enforceInterface(IAthenaService.DESCRIPTOR);
                                            removeAllRegisterStateChangedCallback(data.readString());
                                            return true;
                                        case TRANSACTION_getPackages:
                                            data.enforceInterface(IAthenaService.DESCRIPTOR);
                                            // writeList encodes each element with its type tag,
                                            // which lets Proxy's readArrayList restore the
                                            // elements without a declared element type.
                                            List _result22 = getPackages(data.readInt());
                                            reply.writeNoException();
                                            reply.writeList(_result22);
                                            return true;
                                        case TRANSACTION_getStateWithPackages:
                                            data.enforceInterface(IAthenaService.DESCRIPTOR);
                                            Map _result23 = getStateWithPackages(data.readArrayList(getClass().getClassLoader()));
                                            reply.writeNoException();
                                            reply.writeMap(_result23);
                                            return true;
                                        case TRANSACTION_getAllStateWithPackages:
                                            data.enforceInterface(IAthenaService.DESCRIPTOR);
                                            Map _result24 = getAllStateWithPackages();
                                            reply.writeNoException();
                                            reply.writeMap(_result24);
                                            return true;
                                        case TRANSACTION_getStates:
                                            data.enforceInterface(IAthenaService.DESCRIPTOR);
                                            List _result25 = getStates(data.readString(), data.readInt());
                                            reply.writeNoException();
                                            reply.writeList(_result25);
                                            return true;
                                        case TRANSACTION_getType:
                                            data.enforceInterface(IAthenaService.DESCRIPTOR);
                                            int _result26 = getType(data.readString());
                                            reply.writeNoException();
                                            reply.writeInt(_result26);
                                            return true;
                                        case TRANSACTION_getPackageWithStates:
                                            data.enforceInterface(IAthenaService.DESCRIPTOR);
                                            Map _result27 = getPackageWithStates(data.readArrayList(getClass().getClassLoader()));
                                            reply.writeNoException();
                                            reply.writeMap(_result27);
                                            return true;
                                        case TRANSACTION_getInterestedStates:
                                            data.enforceInterface(IAthenaService.DESCRIPTOR);
                                            List _result28 = getInterestedStates(data.readString(), data.readInt(), data.readArrayList(getClass().getClassLoader()));
                                            reply.writeNoException();
                                            reply.writeList(_result28);
                                            return true;
                                        case 235:
                                            data.enforceInterface(IAthenaService.DESCRIPTOR);
                                            // Decodes the nullable Bundle, then replies with the
                                            // boolean as 1 or 0. This two-way case writes a full
                                            // reply.
                                            boolean _result29 = updateProcKillConfig(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                                            reply.writeNoException();
                                            reply.writeInt(_result29 ? 1 : 0);
                                            return true;
                                        case TRANSACTION_registerAthenaCallback:
                                            data.enforceInterface(IAthenaService.DESCRIPTOR);
                                            boolean _result30 = registerAthenaCallback(IAthenaCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                                            reply.writeNoException();
                                            reply.writeInt(_result30 ? 1 : 0);
                                            return true;
                                        case TRANSACTION_putPluginConfig:
                                            data.enforceInterface(IAthenaService.DESCRIPTOR);
                                            boolean _result31 = putPluginConfig(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                                            reply.writeNoException();
                                            reply.writeInt(_result31 ? 1 : 0);
                                            return true;
                                        case TRANSACTION_getPssData:
                                            data.enforceInterface(IAthenaService.DESCRIPTOR);
                                            // The argument is read as a string list, which matches
                                            // Proxy's writeStringList for getPssData.
                                            Map _result32 = getPssData(data.createStringArrayList());
                                            reply.writeNoException();
                                            reply.writeMap(_result32);
                                            return true;
                                        case TRANSACTION_updateAppList:
                                            data.enforceInterface(IAthenaService.DESCRIPTOR);
                                            updateAppList(data.createStringArrayList());
                                            // Two-way with no return value: the reply carries only
                                            // the no-exception header, which Proxy's readException
                                            // consumes.
                                            reply.writeNoException();
                                            return true;
                                        case TRANSACTION_isProcStatsFeatureEnable:
                                            data.enforceInterface(IAthenaService.DESCRIPTOR);
                                            boolean _result33 = isProcStatsFeatureEnable();
                                            reply.writeNoException();
                                            reply.writeInt(_result33 ? 1 : 0);
                                            return true;
                                        case TRANSACTION_onParsedReady:
                                            data.enforceInterface(IAthenaService.DESCRIPTOR);
                                            // Reads two strings, then an int for the boolean.
                                            // Being one-way, it replies nothing.
                                            onParsedReady(data.readString(), data.readString(), data.readInt() != 0);
                                            return true;
                                        case TRANSACTION_getProcDalvikMem:
                                            data.enforceInterface(IAthenaService.DESCRIPTOR);
                                            List _result34 = getProcDalvikMem(data.readInt());
                                            reply.writeNoException();
                                            reply.writeList(_result34);
                                            return true;
                                        case TRANSACTION_getAllProcDalvikMem:
                                            data.enforceInterface(IAthenaService.DESCRIPTOR);
                                            Map _result35 = getAllProcDalvikMem();
                                            reply.writeNoException();
                                            reply.writeMap(_result35);
                                            return true;
                                        default:
                                            // Codes not listed here are left to Binder, which
                                            // handles its own reserved codes and otherwise reports
                                            // the transaction as not handled. A Proxy sees that as
                                            // transact returning false.
                                            return super.onTransact(code, data, reply, flags);
                                    }
                            }
                    }
                }
            } else {
                // Answers a request for the interface name by writing DESCRIPTOR, with no token
                // check or header.
                reply.writeString(IAthenaService.DESCRIPTOR);
                return true;
            }
        }

        /**
         * Client-side stub wrapping a remote IBinder. Each method serializes its arguments, calls
         * transact under the method's code and decodes the reply. For a two-way call, when
         * transact returns false and a default implementation is set, the same call is forwarded
         * to that implementation instead.
         */
        private static class Proxy implements IAthenaService {
            /**
             * Static and shared by every Proxy. It is written only through Stub.setDefaultImpl,
             * which allows one non-null assignment.
             */
            public static IAthenaService sDefaultImpl;
            /**
             * The binder of the remote service. Every call goes through its transact, and asBinder
             * returns it so the proxy can be passed on as the same remote object.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Returns the same token that each call writes first with writeInterfaceToken.
             */
            public String getInterfaceDescriptor() {
                return IAthenaService.DESCRIPTOR;
            }

            @Override // com.oplus.app.IAthenaService
            public boolean updateProcKillConfig(Bundle kc) throws RemoteException {
                // Starts as true and is cleared only by a zero reply int, so a reply of 1, or any
                // other nonzero value such as 5, reads as true.
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    if (kc != null) {
                        _data.writeInt(1);
                        // The presence int comes before the bundle bytes so the server can tell a
                        // null argument (0) from a bundle that follows (1).
                        kc.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Code 235 is updateProcKillConfig's transaction code. transact returns false
                    // when the remote side does not handle it, and with a fallback set the call is
                    // served locally with the original argument.
                    if (!this.mRemote.transact(235, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().updateProcKillConfig(kc);
                    }
                    // readException rethrows any exception the server recorded before the result.
                    // It must be called first because the result int follows the exception header.
                    _reply.readException();
                    if (_reply.readInt() == 0) {
                        _result = false;
                    }
                    return _result;
                } finally {
                    // Both Parcels go back to the pool on every path, including the early fallback
                    // return and exceptions. Using _reply after this point would read recycled
                    // memory.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public boolean registerAthenaCallback(IAthenaCallback cb, String tag) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    // A null callback is sent as a null binder so that the Parcel layout stays the
                    // same and the tag still lands in the second slot.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    _data.writeString(tag);
                    if (!this.mRemote.transact(236, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().registerAthenaCallback(cb, tag);
                    }
                    _reply.readException();
                    if (_reply.readInt() == 0) {
                        _result = false;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public List getStates(String tag, int pid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeString(tag);
                    _data.writeInt(pid);
                    // Passes flags 0, so the caller blocks until the server has written the reply
                    // into _reply.
                    if (!this.mRemote.transact(231, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getStates(tag, pid);
                    }
                    _reply.readException();
                    // Elements are restored with the Proxy class's loader. Custom parcelables in
                    // the list must therefore be loadable by the loader that loaded this class.
                    return _reply.readArrayList(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public Map getPackageWithStates(List states) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeList(states);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getPackageWithStates, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getPackageWithStates(states);
                    }
                    _reply.readException();
                    // readHashMap returns a HashMap whose entries depend on what the server wrote
                    // with writeMap. A null map written by the server comes back as null.
                    return _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public int getType(String tag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeString(tag);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getType, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getType(tag);
                    }
                    _reply.readException();
                    // The result is the raw int from the reply after the exception header. Nothing
                    // maps or range-checks it here.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public Map getStateWithPackages(List packages) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeList(packages);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getStateWithPackages, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getStateWithPackages(packages);
                    }
                    _reply.readException();
                    return _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public List getPackages(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeInt(state);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getPackages, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getPackages(state);
                    }
                    _reply.readException();
                    // Same untyped decoding as getStates: the element types come from the tags
                    // that writeList stored with each element.
                    return _reply.readArrayList(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public Map getAllStateWithPackages() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getAllStateWithPackages, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getAllStateWithPackages();
                    }
                    _reply.readException();
                    // Takes no arguments, so the request holds only the interface token.
                    return _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public void registerStateChangedCallback(List states, IStateCallback cb, String tag) throws RemoteException {
                // Only a request Parcel is obtained, because a one-way call gets no reply.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeList(states);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    _data.writeString(tag);
                    // Flag 1 is the one-way flag, and the reply Parcel is null. The call returns
                    // as soon as the request is queued, without waiting for the server method to
                    // run. The fallback is used only when transact reports the call unhandled and
                    // a default exists.
                    if (this.mRemote.transact(Stub.TRANSACTION_registerStateChangedCallback, _data, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().registerStateChangedCallback(states, cb, tag);
                    }
                } finally {
                    // Only _data is recycled here, since this one-way method never obtains a reply
                    // Parcel.
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public void unRegisterStateChangedCallback(List states, IStateCallback cb, String tag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeList(states);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    _data.writeString(tag);
                    // One-way, with the same fallback rule as registerStateChangedCallback: a
                    // false transact result with a default set re-issues the call locally with the
                    // same states, cb and tag.
                    if (this.mRemote.transact(Stub.TRANSACTION_unRegisterStateChangedCallback, _data, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().unRegisterStateChangedCallback(states, cb, tag);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public void removeAllRegisterStateChangedCallback(String tag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeString(tag);
                    // Sends only the tag one-way. The remote side's outcome cannot be seen from
                    // here.
                    if (this.mRemote.transact(Stub.TRANSACTION_removeAllRegisterStateChangedCallback, _data, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().removeAllRegisterStateChangedCallback(tag);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public int getVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    // Code 151 is getVersion's transaction code. A two-way call reads the int that
                    // follows the exception header.
                    if (!this.mRemote.transact(151, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getVersion();
                    }
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public void clearProcess(Bundle bundle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    // Encodes the nullable bundle with a presence int before the one-way send, the
                    // same layout onTransact decodes for clearProcess.
                    if (bundle != null) {
                        _data.writeInt(1);
                        bundle.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // One-way. A RemoteException can still be thrown here if the send itself
                    // fails, but exceptions inside the server's clearProcess never reach this
                    // caller.
                    if (this.mRemote.transact(Stub.TRANSACTION_clearProcess, _data, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().clearProcess(bundle);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public long getCpuSchedulingCount(int uid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeInt(uid);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getCpuSchedulingCount, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getCpuSchedulingCount(uid);
                    }
                    _reply.readException();
                    // Reads a long to match the server's writeLong. Reading an int instead would
                    // consume only half the value.
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public String getSupportFeatureVersion(String feature) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeString(feature);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getSupportFeatureVersion, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getSupportFeatureVersion(feature);
                    }
                    _reply.readException();
                    // readString may return null if the server wrote a null string.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public List getInterestedStates(String tag, int pid, List states) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeString(tag);
                    _data.writeInt(pid);
                    // The states list is written last, after tag and pid, matching the server's
                    // read order.
                    _data.writeList(states);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getInterestedStates, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getInterestedStates(tag, pid, states);
                    }
                    _reply.readException();
                    return _reply.readArrayList(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public List<Bundle> getAthenaCleanupInfo(boolean historyCleanup) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    // The boolean travels as 1 or 0. The server treats any nonzero value as true.
                    _data.writeInt(historyCleanup ? 1 : 0);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getAthenaCleanupInfo, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getAthenaCleanupInfo(historyCleanup);
                    }
                    _reply.readException();
                    // Rebuilds the list with Bundle.CREATOR. A null list written by the server
                    // yields null.
                    return _reply.createTypedArrayList(Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public List<String> getNandSwapGearRange(int recommand) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeInt(recommand);
                    // Code 215 is getNandSwapGearRange's transaction code. The fallback receives
                    // the original recommand value.
                    if (!this.mRemote.transact(215, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getNandSwapGearRange(recommand);
                    }
                    _reply.readException();
                    // createStringArrayList yields null when the server wrote a null list, and
                    // otherwise a new ArrayList of Strings.
                    return _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public String getClearParamInfo(int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeInt(type);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getClearParamInfo, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getClearParamInfo(type);
                    }
                    _reply.readException();
                    // The string is returned as read from the reply, possibly null.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public int getNandSwapDefaultGear(int recommand) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeInt(recommand);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getNandSwapDefaultGear, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getNandSwapDefaultGear(recommand);
                    }
                    _reply.readException();
                    // Returns the int that the server wrote after its no-exception header.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public boolean enoughStorageSpace() throws RemoteException {
                // Starts as false and becomes true on any nonzero reply int. For example, 0 reads
                // as false and 1 reads as true.
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_enoughStorageSpace, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().enoughStorageSpace();
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public int getNandSwapCurrentSwapSize() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getNandSwapCurrentSwapSize, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getNandSwapCurrentSwapSize();
                    }
                    _reply.readException();
                    // Returns the server's int as is. This class does not define the unit or
                    // meaning of the size.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public void registerAthenaInfoCallback(IAthenaKillCallback cb, String tag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    _data.writeString(tag);
                    // One-way: registration happens asynchronously on the server, and a later call
                    // can arrive before it completes only if the service handles one-way calls out
                    // of order.
                    if (this.mRemote.transact(Stub.TRANSACTION_registerAthenaInfoCallback, _data, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().registerAthenaInfoCallback(cb, tag);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public void unregisterAthenaInfoCallback(IAthenaKillCallback cb, String tag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    _data.writeString(tag);
                    // One-way. For the server to find the registration, the callback must be the
                    // same object used with registerAthenaInfoCallback, so that it carries the
                    // same binder.
                    if (this.mRemote.transact(Stub.TRANSACTION_unregisterAthenaInfoCallback, _data, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().unregisterAthenaInfoCallback(cb, tag);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public List<String> getActiveAppList() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getActiveAppList, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getActiveAppList();
                    }
                    _reply.readException();
                    // Same string-list decoding as getNandSwapGearRange.
                    return _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public List<String> getWhiteList(int type) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeInt(type);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getWhiteList, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getWhiteList(type);
                    }
                    _reply.readException();
                    // Sends the type int and returns whatever string list the server wrote, or
                    // null.
                    return _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public boolean isRecentlyUsedApp(String pkg) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeString(pkg);
                    if (!this.mRemote.transact(Stub.TRANSACTION_isRecentlyUsedApp, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isRecentlyUsedApp(pkg);
                    }
                    _reply.readException();
                    // Any nonzero reply int makes this true. A null pkg is sent as a null string.
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public void registerAthenaKillInfo(IAthenaKillCallback cb, String tag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    _data.writeString(tag);
                    // One-way, so a failure on the server is not reported back.
                    if (this.mRemote.transact(Stub.TRANSACTION_registerAthenaKillInfo, _data, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().registerAthenaKillInfo(cb, tag);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public void unregisterAthenaKillInfo(IAthenaKillCallback cb, String tag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    _data.writeString(tag);
                    // One-way, sending the same callback binder and tag layout as the register
                    // call.
                    if (this.mRemote.transact(Stub.TRANSACTION_unregisterAthenaKillInfo, _data, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().unregisterAthenaKillInfo(cb, tag);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public List<ApplicationExitInfo> getHistoryAppExitInfoList() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getHistoryAppExitInfoList, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getHistoryAppExitInfoList();
                    }
                    _reply.readException();
                    // Each element is rebuilt through ApplicationExitInfo.CREATOR, so both ends
                    // must agree on that class's parcel format.
                    return _reply.createTypedArrayList(ApplicationExitInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public void updateAppExitTrackerParams(Bundle bundle) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    if (bundle != null) {
                        _data.writeInt(1);
                        // Writes the presence int 1 before the bundle contents, or 0 alone for
                        // null.
                        bundle.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.mRemote.transact(Stub.TRANSACTION_updateAppExitTrackerParams, _data, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().updateAppExitTrackerParams(bundle);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public boolean registerAthenaExitInfoCallback(IAthenaExitInfoCallback cb) throws RemoteException {
                // Defaults to false and is set only on a nonzero reply, so a zero reply means the
                // registration was refused.
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    // No tag follows the binder here, unlike the other callback registrations.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    if (!this.mRemote.transact(Stub.TRANSACTION_registerAthenaExitInfoCallback, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().registerAthenaExitInfoCallback(cb);
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public void unregisterAthenaExitInfoCallback() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    // One-way and argument-free. Only the token is sent.
                    if (this.mRemote.transact(Stub.TRANSACTION_unregisterAthenaExitInfoCallback, _data, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().unregisterAthenaExitInfoCallback();
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public Map getReleaseMemory(List pkgs) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeList(pkgs);
                    // Code 201 is getReleaseMemory's transaction code. On fallback, the same list
                    // object is passed to the default implementation.
                    if (!this.mRemote.transact(201, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getReleaseMemory(pkgs);
                    }
                    _reply.readException();
                    return _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public long getProcCpuTime2(int pid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeInt(pid);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getProcCpuTime2, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getProcCpuTime2(pid);
                    }
                    _reply.readException();
                    // Returns the 64-bit value written by the server's writeLong.
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public Map getProcCpuTime(List pkgs) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeList(pkgs);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getProcCpuTime, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getProcCpuTime(pkgs);
                    }
                    _reply.readException();
                    // The map is decoded with the Proxy class's loader, like the other untyped map
                    // results.
                    return _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public int athenaKill(int reasonCode, int userId, String appName, int method, int flag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    // The write order here (reasonCode, userId, appName, method, flag) is the
                    // layout onTransact reads back. Any change must be made on both sides.
                    _data.writeInt(reasonCode);
                    _data.writeInt(userId);
                    _data.writeString(appName);
                    _data.writeInt(method);
                    _data.writeInt(flag);
                    if (!this.mRemote.transact(Stub.TRANSACTION_athenaKill, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().athenaKill(reasonCode, userId, appName, method, flag);
                    }
                    _reply.readException();
                    // The int result is returned without interpretation. What each value means is
                    // left to the implementation.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public int athenaFreeze(int reasonCode, int userId, String appName, int method, int flag) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    // Same layout as athenaKill. Only the transaction code tells the server which
                    // operation to run.
                    _data.writeInt(reasonCode);
                    _data.writeInt(userId);
                    _data.writeString(appName);
                    _data.writeInt(method);
                    _data.writeInt(flag);
                    if (!this.mRemote.transact(Stub.TRANSACTION_athenaFreeze, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().athenaFreeze(reasonCode, userId, appName, method, flag);
                    }
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public int athenaKill2(int reasonCode, int userId, String appName, int method, int flag, int killIsolated) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeInt(reasonCode);
                    _data.writeInt(userId);
                    _data.writeString(appName);
                    _data.writeInt(method);
                    _data.writeInt(flag);
                    // killIsolated is appended last, so the first five fields keep the same
                    // positions as in athenaKill.
                    _data.writeInt(killIsolated);
                    if (!this.mRemote.transact(Stub.TRANSACTION_athenaKill2, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().athenaKill2(reasonCode, userId, appName, method, flag, killIsolated);
                    }
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public int athenaKill3(List<Bundle> infolist) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    // writeTypedList writes a null marker for a null list and a per-element null
                    // flag for null entries, which createTypedArrayList on the server undoes.
                    _data.writeTypedList(infolist);
                    if (!this.mRemote.transact(Stub.TRANSACTION_athenaKill3, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().athenaKill3(infolist);
                    }
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public Map getPssData(List<String> pkgs) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    // Written as a string list, so only Strings are sent. The server must read it
                    // with createStringArrayList.
                    _data.writeStringList(pkgs);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getPssData, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getPssData(pkgs);
                    }
                    _reply.readException();
                    return _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public boolean isProcStatsFeatureEnable() throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_isProcStatsFeatureEnable, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isProcStatsFeatureEnable();
                    }
                    _reply.readException();
                    // Any nonzero reply int becomes true, and 0 leaves it false.
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public void onParsedReady(String json, String filePath, boolean usageChanged) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeString(json);
                    _data.writeString(filePath);
                    // The boolean is sent as 1 or 0, and the server's readInt() != 0 turns it back
                    // into a boolean.
                    _data.writeInt(usageChanged ? 1 : 0);
                    // One-way. json and filePath are sent as given, with no size or null check in
                    // this method.
                    if (this.mRemote.transact(Stub.TRANSACTION_onParsedReady, _data, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().onParsedReady(json, filePath, usageChanged);
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public List getProcDalvikMem(int pid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeInt(pid);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getProcDalvikMem, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getProcDalvikMem(pid);
                    }
                    _reply.readException();
                    // The untyped list is decoded with the Proxy class's loader.
                    return _reply.readArrayList(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public Map getAllProcDalvikMem() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getAllProcDalvikMem, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getAllProcDalvikMem();
                    }
                    _reply.readException();
                    // Takes no arguments and returns the server's map as a HashMap.
                    return _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public void updateAppList(List<String> pkgs) throws RemoteException {
                Parcel _data = Parcel.obtain();
                // Unlike the other void calls, this one obtains a reply Parcel because the call is
                // two-way and the server writes an exception header into it.
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    _data.writeStringList(pkgs);
                    // Flags 0 make the call block. When the remote side handles the call, or no
                    // fallback exists, readException rethrows any server-side exception; otherwise
                    // the fallback implementation handles the list.
                    if (this.mRemote.transact(Stub.TRANSACTION_updateAppList, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().updateAppList(pkgs);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.oplus.app.IAthenaService
            public boolean putPluginConfig(Bundle plugConfig) throws RemoteException {
                // Starts as true and is cleared only by a zero reply int, the same decoding used
                // by updateProcKillConfig.
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAthenaService.DESCRIPTOR);
                    if (plugConfig != null) {
                        _data.writeInt(1);
                        plugConfig.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // With a fallback set, a false transact result sends the original plugConfig,
                    // which may be null, to the default implementation.
                    if (!this.mRemote.transact(Stub.TRANSACTION_putPluginConfig, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().putPluginConfig(plugConfig);
                    }
                    _reply.readException();
                    if (_reply.readInt() == 0) {
                        _result = false;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
