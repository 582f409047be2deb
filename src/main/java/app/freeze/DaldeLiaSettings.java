/*
 * Builds the two app lists shown by a freeze settings screen, each made of FreezeAppInfo records
 * tagged with idle minutes. getLastUsedTimes refreshes the shared UsageStatsCache and reduces it
 * to a package-to-last-used map. Callers pass that map into getSuggestCloseList, which walks
 * packages FreezeManager reports as frozen, and into getSuggestOpenList, which walks installed
 * launcher apps that pass isExcluded. The singleton holds the application context and two package
 * managers. getSuggestOpenList also overwrites the input method package that isExcluded compares
 * against, so until that happens the check uses the initial value.
 */
package app.freeze;

import android.app.usage.UsageStats;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.OplusPackageManager;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.config.FeatureConfig;
import app.feature.AppFeatureUtils;
import app.util2.Logger;
import model.FreezeAppInfo;
import app.syvefen.FreezeManager;
import app.frozen.PackageNameUtils;
import app.frozen.PackageStatsUtils;

public class DaldeLiaSettings {
    private static final String TAG = "SyveFen.Settings";


    private Context context = null;
    private PackageManager packageManager = null;
    private OplusPackageManager oplusPackageManager = null;
    /**
     * Exempted by isExcluded; replaced by the current default input method each time
     * getSuggestOpenList finds installed apps.
     */
    private String inputMethodPackage = "com.sohu.inputmethod.sogouoem";

    private static DaldeLiaSettings instance = null;
    /**
     * Static cache shared by all callers; once filled it is returned as is, so later changes to
     * the custom lists are not seen.
     */
    private static List<String> whitelist = new ArrayList<String>();

    private DaldeLiaSettings(Context context) {
        // Only the application context is kept, so the singleton does not hold on to whichever
        // component first asked for it.
        this.context = context.getApplicationContext();

        packageManager = this.context.getPackageManager();
        oplusPackageManager = new OplusPackageManager(this.context);
    }


    /**
     * Keys are package names and values are getLastTimeUsed timestamps. When one package appears
     * in several monthly buckets, the later entry in the query result overwrites the earlier one.
     * Entries with empty names are skipped, and a null result gives an empty map.
     */
    public static ConcurrentHashMap<String, Long> getLastUsedTimes(Context context) {
        UsageStatsCache usageStatsCache = UsageStatsCache.getInstance(context);
        List<UsageStats> usageStats = usageStatsCache.refreshUsageStats();

        ConcurrentHashMap<String, Long> lastUsedTimes = new ConcurrentHashMap<>();
        if (usageStats == null) {
            return lastUsedTimes;
        }

        for (UsageStats usageStat : usageStats) {
            String packageName = usageStat.getPackageName();
            if (!TextUtils.isEmpty(packageName)) {
                lastUsedTimes.put(packageName, usageStat.getLastTimeUsed());
            }
        }

        return lastUsedTimes;
    }

