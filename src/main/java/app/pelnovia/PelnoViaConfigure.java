/*
 * Singleton holding the always-alive configuration: prefs and lists inherited from StoreHub,
 * package sets pushed in through Bundles, and a flag from a quarilor bundle. The parser calls
 * clear when a parse starts and updateConfig after a successful compat-mode parse. updateConfig
 * derives the switch, flags and package sets under the lock and then publishes a snapshot Bundle
 * to OplusCommonConfig. Set queries read under the same lock, while the volatile scalars are also
 * read without it.
 */
package app.pelnovia;

import android.os.Bundle;

import com.oplus.athena.systemservice.action.pelnovia.PelnoViaManager;
import com.oplus.util.OplusCommonConfig;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import athena.core.AthenaContext;
import app.clear.StoreHub;
import app.process.ProcessInfoTracker;
import app.settings.SettingsHelper;
import app.util2.Logger;

public class PelnoViaConfigure extends StoreHub {
    private volatile int cleanType;
    private volatile int uploadThreshold;
    /**
     * Set only by applyQuarilorConfig, and it takes effect only at the next updateLocalConfig,
     * where it is ANDed into switchOn.
     */
    private volatile boolean alwaysOnFromQuarilor;
    /**
     * Set true only at the end of a reload, and only when reflection is available;
     * isPelnoViaEnabled needs it together with switchOn.
     */
    private volatile boolean configLoaded;
    private volatile boolean dcsEnabled;
    private volatile boolean switchOn;
    private volatile boolean whitelistOnly;
    private final HashSet<String> disabledPackages;
    /**
     * Guards all six sets and the grouped scalar writes; isWhitelistOnly, getCleanType and
     * isPelnoViaEnabled read their volatiles without taking it.
     */
    private final Object lock;
    /**
     * This set and the three splash sets are filled from external Bundles, not from the parsed
     * file.
     */
    private final HashSet<String> restartWhiteList;
    private final HashSet<String> forceClearSplashPkgs;
    private final HashSet<String> thirdSplashBlackPkgs;
    private final HashSet<String> thirdSplashWhitePkgs;
    private final HashSet<String> whitelistPackages;

    /**
     * force picks the parsed "always_alive_enabled" pref; otherwise the system feature setting
     * decides. In both cases the quarilor flag must also be true. configLoaded is false for the
     * whole reload, so isPelnoViaEnabled reports false until it finishes.
     */
    private void updateLocalConfig(boolean force) {
        Logger.info("PelnoViaConfigure", "updateLocalConfig: " + force);
        PelnoViaManager.getInstance().registerCallback();
        synchronized (lock) {
            configLoaded = false;
            if (force) {
                switchOn = alwaysOnFromQuarilor &&
                        prefs.getBoolean("always_alive_enabled", false);
            } else {
                // Fall back to the system feature switch
                boolean defaultSwitch = SettingsHelper.getBoolean(AthenaContext.peekInstance()
                        .getContext().getContentResolver(), "oplus.software.pelnovia.enable", false);
                Logger.info("PelnoViaConfigure", "feature defaultSwitch: " + defaultSwitch);
                switchOn = alwaysOnFromQuarilor && defaultSwitch;
            }
            dcsEnabled = prefs.getBoolean("always_alive_dcs_enabled", false);
            whitelistOnly = prefs.getBoolean("only_enable_whitelist_package", false);
            // The fallbacks 3 and 500 match the constructor and clear, so missing prefs give the
            // same values as a fresh instance.
            cleanType = prefs.getInt("always_alive_clean_type", 3);
            uploadThreshold = prefs.getInt("always_alive_upload_threshold", 500);
            List<String> disablePkgs = lists.getStringList("disable_always_alive_packages", new ArrayList());
            // An empty or absent list leaves the previous set untouched; after clear() that set is
            // already empty, but a reload without clear keeps the old packages.
            if (disablePkgs.size() > 0) {
                disabledPackages.clear();
                disabledPackages.addAll(disablePkgs);
            }
            List<String> whitelistPkgs = lists.getStringList("whitelist_packages", new ArrayList());
            if (whitelistPkgs.size() > 0) {
                whitelistPackages.clear();
                whitelistPackages.addAll(whitelistPkgs);
            }
            // For example, with switchOn true but reflection unavailable, configLoaded stays false
            // and isPelnoViaEnabled returns false.
            configLoaded = ProcessInfoTracker.isReflectionAvailable();
        }
        // Published outside the lock; buildConfigBundle takes the lock itself and copies each set
        // into a fresh ArrayList, so the Bundle shares no HashSet with this object.
        OplusCommonConfig.getInstance().putConfigInfo("PelnoViaConfig", buildConfigBundle(), 1);
        Logger.info("PelnoViaConfigure", "update pelnovia config done");
    }


