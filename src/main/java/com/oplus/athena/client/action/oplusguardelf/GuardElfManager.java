package com.oplus.athena.client.action.oplusguardelf;

import android.content.Context;

import app.util2.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the start filters guard-elf polices by: packages whose self start, cross start or
 * indirect start it leaves alone (scope bits 16, 64 and 32 of sys_athena_appfilter_list).
 * SafFilterParser pushes them after every parse in the app.
 */
public class GuardElfManager {
    /**
     * volatile for the double-checked creation in getInstance.
     */
    private static volatile GuardElfManager instance;

    private final Context context;
    private final List<String> selfStartList = new ArrayList<>();
    private final List<String> crossStartList = new ArrayList<>();
    private final List<String> indirectStartList = new ArrayList<>();

    private GuardElfManager(Context context) {
        this.context = context;
    }

    public static GuardElfManager getInstance(Context context) {
        // The context of the first call is kept for good, even if it is null. Later contexts are
        // ignored.
        if (instance == null) {
            synchronized (GuardElfManager.class) {
                if (instance == null) {
                    instance = new GuardElfManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Sets up guard-elf's stores at service start: the settings store gets the app context and
     * the guard whitelists are loaded from the config.
     */
    public void init() {
        // Nothing guards against a repeat call. A second call sets the same context again and
        // reloads the whitelists.
        OplusSettingsXmlStore.getInstance().setContext(context);
        GuardElfDataManager.getInstance(context).updateWhiteList(null, null, null);
    }

    /**
     * Replaces the three lists; a null list empties its filter.
     */
    public void updateFilterLists(List<String> selfStart, List<String> crossStart, List<String> indirectStart) {
        // The given lists are copied, so later changes to them do not reach these filters.
        replace(selfStartList, selfStart);
        replace(crossStartList, crossStart);
        replace(indirectStartList, indirectStart);
        Logger.debugAssert("GuardElfManager", "filter lists updated, self:" + selfStartList.size()
                + ", cross:" + crossStartList.size() + ", indirect:" + indirectStartList.size());
    }

    private static void replace(List<String> target, List<String> values) {
        // Readers must lock the same list to see it whole. The three lists are not replaced as
        // one.
        synchronized (target) {
            target.clear();
            if (values != null) {
                target.addAll(values);
            }
        }
    }
}
