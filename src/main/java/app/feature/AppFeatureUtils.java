/*
 * Reads named feature settings through SettingsHelper from the given context's content resolver
 * and converts them into booleans, ints, longs, string lists or maps. Maps are parsed from either
 * list entries of the form "key:value" or a single string of "key|value" groups joined by "-", and
 * malformed entries are skipped rather than failing the whole read. Every method is static and
 * keeps no state, so each call reads the setting again. dump prints a subset of these values for
 * diagnostics, and the NFC check asks the PackageManager held by the AthenaContext instance.
 */
package app.feature;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.android.internal.util.ArrayUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.util.CommonUtils;

import app.settings.SettingsHelper;

import athena.core.AthenaContext;

import app.util2.Logger;

public class AppFeatureUtils {
    /**
     * Each line calls the same getter that runtime code uses, so the output shows the values as
     * they would be read now; the defaults passed here (-1, 0, 2) are what is printed when a
     * setting is absent, and map getters that find nothing print "null".
     */
    public static void dump(final PrintWriter pw) {
        final Context context = AthenaContext.peekInstance().getContext();
        pw.println("android.hardware.nfc: " + isNfcSupported());

        pw.println("athena.silence.reboot.support: " + isSilenceRebootSupported(context));
        pw.println("athena.kill.test.skip: " + isTestSkipEnabled(context));
        pw.println("athena.kill.running.aging: " + isRunningAgingEnabled(context));
        pw.println("athena.kill.light.os: " + isLightOsKillEnabled(context));
        pw.println("athena.kill.recent.keep.num: " + getRecentKeepNum(context, -1));
        pw.println("athena.boot.optimize.delay.ms: " + getBootOptimizeDelayMs(context, 0L));
        pw.println("athena.swap.gear.range.config: " + getSwapGearRangeConfig(context));
        pw.println("athena.swap.default.gear: " + getSwapDefaultGear(context));
        pw.println("athena.swap.base.value.for.storage.limit: " + getSwapBaseValueForStorageLimit(context));
        pw.println("athena.recent_task.config.support: " + getRecentTaskConfigSupport(context, 2));
    }

    /**
     * Parses entries such as "64:1.5" into {64=1.5}. An entry is skipped if it does not split into
     * exactly two parts, if the key does not parse or is not positive, or if the value is negative
     * or unparsable (it becomes -1, which fails value >= 0). A later duplicate key overwrites an
     * earlier one, and null is returned when the list is absent or empty.
     */
    public static Map<Integer, Float> getSwapBaseValueForStorageLimit(final Context context) {
        List<String> separatorString = SettingsHelper.getStringList(context.getContentResolver(), "athena.swap.base.value.for.storage.limit");
        if (ArrayUtils.isEmpty(separatorString)) {
            return null;
        }
        Map<Integer, Float> result = new ArrayMap<>();
        for (String itemStr : separatorString) {
            String[] eachStr = itemStr.split(":");
            if (!ArrayUtils.isEmpty(eachStr) && eachStr.length == 2) {
                int key = CommonUtils.parseIntOrDefault(eachStr[0], -1);
                float value = CommonUtils.parseFloatOrDefault(eachStr[1], -1.0F);
                if (key > 0 && value >= 0) {
                    result.put(key, value);
                }
            }
        }
        return result;
    }

    public static Long getBootOptimizeDelayMs(final Context context, long defaultValue) {
        return SettingsHelper.getLong(context.getContentResolver(), "athena.boot.optimize.delay.ms", defaultValue);
    }

    /**
     * Same "key:value" scheme as above but with int values. An unparsable value becomes 0 and is
     * still stored, so "3:x" yields {3=0}, while "0:5" is dropped because the key must be
     * positive.
     */
    public static Map<Integer, Integer> getSwapDefaultGear(final Context context) {
        List<String> separatorString = SettingsHelper.getStringList(context.getContentResolver(), "athena.swap.default.gear");
        if (ArrayUtils.isEmpty(separatorString)) {
            return null;
        }
        Map<Integer, Integer> result = new ArrayMap<>();
        for (String itemStr : separatorString) {
            String[] eachStr = itemStr.split(":");
            if (!ArrayUtils.isEmpty(eachStr) && eachStr.length == 2) {
                int key = CommonUtils.parseIntOrDefault(eachStr[0], -1);
                int value = CommonUtils.parseIntOrDefault(eachStr[1], 0);
                if (key > 0) {
                    result.put(key, value);
                }
            }
        }
        return result;
    }