    private Bundle buildConfigBundle() {
        synchronized (lock) {

            Bundle configBundle = new Bundle();
            configBundle.putBoolean("always_alive_enabled", switchOn);
            configBundle.putBoolean("always_alive_dcs_enabled", dcsEnabled);
            configBundle.putBoolean("only_enable_whitelist_package", whitelistOnly);
            configBundle.putInt("always_alive_clean_type", cleanType);
            configBundle.putInt("always_alive_upload_threshold", uploadThreshold);
            ArrayList<String> disablePkgs = new ArrayList();
            disablePkgs.addAll(disabledPackages);
            configBundle.putStringArrayList("disable_always_alive_packages", disablePkgs);
            ArrayList<String> whitelistPkgs = new ArrayList();
            whitelistPkgs.addAll(whitelistPackages);
            configBundle.putStringArrayList("whitelist_packages", whitelistPkgs);
            return configBundle;
        }
    }

    /**
     * ConfigureHolder is initialized on the first call, and class initialization runs once, so
     * every caller gets the same instance.
     */
    public static PelnoViaConfigure getInstance() {
        return ConfigureHolder.INSTANCE;
    }

    private PelnoViaConfigure() {
        configLoaded = false;
        switchOn = false;
        dcsEnabled = false;
        whitelistOnly = false;
        cleanType = 3;
        uploadThreshold = 500;
        // Defaults to true so that, without an quarilor bundle, only the local switch decides.
        alwaysOnFromQuarilor = true;
        lock = new Object();
        disabledPackages = new HashSet();
        whitelistPackages = new HashSet();
        restartWhiteList = new HashSet();
        forceClearSplashPkgs = new HashSet();
        thirdSplashBlackPkgs = new HashSet();
        thirdSplashWhitePkgs = new HashSet();
    }

    private static class ConfigureHolder {
        private static final PelnoViaConfigure INSTANCE = new PelnoViaConfigure();
    }

    public void debugSetConfig(PrintWriter pw, String[] args, int index) {
        // Both a name at index and a value at index+1 are needed; for example, args of length 3
        // with index 2 stops here because 2 >= 2.
        if (index >= args.length - 1) {
            pw.println("no config name & value");
            return;
        }
        int valueIndex = index + 1;
        String name = args[index];
        Boolean value;
        if ("only_enable_whitelist_package".equals(name)) {
            // parseBoolean yields false for anything but a case-insensitive "true", and the value
            // lasts only until the next updateLocalConfig reads prefs again.
            value = Boolean.parseBoolean(args[valueIndex]);
            synchronized (lock) {
                whitelistOnly = value.booleanValue();
            }
            pw.println("debug set only_enable_whitelist_package=" + value);
            return;
        } else {
            pw.println("un-support config: " + name);
            return;
        }
    }

    public void applyQuarilorConfig(Bundle bundle) {
        if (bundle == null) {
            Logger.debugAssert("PelnoViaConfigure", "no custom config from quarilor");
            return;
        }
        // A bundle without the key gives true, which leaves the local switch in control.
        alwaysOnFromQuarilor = bundle.getBoolean("always_alive_enabled", true);
        Logger.debugAssert("PelnoViaConfigure", "mPelnoViaOnFromQuarilor=" + alwaysOnFromQuarilor);
    }

    /**
     * A package in any of these four sets counts as disabled, so the external restart and splash
     * lists can disable packages that the parsed file allows.
     */
    public boolean isPelnoViaDisabled(String pkgName) {
        synchronized (lock) {
            return disabledPackages.contains(pkgName)
                    || forceClearSplashPkgs.contains(pkgName)
                    || thirdSplashBlackPkgs.contains(pkgName)
                    || restartWhiteList.contains(pkgName);
        }
    }

    public boolean isThirdSplashWhitelisted(String pkgName) {
        synchronized (lock) {
            // Both sets must hold the package; for example, a package in third_splash_whitelist
            // but not in whitelist_packages gives false.
            return whitelistPackages.contains(pkgName) && thirdSplashWhitePkgs.contains(pkgName);
        }
    }

    /**
     * The argument is passed on as force, and the parser supplies isRemote here.
     */
    public void updateConfig(boolean isSuperUserAction) {
        updateLocalConfig(isSuperUserAction);
    }

