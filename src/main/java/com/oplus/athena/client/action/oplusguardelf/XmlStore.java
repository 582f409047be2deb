package com.oplus.athena.client.action.oplusguardelf;

import android.content.Context;
import android.os.Bundle;

import com.oplus.util.OplusCommonConfig;

import app.util2.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The guard lists EventMonitor keeps, one list file per name under the guard-elf settings folder
 * (read and written through OplusSettingsXmlStore, whose context this store sets). syncLists
 * publishes the monitor, not-restrict and recent-lock lists to the system through
 * OplusCommonConfig.
 */
public class XmlStore {
    private static final String TAG = "GuardElfXmlStore";
    static final String DIR = "battery";
    private static final String MODE_FILE = "power_consume_optimization_status.xml";
    /** The lists this store writes; clearAll empties them. */
    private static final String[] OWN_LISTS = {
            "recent_lock.xml", "kill_frequent_third_app.xml", "screenoff_monitor_system_app.xml",
            "screenoff_monitor_third_app.xml", "waste_locked_app_thistime.xml",
            "screenoff_user_not_restrict_third_app_thistime.xml",
            "startinfo_user_not_restrict_thistime.xml"};

    private static XmlStore instance;
    private final OplusSettingsXmlStore store = OplusSettingsXmlStore.getInstance();

    /**
     * Sets the context on the shared OplusSettingsXmlStore, which ScreenOffConfig also reads
     * through. Only the context from the first getInstance call is ever used.
     */
    private XmlStore(Context context) {
        store.setContext(context);
    }

    public static synchronized XmlStore getInstance(Context context) {
        if (instance == null) {
            instance = new XmlStore(context);
        }
        return instance;
    }

    /** A copy the caller may change; a list never written is empty. */
    public synchronized List<String> getList(String name) {
        return new ArrayList<>(store.readStringListFile(DIR, name));
    }

    public synchronized void saveList(List<String> list, String name) {
        store.writeStringListFile(DIR, name, list);
    }

    /** Adds the package once; a package already listed leaves the file as it is. */
    public synchronized void addPackage(String pkg, String name) {
        List<String> list = getList(name);
        // A null package is dropped, and the file is rewritten only when the list actually grows.
        if (pkg != null && !list.contains(pkg)) {
            list.add(pkg);
            saveList(list, name);
        }
    }

    /** Appends the package at the end of the list, once. */
    public synchronized void appendPackage(String pkg, String name) {
        addPackage(pkg, name);
    }

    public synchronized void clearList(String name) {
        saveList(new ArrayList<>(), name);
    }

    /**
     * Only the files in OWN_LISTS are emptied; not_restrict.xml, read by existsInNotRestrictList,
     * keeps its entries.
     */
    public synchronized void clearAll() {
        for (String name : OWN_LISTS) {
            clearList(name);
        }
    }

    /** Publishes the lists that are not null; null leaves the system's copy as it was. */
    public void syncLists(List<String> monitorList, List<String> notRestrictList, List<String> lockedList) {
        Bundle data = new Bundle();
        putList(data, "screenoff_monitor_list", monitorList);
        putList(data, "not_restrict_list", notRestrictList);
        putList(data, "recent_lock_list", lockedList);
        // With all three lists null the bundle is empty and no config call is made.
        if (!data.isEmpty()) {
            boolean done = OplusCommonConfig.getInstance().putConfigInfo("guardelf_config", data, 1);
            Logger.debugAssert(TAG, "syncLists " + data.keySet() + " done=" + done);
        }
    }

    private static void putList(Bundle data, String key, List<String> list) {
        if (list != null) {
            // Bundle takes an ArrayList here, and the copy keeps later changes to the caller's
            // list out of the published data.
            data.putStringArrayList(key, new ArrayList<>(list));
        }
    }

    public boolean existsInMonitorList(String pkg) {
        // Each call reads the files afresh; the third-app list is checked first, and the
        // system-app file is read only on a miss.
        return getList("screenoff_monitor_third_app.xml").contains(pkg)
                || getList("screenoff_monitor_system_app.xml").contains(pkg);
    }

    public boolean existsInNotRestrictList(String pkg) {
        return getList("not_restrict.xml").contains(pkg);
    }

    /** The user's battery optimization mode per package (0 smart, 2 strict); absent = not set. */
    public Map<String, Integer> getModeMap() {
        return store.readPowerConsumeStatus(DIR, MODE_FILE);
    }
}