    public static int getIntSetting(final Context context, final String key, int defaultValue) {
        return SettingsHelper.getInt(context.getContentResolver(), key, defaultValue);
    }

    /**
     * 获取需要设置的系统后台进程数配置
     * 格式类似：20|12-40|15-60|18
     * 其中 - 用于分隔每一组命令
     */
    public static int getMaxCachedProcesses(final Context context, int group, int defaultValue) {
        // The whole setting is one string, unlike the list-based map getters; with
        // "20|12-40|15-60|18" the groups parse to {20=12, 40=15, 60=18}, so group 40 returns 15
        // and group 30 returns defaultValue.
        final String maxCachedProcesses = SettingsHelper.getString(context.getContentResolver(),
                "athena.ams.max.cached.processes", null);
        Logger.info("AppFeatureUtils", "app feature max cached processes sequence:" + maxCachedProcesses);
        if (TextUtils.isEmpty(maxCachedProcesses)) {
            return defaultValue;
        }
        final Map<Integer, Integer> groupCachedProcesses = new ArrayMap<>();
        // Because "-" separates groups, no key or value in this setting can carry a minus sign.
        final String[] groups = maxCachedProcesses.split("-");
        for (String g : groups) {
            final String[] k2v = g.split("\\|");
            // Groups without exactly one "|" are ignored silently, while groups with non-numeric
            // parts are logged and skipped; in both cases the remaining groups still count.
            if (k2v.length == 2) {
                try {
                    groupCachedProcesses.put(Integer.parseInt(k2v[0]), Integer.parseInt(k2v[1]));
                } catch (NumberFormatException e) {
                    Logger.error("AppFeatureUtils", g + " is invalid cached processes configuration");
                }
            }
        }
        return groupCachedProcesses.getOrDefault(group, defaultValue);
    }

    public static int getRecentKeepNum(final Context context, int defaultValue) {
        return SettingsHelper.getInt(context.getContentResolver(), "athena.kill.recent.keep.num", defaultValue);
    }

    /**
     * 获取默认的保留近期App数量
     */
    public static int getDefaultRecentKeepNum(final Context context, boolean isTablet) {
        // The setting wins when present; otherwise tablets fall back to 3 and other devices to 5.
        final int recentKeepNum = isTablet ? getRecentKeepNum(context, 3) : getRecentKeepNum(context, 5);
        return recentKeepNum;
    }

    /**
     * Parses the same "key|value" groups joined by "-" as getMaxCachedProcesses, but from its own
     * setting, and returns -1 both when the setting is empty and when the group is not listed.
     */
    public static int getSceneNotifyMaxTargetMem(final Context context, int group) {
        final String maxCachedProcesses = SettingsHelper.getString(context.getContentResolver(),
                "camera.scene.notify.max.target.mem", null);
        Logger.info("AppFeatureUtils", "app feature scene notify max target mem " +
                "sequence:" + maxCachedProcesses);
        if (TextUtils.isEmpty(maxCachedProcesses)) {
            return -1;
        }
        final Map<Integer, Integer> sceneNotifyMaxTargetMem = new ArrayMap<>();
        final String[] groups = maxCachedProcesses.split("-");
        for (String g : groups) {
            final String[] k2v = g.split("\\|");
            if (k2v.length == 2) {
                try {
                    sceneNotifyMaxTargetMem.put(Integer.parseInt(k2v[0]), Integer.parseInt(k2v[1]));
                } catch (NumberFormatException e) {
                    Logger.error("AppFeatureUtils", g + " is invalid scene notify max target configuration");
                }
            }
        }
        return sceneNotifyMaxTargetMem.getOrDefault(group, -1);
    }

    public static int getRecentTaskConfigSupport(Context context, int defaultValue) {
        return SettingsHelper.getInt(context.getContentResolver(), "athena.recent_task.config.support", defaultValue);
    }

    /**
     * An entry "2:10|20|30" becomes {2=["10","20","30"]}; the range strings are kept unparsed.
     * Entries whose key is not positive or whose range part yields nothing are skipped, and null
     * is returned when the setting is absent.
     */
    public static Map<Integer, List<String>> getSwapGearRangeConfig(Context context) {
        List<String> separatorString = SettingsHelper.getStringList(context.getContentResolver(), "athena.swap.gear.range.config");
        if (ArrayUtils.isEmpty(separatorString)) {
            return null;
        }
        Map<Integer, List<String>> gearRangeConfigMap = new ArrayMap<>();
        for (String itemStr : separatorString) {
            String[] eachStr = itemStr.split(":");
            if (!ArrayUtils.isEmpty(eachStr) && eachStr.length == 2) {
                int key = CommonUtils.parseIntOrDefault(eachStr[0], -1);
                List<String> value = parseGearRange(eachStr[1]);
                if (key > 0 && !ArrayUtils.isEmpty(value)) {
                    gearRangeConfigMap.put(key, value);
                }
            }
        }
        return gearRangeConfigMap;
    }