    public boolean isWhitelistOnly() {
        return whitelistOnly;
    }

    public boolean applyRestartServiceWhiteList(Bundle config) {
        List<String> restartListV2 = config.getStringArrayList("restart_service_white_list");
        // A missing key returns false and keeps the current set; a present list, even an empty
        // one, replaces it.
        if (restartListV2 != null) {
            synchronized (lock) {
                restartWhiteList.clear();
                restartWhiteList.addAll(restartListV2);
            }
            Logger.info("PelnoViaConfigure",
                    "add restart_service_white_list to mRestartServiceWhiteList: " + restartListV2.size());
            return true;
        }
        return false;
    }

    /**
     * Each of the three keys is applied on its own: an absent key keeps its set and a present one
     * replaces it, and the method returns true whatever was found.
     */
    public boolean applySplashLists(Bundle config) {
        List<String> clearSplashPkgs = config.getStringArrayList("force_clear_splash_pkgs");
        if (clearSplashPkgs != null) {
            synchronized (lock) {
                forceClearSplashPkgs.clear();
                forceClearSplashPkgs.addAll(clearSplashPkgs);
                Logger.info("PelnoViaConfigure", "add force_clear_splash_pkgs to mForceClearSplashPkgs: " +
                        clearSplashPkgs.size());
            }
        }
        List<String> thirdSplashBlackPkgs = config.getStringArrayList("third_splash_black_pkgs");
        if (thirdSplashBlackPkgs != null) {
            synchronized (lock) {
                this.thirdSplashBlackPkgs.clear();
                this.thirdSplashBlackPkgs.addAll(thirdSplashBlackPkgs);
                Logger.info("PelnoViaConfigure", "add third_splash_black_pkgs to mThirdSplashBlackPkgs: " +
                        thirdSplashBlackPkgs.size());
            }
        }
        List<String> thirdSplashWhitePkgs =
                config.getStringArrayList("third_splash_whitelist");
        if (thirdSplashWhitePkgs != null) {
            synchronized (lock) {
                this.thirdSplashWhitePkgs.clear();
                this.thirdSplashWhitePkgs.addAll(thirdSplashWhitePkgs);
                Logger.info("PelnoViaConfigure", "add third_splash_whitelist to mThirdSplashWhitePkgs: " +
                        thirdSplashWhitePkgs.size());
            }
        }
        return true;
    }

    /**
     * alwaysOnFromQuarilor and configLoaded are not reset here.
     */
    @Override
    public void clear() {
        // super.clear covers StoreHub's state; the scalars and sets here go back to the
        // constructor defaults.
        super.clear();
        synchronized (lock) {
            switchOn = false;
            dcsEnabled = false;
            whitelistOnly = false;
            cleanType = 3;
            uploadThreshold = 500;
            disabledPackages.clear();
            whitelistPackages.clear();
            restartWhiteList.clear();
            forceClearSplashPkgs.clear();
            thirdSplashBlackPkgs.clear();
            thirdSplashWhitePkgs.clear();
        }
    }

    /**
     * Reads two volatiles without the lock, so it never waits for a reload in progress.
     */
    public boolean isPelnoViaEnabled() {
        return switchOn && configLoaded;
    }

    public void dumpConfig(PrintWriter pw) {
        synchronized (lock) {
            pw.println("always_alive_enabled: " + switchOn);
            pw.println("always_alive_dcs_enabled: " + dcsEnabled);
            pw.println("only_enable_whitelist_package: " + whitelistOnly);
            pw.println("always_alive_clean_type: " + cleanType);
            pw.println("always_alive_upload_threshold: " + uploadThreshold);
            pw.println("disable_always_alive_packages: " + disabledPackages);
            pw.println("whitelist_packages: " + whitelistPackages);
            pw.println("External config:");
            pw.println(" restart_service_white_list: " + restartWhiteList);
            pw.println(" force_clear_splash_pkgs: " + forceClearSplashPkgs);
            pw.println(" third_splash_black_pkgs: " + thirdSplashBlackPkgs);
            pw.println(" third_splash_whitelist: " + thirdSplashWhitePkgs);
        }
    }

    public void dumpStatus(PrintWriter pw) {
        pw.println("ready: " + isPelnoViaEnabled());
        // Printed next to ready, this separates the two reasons ready can be false: the switch is
        // off, or reflection is unavailable.
        pw.println("always_alive_api_available: " + ProcessInfoTracker.isReflectionAvailable());
    }

    public int getCleanType() {
        return cleanType;
    }
}