    /**
     * The context is used only on the first call; later calls get the same instance whatever
     * context they pass.
     */
    public static synchronized DaldeLiaSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (DaldeLiaSettings.class) {
                if (instance == null) {
                    instance = new DaldeLiaSettings(context);
                }
            }
        }

        return instance;
    }


    /**
     * Without the custom business feature a new empty list is returned and nothing is cached, so
     * the feature check runs on every call. With it, three custom lists are concatenated once,
     * keeping duplicates. If all three lists are empty the cache stays empty and is rebuilt on the
     * next call.
     */
    public static List<String> getWhitelist(Context context) {
        if (whitelist.isEmpty()) {
            List<String> result = new ArrayList<>();

            if (!context.getPackageManager().hasSystemFeature("oplus.business.custom")) {
                return result;
            }

            whitelist.addAll(AppFeatureUtils.getCustomAutoStartList(context));
            whitelist.addAll(AppFeatureUtils.getCustomAutoWhiteList(context));
            whitelist.addAll(AppFeatureUtils.getCustomAssociateList(context));
        }

        return whitelist;
    }

    // Only a user app outside every exemption is not excluded
    private boolean isExcluded(ApplicationInfo packageInfo, Context context) {
        if (packageInfo == null || context == null) {
            return true;
        }

        boolean isSystemApp = ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        String packageName = packageInfo.packageName;
        // When FeatureConfig disables the filter every app counts as excluded, so the scan in
        // getSuggestOpenList adds nothing and returns an empty list.
        if (TextUtils.isEmpty(packageName) || !FeatureConfig.isFilterEnabled) {
            return true;
        }
        context.getPackageManager();
        return !(!isSystemApp &&
                !getWhitelist(context).contains(packageName) &&
                !"com.oplus.uiengine".equals(packageName) &&
                !packageName.startsWith("com.oplus.camera") &&
                !FreezeManager.getInstance().isNotFrozen(context, packageName) &&
                !FreezeManager.getInstance().isFrozenDlg(context, packageName) &&
                !inputMethodPackage.equals(packageName));
    }

    /**
     * Starts from FreezeManager's frozen packages rather than from the installed list. Packages
     * that are no longer installed, or whose ApplicationInfo lookup fails, are skipped. The
     * frozen-switch check is called with false here and with true in getSuggestOpenList.
     */
    public ArrayList<FreezeAppInfo> getSuggestCloseList(ConcurrentHashMap<String, Long> lastUsedTimes) {
        ArrayList<FreezeAppInfo> clsoeList = new ArrayList<>();
        List<String> mFreezedList = FreezeManager.getInstance().getFrozenPackages(context);
        if (mFreezedList == null || mFreezedList.isEmpty()) {
            return clsoeList;
        }
        for (String item : mFreezedList) {
            ApplicationInfo applicationInfo = null;
            if (!PackageStatsUtils.isPackageInstalled(context, item)) {
                continue;
            }
            try {
                applicationInfo = packageManager.getApplicationInfo(item, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException exception) {
                Logger.infoAssert(TAG, "getDisableData exception:" + exception.getMessage());
                continue;
            }
            boolean isGSApp = PackageNameUtils.isInFrozenSwitchList(context, item, false);
            boolean isSugFrozenApp = false;
            try {
                // Only a state of exactly 2 sets the flag; any other value, or a RemoteException,
                // leaves it false and the app is still listed.
                isSugFrozenApp = oplusPackageManager.getOplusFreezePackageState(item, context.getUserId()) == 2;
            } catch (RemoteException e) {
                Logger.error(TAG, "getSuggestCloseData :" + e);
            }
            FreezeAppInfo mIntelligentFreezeApp = new FreezeAppInfo(context, isGSApp, isSugFrozenApp, applicationInfo);
            final long noUsageMinute = PackageStatsUtils.getIdleMinutes(context, lastUsedTimes, item);
            mIntelligentFreezeApp.setNoUsageMinute(noUsageMinute);
            Logger.debugAssert(TAG, "noUsageMinute:" + noUsageMinute + ",packageName:" + PackageNameUtils.maskPackageName(item));
            clsoeList.add(mIntelligentFreezeApp);
        }
        return clsoeList;
    }

    public ArrayList<FreezeAppInfo> getSuggestOpenList(ConcurrentHashMap<String, Long> lastUsedTimes) {
        List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        ArrayList<FreezeAppInfo> openList = new ArrayList<>();
        if (installedApps == null || installedApps.size() == 0) {
            return openList;
        }

        inputMethodPackage = PackageStatsUtils.getDefaultInputMethod(context);

        ArrayList<String> mLuancherIconList = PackageStatsUtils.getLauncherPackages(context);
        //begin gp market icon feature
        if (mLuancherIconList != null && mLuancherIconList.contains("com.android.vending")) {
            Logger.debugAssert(TAG, "contains gp icon");
            ArrayList<String> mUnFrozenList = new ArrayList<>();
            try {
                OplusPackageManager pm = new OplusPackageManager(context);
                mUnFrozenList = (ArrayList<String>) pm.getOplusFreezedPackageList(0);
                if (mUnFrozenList != null && mUnFrozenList.size() > 0) {
                    for (String pkgName : mUnFrozenList) {
                        Logger.debugAssert(TAG, "gp unFreeze pkg:" + PackageNameUtils.maskPackageName(pkgName));
                        pm.oplusUnFreezePackage(pkgName, context.getUserId(), 1, 0, "com.oplus.athena");
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "gp unFreeze pkg error :" + e);
            }
            return openList;
        }
        //end gp market icon feature

        UsageStatsCache.getInstance(context).clearCache();

        // Records packages already added so a package listed twice in installedApps gives one
        // entry.
        List<String> installedPackages = new ArrayList<>();
        for (ApplicationInfo applicationInfo : installedApps) {
            if (applicationInfo != null && !TextUtils.isEmpty(applicationInfo.packageName)) {
                String packageName = applicationInfo.packageName;
                // Only packages with a launcher entry that also pass isExcluded are added; a null
                // launcher list therefore gives an empty result.
                if (mLuancherIconList != null && mLuancherIconList.contains(packageName) && !isExcluded(applicationInfo, context) && !installedPackages.contains(packageName)) {
                    installedPackages.add(packageName);
                    boolean isGSApp = PackageNameUtils.isInFrozenSwitchList(context, packageName, true);
                    boolean isSugFrozenApp = false;
                    try {
                        isSugFrozenApp = oplusPackageManager.getOplusFreezePackageState(packageName, context.getUserId()) == 2;
                    } catch (RemoteException e) {
                        Logger.error(TAG, "getSuggestOpenData :" + e);
                    }
                    FreezeAppInfo mOpenFreezeApp = new FreezeAppInfo(context, isGSApp, isSugFrozenApp, applicationInfo);
                    final long noUsageMinute = PackageStatsUtils.getIdleMinutes(context, lastUsedTimes, packageName);
                    mOpenFreezeApp.setNoUsageMinute(noUsageMinute);
                    Logger.debugAssert(TAG, "noUsageMinute:" + noUsageMinute + ",packageName:" + PackageNameUtils.maskPackageName(packageName));
                    openList.add(mOpenFreezeApp);
                }
            }
        }
        installedPackages.clear();
        return openList;
    }
}
