/*
 * Hosts an AthenaKillerManagerService inside an Android Service: onCreate builds and starts it,
 * and the binder returned by onBind forwards boot phases to it. Dump requests print its state
 * before the base output. onCreate runs before onBind, which makes the service non-null by the
 * time boot phase calls arrive.
 */
package com.oplus.athena.systemservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.oplus.app.IAthenaSystemService;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public final class OplusAthenaSystemService extends Service {
    /**
     * Stays null until onCreate, so dispatchBootPhase and dump depend on onCreate having already
     * run.
     */
    private OplusSystemService mSystemService = null;
    /**
     * binder stub
     */
    private final IAthenaSystemService.Stub mBinder = new IAthenaSystemService.Stub() {
        @Override
        public void onBootPhase(int phase) {
            OplusAthenaSystemService.this.dispatchBootPhase(phase);
        }
    };

    /**
     * onStart is called right after construction, so the service is started before any boot phase
     * is dispatched.
     */
    private void initSystemService(Context context) {
        mSystemService = new AthenaKillerManagerService(context);
        mSystemService.onStart();
    }

    private void dispatchBootPhase(int phase) {
        mSystemService.onBootPhase(phase);
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // The inner service's state is written first, followed by the base Service dump output.
        mSystemService.dumpState(fd, writer, args);
        super.dump(fd, writer, args);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initSystemService(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Adds no work of its own and returns the default start mode from Service.
        return super.onStartCommand(intent, flags, startId);
    }
}
