// Stand-in for the device's osense resource manager (binder service "osensemanager"): keeps what it is told and answers from that.
package com.oplus.osense;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface IOsenseResManager extends IInterface {
    String DESCRIPTOR = "com.oplus.osense.IOsenseResManager";

    void updateConfig(String name, Bundle config) throws RemoteException;

    void athenaReqSceneAction(String scene, Bundle param) throws RemoteException;

    /**
     * The service side. It keeps the last config uploaded under each name and every scene action
     * asked for.
     */
    class Stub extends Binder implements IOsenseResManager {
        public final Map<String, Bundle> configs = new ConcurrentHashMap<>();
        public final List<Bundle> sceneActions = new ArrayList<>();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Answers the service published in this process; there is no remote osense service here.
         */
        public static IOsenseResManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IOsenseResManager ? (IOsenseResManager) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void updateConfig(String name, Bundle config) {
            configs.put(name, config == null ? new Bundle() : new Bundle(config));
        }

        @Override
        public void athenaReqSceneAction(String scene, Bundle param) {
            Bundle action = param == null ? new Bundle() : new Bundle(param);
            action.putString("scene", scene);
            synchronized (sceneActions) {
                sceneActions.add(action);
            }
        }
    }
}
