package com.oplus.athena.systemservice;

import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Base for services hosted by OplusAthenaSystemService; only onStart must be implemented, and boot
 * phase and dump do nothing by default.
 */
public abstract class OplusSystemService {
    public OplusSystemService(Context context) {

    }

    /**
     * system service started when called
     */
    public abstract void onStart();

    /**
     * boot phase
     * @param phase boot phase
     */
    public void onBootPhase(int phase) {

    }

    /**
     * dump state
     * @param fd out fd
     * @param writer print writer
     * @param args dump args
     */
    public void dumpState(FileDescriptor fd, PrintWriter writer, String[] args) {

    }

    /**
     * publish service
     * @param name service name
     * @param service binder service object
     */
    protected final void publishService(String name, IBinder service) {
        // Publishes with isolated set to false, so isolated processes cannot look up the service.
        publishServiceInternal(name, service, false);
    }

    /**
     * internal publish method
     * @param name service name
     * @param service binder object
     * @param isolated isolated option
     */
    protected final void publishServiceInternal(String name, IBinder service, boolean isolated) {
        ServiceManager.addService(name, service, isolated);
    }
}
