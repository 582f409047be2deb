package com.oplus.athena.client.action.oplusguardelf;

import android.content.Context;

import app.clear.StartupFilterManager;
import app.util2.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the whitelists guard-elf leaves alone: the strong, the notify and the kill-restart list.
 * It exists once a caller with a context has asked for it; getInstance(null) before that answers
 * null.
 */
public class GuardElfDataManager {
    /**
     * volatile so the double-checked creation in getInstance publishes a fully built instance.
     */
    private static volatile GuardElfDataManager instance;

    private final Context context;
    private final List<String> strongWhiteList = new ArrayList<>();
    private final List<String> notifyWhiteList = new ArrayList<>();
    private final List<String> killRestartList = new ArrayList<>();

    private GuardElfDataManager(Context context) {
        this.context = context;
    }

    public static GuardElfDataManager getInstance(Context context) {
        // A null context never creates the instance. The first non-null context is kept for the
        // life of the process.
        if (instance == null && context != null) {
            synchronized (GuardElfDataManager.class) {
                if (instance == null) {
                    instance = new GuardElfDataManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * A null list is reloaded from the guard lists of sys_guardelf_config_list that
     * StartupFilterManager holds.
     */
    public void updateWhiteList(List<String> strong, List<String> notify, List<String> killRestart) {
        // Each null argument falls back to the store on its own. Passing all nulls reloads all
        // three lists.
        StartupFilterManager store = StartupFilterManager.getInstance();
        replace(strongWhiteList, strong != null ? strong : store.getStrongWhiteList());
        replace(notifyWhiteList, notify != null ? notify : store.getNotifyWhiteList());
        replace(killRestartList, killRestart != null ? killRestart : store.getKillRestartList());
        Logger.debugAssert("GuardElfDataManager", "whitelist updated, strong:" + strongWhiteList.size()
                + ", notify:" + notifyWhiteList.size() + ", killrestart:" + killRestartList.size());
    }

    private static void replace(List<String> target, List<String> values) {
        // Each list is swapped under its own lock, so a reader locking that list sees it whole.
        // The three lists are not swapped together.
        synchronized (target) {
            target.clear();
            target.addAll(values);
        }
    }
}
