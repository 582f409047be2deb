package com.oplus.athena.systemservice;

import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the host's service registry: Robolectric's ServiceManager keeps nothing that is
 * added, so a published binder (athenaservice) could not be looked up. This keeps added services
 * and answers getService/checkService from them, then from Robolectric's own system services.
 */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ShadowServiceManager extends org.robolectric.shadows.ShadowServiceManager {
    /**
     * Lookups check this map first, so an added name hides Robolectric's service of the same name.
     */
    private static final Map<String, IBinder> ADDED = new ConcurrentHashMap<>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        // All three overloads store alike; the isolation and dump-priority flags are ignored.
        ADDED.put(name, service);
    }

    @Implementation
    protected static void addService(String name, IBinder service, boolean allowIsolated) {
        ADDED.put(name, service);
    }

    @Implementation
    protected static void addService(String name, IBinder service, boolean allowIsolated, int dumpPriority) {
        ADDED.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder binder = ADDED.get(name);
        return binder != null ? binder : org.robolectric.shadows.ShadowServiceManager.getService(name);
    }

    @Implementation
    protected static IBinder checkService(String name) {
        IBinder binder = ADDED.get(name);
        return binder != null ? binder : org.robolectric.shadows.ShadowServiceManager.checkService(name);
    }

    @Resetter
    public static synchronized void reset() {
        // Runs between tests and clears both registries, so a binder published in one test cannot
        // be found in the next.
        ADDED.clear();
        org.robolectric.shadows.ShadowServiceManager.reset();
    }
}
