package com.oplus.athena.client.action.oplusguardelf;

import android.content.Context;

import app.clear.StartupFilterManager;

/**
 * Guard-elf's settings (fixed: no config file carries them) and its wakelock whitelist, the strong
 * guard list of sys_guardelf_config_list.
 */
public class ClearConfig {
    private static ClearConfig instance;

    private ClearConfig(Context context) {
    }

    /**
     * One instance per process. The context is not kept.
     */
    public static synchronized ClearConfig getInstance(Context context) {
        if (instance == null) {
            instance = new ClearConfig(context);
        }
        return instance;
    }

    /** KB/s above which an app counts as downloading. */
    public int getSpeedThreshold() {
        return 10;
    }

    /** Stops of one package for one reason after which further stops are given up. */
    public int getForbiddenTimes() {
        return 3;
    }

    /** Whether a package without an optimization mode is treated as strict (mode 2). */
    public boolean isStrongPolicy() {
        return false;
    }

    public boolean isWakeLockWhitelisted(String pkg) {
        // Looked up on each call rather than stored here.
        return StartupFilterManager.getInstance().getStrongWhiteList().contains(pkg);
    }
}