    public static boolean isDcsBetaEnabled(final Context context) {
        return SettingsHelper.getBoolean(context.getContentResolver(), "athena.kill.dcs.beta");
    }

    public static boolean isLightOsKillEnabled(final Context context) {
        return SettingsHelper.getBoolean(context.getContentResolver(), "athena.kill.light.os");
    }

    private static boolean isNfcSupported() {
        final PackageManager pm = AthenaContext.peekInstance().getPackageManager();
        // A null PackageManager is treated as no NFC rather than an error.
        return pm != null && pm.hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    public static boolean isSilenceRebootSupported(final Context context) {
        return SettingsHelper.getBoolean(context.getContentResolver(), "athena.silence.reboot.support");
    }

    public static List<String> getAgingWhitelist(final Context context) {
        return SettingsHelper.getStringList(context.getContentResolver(), "athena.kill.whitelist.aging");
    }

    public static List<String> getCustomAssociateList(final Context context) {
        return SettingsHelper.getStringList(context.getContentResolver(), "safecenter.startup.custom.associate");
    }

    public static List<String> getCustomAutoWhiteList(final Context context) {
        return SettingsHelper.getStringList(context.getContentResolver(), "safecenter.startup.custom.autowhite");
    }

    public static List<String> getCustomAutoStartList(final Context context) {
        return SettingsHelper.getStringList(context.getContentResolver(), "safecenter.startup.custom.autostart");
    }

    /**
     * Entries are trimmed, and an absent or empty setting gives a new empty list, so callers of
     * this and the region and operator variants never get null; getAgingWhitelist and the
     * safecenter getters return the helper's list untouched.
     */
    public static List<String> getCarrierWhitelist(final Context context) {
        List<String> whitelist = SettingsHelper.getStringList(context.getContentResolver(), "athena.kill.general.whitelist.carrier");
        if (ArrayUtils.isEmpty(whitelist)) {
            return new ArrayList<>();
        }
        return whitelist.stream().map(String::trim).collect(Collectors.toList());
    }

    public static List<String> getRegionWhitelist(final Context context) {
        List<String> whitelist = SettingsHelper.getStringList(context.getContentResolver(), "athena.kill.general.whitelist.region");
        if (ArrayUtils.isEmpty(whitelist)) {
            return new ArrayList<>();
        }
        return whitelist.stream().map(String::trim).collect(Collectors.toList());
    }

    public static List<String> getNfcFelicaWhitelist(final Context context) {
        // The list is only read on devices reporting NFC; otherwise null is returned after a debug
        // assertion log.
        if (isNfcSupported()) {
            return SettingsHelper.getStringList(context.getContentResolver(), "athena.kill.nfc.felica.whitelist");
        }
        Logger.debugAssert("AppFeatureUtils", "not support nfc");
        return null;
    }

    public static List<String> getOperatorWhitelist(final Context context) {
        List<String> whitelist = SettingsHelper.getStringList(context.getContentResolver(), "athena.kill.whitelist.operator");
        if (ArrayUtils.isEmpty(whitelist)) {
            return new ArrayList<>();
        }
        return whitelist.stream().map(String::trim).collect(Collectors.toList());
    }

    private static List<String> parseGearRange(String gearRangeStr) {
        if (TextUtils.isEmpty(gearRangeStr)) {
            return null;
        }
        // The empty-array check matters: input such as "|" splits to a zero-length array because
        // trailing empty strings are dropped, and that case yields null. The returned list is
        // fixed-size and backed by the split array.
        String[] splitGearRange = gearRangeStr.split("\\|");
        if (ArrayUtils.isEmpty(splitGearRange)) {
            return null;
        }
        return Arrays.asList(splitGearRange);
    }

    public static boolean isRunningAgingEnabled(final Context context) {
        return SettingsHelper.getBoolean(context.getContentResolver(), "athena.kill.running.aging");
    }

    public static boolean isTestSkipEnabled(final Context context) {
        return SettingsHelper.getBoolean(context.getContentResolver(), "athena.kill.test.skip");
    }
}
