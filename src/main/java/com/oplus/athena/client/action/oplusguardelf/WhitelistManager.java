/*
 * Prints four package lists for a dump, each as a name line followed by its packages indented by
 * four spaces. The global list comes from CommonUtil using the stored context, and the three guard
 * lists are read from StartupFilterManager at the time of the call.
 */
package com.oplus.athena.client.action.oplusguardelf;

import android.content.Context;

import app.clear.StartupFilterManager;

import java.io.PrintWriter;
import java.util.List;

/**
 * The whitelists guard-elf checks before it restricts an app, for the "whitelist" dump: the
 * system's global whitelist and the strong, notify and kill-restart guard lists.
 */
public class WhitelistManager {
    private static WhitelistManager instance;
    private final Context context;

    private WhitelistManager(Context context) {
        this.context = context;
    }

    /**
     * The first caller's context is the one kept; contexts passed on later calls are ignored.
     */
    public static synchronized WhitelistManager getInstance(Context context) {
        if (instance == null) {
            instance = new WhitelistManager(context);
        }
        return instance;
    }

    public void dump(PrintWriter pw) {
        StartupFilterManager filters = StartupFilterManager.getInstance();
        print(pw, "globalWhiteList", CommonUtil.getWhiteList(context));
        print(pw, "strongWhiteList", filters.getStrongWhiteList());
        print(pw, "notifyWhiteList", filters.getNotifyWhiteList());
        print(pw, "killRestartList", filters.getKillRestartList());
    }

    private static void print(PrintWriter pw, String name, List<String> list) {
        pw.println(name + ":");
        // A null list still prints its heading, with no entries below it.
        if (list != null) {
            for (String pkg : list) {
                pw.println("    " + pkg);
            }
        }
    }
}
