package com.oplus.athena.client.action.oplusguardelf;

import android.app.ActivityManager;
import android.content.Context;
import android.view.Display;

import recent.task.RecentTaskUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Apps moved to a display other than the phone's own (a car or cast screen); guard-elf leaves
 * them alone.
 */
public final class DisplayMigrationHelper {
    /**
     * Only the first 100 running tasks are looked at. Packages in tasks beyond that are not
     * listed.
     */
    private static final int MAX_TASKS = 100;

    private DisplayMigrationHelper() {
    }

    /** Packages of the running tasks on any display but the default one, each once. */
    public static List<String> getMigrateDisplayList(Context context) {
        List<String> pkgs = new ArrayList<>();
        for (ActivityManager.RunningTaskInfo task : RecentTaskUtils.getRunningTasks(MAX_TASKS)) {
            // Tasks without a top activity are skipped. The contains check keeps each package
            // once, in first-seen order.
            if (task.displayId != Display.DEFAULT_DISPLAY && task.topActivity != null
                    && !pkgs.contains(task.topActivity.getPackageName())) {
                pkgs.add(task.topActivity.getPackageName());
            }
        }
        return pkgs;
    }

    /** The live wallpaper's package, "" for a still image. */
    public static String getWallpaperPkg(Context context) {
        return CommonUtil.getWallpaperPackage(context);
    }
}
