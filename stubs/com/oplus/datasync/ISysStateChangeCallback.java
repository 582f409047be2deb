// Stand-in for the device's com.oplus.datasync.ISysStateChangeCallback: the binder callback the data-sync service calls when a synced list changes.
package com.oplus.datasync;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISysStateChangeCallback extends IInterface {
    void onSysStateChanged(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements ISysStateChangeCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
