/*
 * Exposes a bound Android service whose binder answers package-state queries and manages
 * state-change callback registrations for clients. onBind hands each client a StateBinder. Every
 * StateBinder method passes its arguments to the static AthenaServiceProxy and returns the result
 * unchanged, and most of them log the call first, usually with the calling pid and uid. Callback
 * registration wraps the client's IStateCallback in a com.oplus.app.IStateCallback that forwards
 * onSysStateChanged. The other lifecycle overrides only log and then defer to Service.
 */
package com.oplus.athena.client.state;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.oplus.app.PackageStateInfo;
import com.oplus.athena.interaction.IStateCallback;
import com.oplus.athena.interaction.IStateService;

import java.util.List;
import java.util.Map;

import app.athena.AthenaServiceProxy;
import app.util.CollectionUtils;

import app.util2.Logger;

public class StateService extends Service {

    public StateService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debugAssert("StateService", "state service onBind intent = " + intent + ", caller_uid" + Binder.getCallingUid() + ", caller_pid" + Binder.getCallingPid());
        // A fresh StateBinder is created on each onBind; it has no fields, so separate instances
        // behave the same.
        return new StateBinder();
    }

    /**
     * Its methods run on binder threads of this process, so Binder.getCallingPid and getCallingUid
     * inside them identify the remote client being served, which is what the log lines record.
     */
    private static class StateBinder extends IStateService.Stub {
        @Override
        public List<PackageStateInfo> getPackages(int state) {
            Logger.debugAssert("StateService", "getPackages with " + state + " from " + Binder.getCallingPid() + "," + Binder.getCallingUid());
            return AthenaServiceProxy.getPackages(state);
        }

        @Override
        public List<Integer> getInterestedStates(String packageName, int uid, List states) {
            // An empty list is answered with null rather than an empty list and never reaches the
            // proxy, so clients must treat null as a possible result.
            if (CollectionUtils.isEmpty(states)) {
                Logger.error("StateService", "getInterestedStates with empty state list from " + Binder.getCallingPid() + "," + Binder.getCallingUid());
                return null;
            }
            Logger.debugIfDebugEnabled("StateService", "getInterestedStates with " + states.toString()  + " for " + packageName + "," + uid +
                    " from " + Binder.getCallingPid() + "," + Binder.getCallingUid());
            return AthenaServiceProxy.getInterestedStates(packageName, uid, states);
        }

        @Override
        public List<Integer> getStates(String packageName, int uid) {
            Logger.debugIfDebugEnabled("StateService", "getStates with " + packageName + "," + uid + " from " + Binder.getCallingPid() + "," + Binder.getCallingUid());
            return AthenaServiceProxy.getStates(packageName, uid);
        }

        @Override
        public Map<Integer, List<PackageStateInfo>> getAllStateWithPackages() {
            Logger.debugAssert("StateService", "getAllStateWithPackages from " + Binder.getCallingPid() + "," + Binder.getCallingUid());
            return AthenaServiceProxy.getAllStateWithPackages();
        }

        @Override
        public Map getPackageWithStates(List states) {
            // Passes the list through with no empty check and no logging, unlike
            // getStateWithPackages.
            return AthenaServiceProxy.getPackageWithStates(states);
        }

        @Override
        public Map<Integer, List<PackageStateInfo>> getStateWithPackages(List states) {
            // Same guard as getInterestedStates: an empty list gets null back and is not sent to
            // the proxy.
            if (CollectionUtils.isEmpty(states)) {
                Logger.error("StateService", "getStateWithPackages with empty state list from " + Binder.getCallingPid() + "," + Binder.getCallingUid());
                return null;
            }
            Logger.debugAssert("StateService", "getStateWithPackages with " + states.toString() + " from " + Binder.getCallingPid() + "," + Binder.getCallingUid());
            return AthenaServiceProxy.getStateWithPackages(states);
        }

        @Override
        public void registerStateChangedCallback(List events, final IStateCallback callback, String packageName) {
            // A null event list is dropped with an error log and nothing is registered; the client
            // gets no exception. An empty, non-null list is not rejected here and is passed to the
            // proxy.
            if (events == null) {
                Logger.error("StateService", "register state values is null");
                return;
            }
            Logger.debugAssert("StateService", "register callback event type: " + events + ", from " + Binder.getCallingPid() + "," + Binder.getCallingUid() + "," + packageName);
            // Wrapper shares the client's binder so registration is keyed by the client callback
            AthenaServiceProxy.registerStateChangedCallback(events, new com.oplus.app.IStateCallback() {
                @Override
                public IBinder asBinder() {
                    return callback.asBinder();
                }

                @Override
                public void onSysStateChanged(Bundle stateInfo) throws RemoteException {
                    callback.onSysStateChanged(stateInfo);
                }
            }, packageName);
        }

        @Override
        public int getType(String pkgName) {
            Logger.debugIfDebugEnabled("StateService", "getType with " + pkgName + " from " + Binder.getCallingPid() + "," + Binder.getCallingUid());
            return AthenaServiceProxy.getType(pkgName);
        }

        @Override
        public void unRegisterStateChangedCallback(List events, final IStateCallback callback, String packageName) {
            // Mirrors registration: null events return early without touching existing
            // registrations.
            if (events == null) {
                Logger.error("StateService", "unRegister state values is null");
                return;
            }
            Logger.debugAssert("StateService", "unregister callback event type: " + events + ", from " + Binder.getCallingPid() + "," + Binder.getCallingUid() + "," + packageName);
            // A new wrapper is built here, a different object from the one given at registration;
            // both report the same client binder from asBinder.
            AthenaServiceProxy.unRegisterStateChangedCallback(events, new com.oplus.app.IStateCallback() {
                @Override
                public IBinder asBinder() {
                    return callback.asBinder();
                }

                @Override
                public void onSysStateChanged(Bundle stateInfo) throws RemoteException {
                    callback.onSysStateChanged(stateInfo);
                }
            }, packageName);
        }

        @Override
        public void removeAllRegisterStateChangedCallback(String packageName) {
            Logger.debugAssert("StateService", "remove all callback from " + Binder.getCallingPid() + "," + Binder.getCallingUid() + "," + packageName);
            // Unlike the register and unregister calls there is no null check; packageName goes
            // straight to the proxy.
            AthenaServiceProxy.removeAllRegisterStateChangedCallback(packageName);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debugAssert("StateService", "state service onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debugAssert("StateService", "state service onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts a sticky service after its process was
        // killed, so it is checked before the action is read.
        if (intent == null){
            Logger.error("StateService", "onStartCommand intent == null");
        } else {
            Logger.info("StateService", "onStartCommand action: " + intent.getAction());
        }
        // The return value is the base Service default, so restart behavior is whatever Service
        // chooses for the app's target SDK.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debugAssert("StateService", "state service onUnbind intent = " + intent);
        // Returning the base result, false, means onRebind is not requested for later binds.
        return super.onUnbind(intent);
    }
}
