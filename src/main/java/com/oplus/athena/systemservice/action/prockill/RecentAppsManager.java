package com.oplus.athena.systemservice.action.prockill;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.listener.ActionCallback;
import app.util2.AppLists;
import app.util2.Logger;
import process.info.AppCareInfo;
import scene.AppEventBus;

/**
 * Follows the app switches (scene 103) to know the app in front and the apps used before it, most
 * recent first. The recents screen ("com.oplus.recents") in front means the user is picking from
 * the recent apps, and clears that would race that pick hold back.
 */
public class RecentAppsManager implements ActionCallback {
    private static final String TAG = "RecentAppsManager";
    private static final String RECENTS_PACKAGE = "com.oplus.recents";
    /** How many used apps are remembered. */
    private static final int MAX_RECENT = 32;

    /** Used apps, the app in front first; guarded by itself. */
    private final LinkedList<AppCareInfo> recentApps = new LinkedList<>();
    private volatile String frontPackage;

    private RecentAppsManager() {
    }

    public static RecentAppsManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void register() {
        AppEventBus.getInstance().register(this, 103);
    }

    @Override
    public void onAction(int event, Bundle args) {
        if (event != 103 || args == null) {
            return;
        }
        String next = args.getString("next_app_pkgname");
        if (TextUtils.isEmpty(next)) {
            return;
        }
        // The front package is stored before the recents check, so isRecentAppsActive turns true
        // while the recents screen itself is never added to the list.
        frontPackage = next;
        if (RECENTS_PACKAGE.equals(next)) {
            return;
        }
        // A bundle without a uid gives -1.
        AppCareInfo app = AppCareInfo.of(next, args.getInt("next_app_uid", -1));
        synchronized (recentApps) {
            // An equal entry is dropped first, so a reused app moves to the front instead of being
            // listed twice.
            recentApps.remove(app);
            recentApps.addFirst(app);
            // Each call adds one entry, so dropping one from the tail keeps the list at
            // MAX_RECENT.
            if (recentApps.size() > MAX_RECENT) {
                recentApps.removeLast();
            }
        }
        Logger.debugIfDebugEnabled(TAG, "front app " + next);
    }

    /** The recents screen is in front. */
    public boolean isRecentAppsActive() {
        return RECENTS_PACKAGE.equals(frontPackage);
    }

    /** The user is choosing from the recent apps, so a clear now would race the pick. */
    public boolean isProcessing() {
        return isRecentAppsActive();
    }

    public boolean isCameraFront() {
        String pkg = frontPackage;
        return pkg != null && AppLists.cameraAppPackages.contains(pkg);
    }

    /**
     * At most max used apps, most recent first; with skipFront the app in front is left out, so
     * the first entry is the last app used before it.
     */
    public List<AppCareInfo> getRecentUsedPkgs(int max, boolean skipFront) {
        List<AppCareInfo> result = new ArrayList<>();
        // Read once, so every entry is skipped against the same front package even if a switch
        // lands during the walk.
        String front = frontPackage;
        synchronized (recentApps) {
            for (AppCareInfo app : recentApps) {
                // A max of zero or less gives an empty list.
                if (result.size() >= max) {
                    break;
                }
                // With the recents screen in front nothing is skipped, since that package is never
                // in the list.
                if (skipFront && app.getPackageName().equals(front)) {
                    continue;
                }
                result.add(app);
            }
        }
        return result;
    }

    private static class InstanceHolder {
        private static final RecentAppsManager INSTANCE = new RecentAppsManager();
    }
}
