package com.oplus.athena.client.action.oplusguardelf;

import android.content.Context;

import java.util.ArrayList;

/**
 * What guard-elf asks of the device state more than once per event: the apps moving much network
 * traffic (TrafficMonitor), which are left alone as downloading.
 */
public class AppCache {
    private static AppCache instance;

    private AppCache(Context context) {
    }

    /**
     * The first call creates the single instance. The context passed in is not kept.
     */
    public static synchronized AppCache getInstance(Context context) {
        if (instance == null) {
            instance = new AppCache(context);
        }
        return instance;
    }

    public ArrayList<String> getTrafficPkgs(Context context) {
        // The list is asked for anew on every call. Nothing is stored here between calls.
        return TrafficMonitor.getInstance(context).getHighTrafficApps(context);
    }
}
