/*
 * Formats guard-elf decisions into one-line key=value records and writes each through
 * Logger.debugAssert under a single tag. Nothing is kept in memory: each record method only builds
 * a string and passes it to add.
 */
package com.oplus.athena.client.action.oplusguardelf;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import app.util2.Logger;

import java.util.Map;

/**
 * Logs the guard-elf decisions (what was done to which package, and why).
 */
public class EventRecorder {
    private static final String TAG = "GuardElfRecorder";
    private static EventRecorder instance;

    private EventRecorder(Context context) {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; later calls return
     * that instance whatever context they pass.
     */
    public static synchronized EventRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new EventRecorder(context);
        }
        return instance;
    }

    private void add(String record) {
        Logger.debugAssert(TAG, record);
    }

    public void recordResult(String pkg, String reason, String result, String afw, ApplicationInfo appInfo) {
        // The uid part is appended only when appInfo is not null, for example uid=10057. The afw
        // value is printed under the key detail.
        add("result pkg=" + pkg + " reason=" + reason + " result=" + result + " detail=" + afw
                + (appInfo != null ? " uid=" + appInfo.uid : ""));
    }

    public void recordPlayerCheck(String pkg, String reason, String afw, boolean isPlayer) {
        add("player pkg=" + pkg + " reason=" + reason + " detail=" + afw + " player=" + isPlayer);
    }

    public void recordNotRestrictMissing(String cause) {
        add("notRestrictMissing " + cause);
    }

    public void recordInvalidForceStop(String pkg, String reason, String afw) {
        add("invalidForceStop pkg=" + pkg + " reason=" + reason + " detail=" + afw);
    }

    public void recordLockedWaste(String pkg, String reason, String afw) {
        add("lockedWaste pkg=" + pkg + " reason=" + reason + " detail=" + afw);
    }

    public void recordPackageEvent(String pkg, String event) {
        add("package pkg=" + pkg + " event=" + event);
    }

    /**
     * The map is printed through its toString, so the entries appear in the map's own iteration
     * order.
     */
    public void recordScreenOnSleep(Map<String, String> info) {
        add("screenOnSleep " + info);
    }

    public void recordScreenOnKill(Map<String, String> info) {
        add("screenOnKill " + info);
    }
}
