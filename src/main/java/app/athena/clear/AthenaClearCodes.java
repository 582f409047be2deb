/*
 * Maps a caller's package name to a clear name or to an integer clear code, and maps a clear code
 * to a text tag. getClearNameForPackage and getClearCode test the same 28 package strings in the
 * same order, so a package is known to both lookups or to neither. getClearTag and buildClearTag
 * turn a code into a tag, optionally prefixed, and ask ClearConfigHelper for codes without a fixed
 * case. isEvriToCode classifies codes by value alone. Every method is static and no state is kept,
 * so calls can come in any order.
 */
package app.athena.clear;

import android.text.TextUtils;

import app.clear.ClearConfigHelper;

/**
 * clear Code
 */
public class AthenaClearCodes {

    /**
     * Resolves the name through a chain of exact, case-sensitive equals tests and returns on the
     * first match. Null or empty input gives null, and so does any package that is not listed.
     * Matching is whole-string, so a package name that only begins with a listed one matches
     * nothing.
     */
    public static String getClearNameForPackage(String packageName) {
        // TextUtils.isEmpty covers both null and "", so the equals calls below never run on a null
        // receiver.
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        if (packageName.equals("com.oplus.recents")) {
            return "OneKeyClear";
        }
        if (packageName.equals("com.oplus.games")) {
            return "GameSpaceClear";
        }
        if (packageName.equals("com.oplus.findmyphone")) {
            return "FindPhoneClear";
        }
        if (packageName.equals("com.oplus.childrenspace")) {
            return "ChildrenSpaceClear";
        }
        if (packageName.equals("com.oplus.phonemanager")) {
            return "PhoneManagerClear";
        }
        if (packageName.equals("com.oplus.battery.lowmem")) {
            return "LowMemClear";
        }
        if (packageName.equals("com.oplus.battery.hightemperature")) {
            return "HighTempClear";
        }
        if (packageName.equals("com.oplus.battery.powersave")) {
            return "PowerSaveClear";
        }
        if (packageName.equals("com.oplus.battery.deepsleep")) {
            return "DeepSleepClear";
        }
        if (packageName.equals("com.oplus.athena.scroffclear")) {
            return "ScreenOffClear";
        }
        if(packageName.equals("com.heytap.speechassist")){
            return "SpeechOneKeyClear";
        }
        if(packageName.equals("com.oplus.athena.lightclear")){
            return "SmartLightClear";
        }
        if(packageName.equals("com.oplus.battery.appspowerissue")){
            return "AppPowerIssueClear";
        }
        if(packageName.equals("com.oplus.athena.bootclear")){
            return "BootClear";
        }
        if(packageName.equals("com.oplus.battery.highperform")){
            return "HighPerf";
        }
        if(packageName.equals("com.oplus.safecenter")){
            return "SuperPowerSavingDeepClear";
        }
        if(packageName.equals("com.oplus.athena.supersavingpowerscroffclear")){
            return "SuperPowerSavingScroffClear";
        }
        if(packageName.equals("com.oplus.battery.thermalcontrol_lowlevel")){
            return "LowThermalControl";
        }
        if(packageName.equals("com.oplus.battery.thermalcontrol_mediumlevel")){
            return "MediumThermalControl";
        }
        if(packageName.equals("com.oplus.battery.thermalcontrol_highlevel")){
            return "HighThermalControl";
        }
        if(packageName.equals("com.oplus.camera")){
            return "CameraClear";
        }
        if(packageName.equals("com.oplus.athena.overflow.process")){
            return "OverflowProcess";
        }
        if(packageName.equals("com.oplus.battery.powersavemode")){
            return "PowerSaveMode";
        }
        if(packageName.equals("com.oplus.daydreamvideo.scroffclear")){
            return "DaydreamvideoScroffClear";
        }

        if(packageName.equals("com.oplus.themestore")){
            return "ThemestoreClear";
        }

        if(packageName.equals("com.oplus.ipspace")){
            return "IpspaceClear";
        }
        if(packageName.equals("com.oplus.games.tournamentmode")){
            return "Tournamentmode";
        }
        // This is the only entry whose package extends another listed one, the high-temperature
        // package. Because equals compares whole strings, the two never collide, and this one
        // returns the lower-case "hightemperature".
        if(packageName.equals("com.oplus.battery.hightemperature.manualforcestop")){
            return "hightemperature";
        }
        // Reached only by a non-empty package that matched no entry above.
        return null;
    }

    /**
     * Numeric counterpart of getClearNameForPackage, with the same packages in the same order.
     * Empty and unknown input both give 99, so the result cannot tell them apart. For example, the
     * scroffclear package gives 1, and buildClearTag(1, "") then yields "auto_clear".
     */
    public static int getClearCode(String packageName) {
        // 99 is returned for callers without a known clear code
        if (TextUtils.isEmpty(packageName)) {
            return 99;
        }

        if (packageName.equals("com.oplus.recents")) {
            return 2;
        }
        if (packageName.equals("com.oplus.games")) {
            return 14;
        }
        if (packageName.equals("com.oplus.findmyphone")) {
            return 16;
        }
        if (packageName.equals("com.oplus.childrenspace")) {
            return 13;
        }
        if (packageName.equals("com.oplus.phonemanager")) {
            return 12;
        }
        if (packageName.equals("com.oplus.battery.lowmem")) {
            return 4;
        }
        if (packageName.equals("com.oplus.battery.hightemperature")) {
            return 22;
        }
        if (packageName.equals("com.oplus.battery.powersave")) {
            return 29;
        }
        if (packageName.equals("com.oplus.battery.deepsleep")) {
            // Shares code 22 with the high-temperature package two checks above, so a code alone
            // cannot identify which of these two callers it came from. getClearNameForPackage
            // still returns distinct names for them.
            return 22;
        }
        if (packageName.equals("com.oplus.athena.scroffclear")) {
            return 1;
        }
        if(packageName.equals("com.heytap.speechassist")){
            return 31;
        }
        if(packageName.equals("com.oplus.athena.lightclear")){
            return 33;
        }
        if(packageName.equals("com.oplus.battery.appspowerissue")){
            return 34;
        }
        if(packageName.equals("com.oplus.athena.bootclear")){
            return 35;
        }
        if(packageName.equals("com.oplus.battery.highperform")){
            return 36;
        }
        if(packageName.equals("com.oplus.safecenter")){
            return 37;
        }
        if(packageName.equals("com.oplus.athena.supersavingpowerscroffclear")){
            return 38;
        }
        if(packageName.equals("com.oplus.battery.thermalcontrol_lowlevel")){
            // Codes 60 to 64, 74, 76 and 77 have no case in buildClearTag. Their tags come from
            // the default branch, which uses a ClearConfigHelper action name or "unknown".
            return 60;
        }
        if(packageName.equals("com.oplus.battery.thermalcontrol_mediumlevel")){
            return 61;
        }
        if(packageName.equals("com.oplus.battery.thermalcontrol_highlevel")){
            return 62;
        }
        if(packageName.equals("com.oplus.camera")){
            return 63;
        }
        if(packageName.equals("com.oplus.athena.overflow.process")){
            return 64;
        }
        if(packageName.equals("com.oplus.battery.powersavemode")){
            return 72;
        }
        if(packageName.equals("com.oplus.daydreamvideo.scroffclear")){
            return 74;
        }
        if(packageName.equals("com.oplus.themestore")){
            return 76;
        }
        if(packageName.equals("com.oplus.ipspace")){
            return 77;
        }
        if(packageName.equals("com.oplus.games.tournamentmode")){
            return 78;
        }
        if(packageName.equals("com.oplus.battery.hightemperature.manualforcestop")){
            // 123 has a fixed case in buildClearTag, which gives the tag
            // "ks_highBatteryTempManualForceStop".
            return 123;
        }
        // 99 has no case in buildClearTag, so getClearTag(99) also goes through the
        // ClearConfigHelper default branch.
        return 99;
    }

    /**
     * Uses an empty prefix, so the tag is the bare suffix. For example, 14 gives "gamespace".
     */
    public static String getClearTag(final int code) {
        return buildClearTag(code, "");
    }

    /**
     * True for 392, for 4001 to 4012 inclusive, and for 2000 to 2009 inclusive. Code 39 also
     * carries a EvriTo tag but is not included. For example, 4005 and 2000 give true, while
     * 4013 and 39 give false.
     */
    public static boolean isEvriToCode(final int code) {
        // Of the codes accepted here, 392 and 4001 to 4012 have fixed tags in buildClearTag. Codes
        // 2000 to 2009 have no case there and take their tag from the ClearConfigHelper default
        // branch.
        return code == 392
                || (code >= 4001 && code <= 4012)
                || (code >= 2000 && code <= 2009);
    }

    /**
     * Returns tagPrefix followed by a suffix chosen by the code. Case labels appear out of numeric
     * order, but a switch dispatches by value, so their placement has no effect. For example,
     * buildClearTag(4, "kill_") returns "kill_lowmem". A null prefix becomes the text "null"
     * through string concatenation.
     */
    public static String buildClearTag(final int code, final String tagPrefix) {
        switch (code) {
            case 2:
                return tagPrefix + "oneclick";
            case 1:
                return tagPrefix + "auto_clear";
            case 3:
                return tagPrefix + "deep_clear";
            case 4:
                return tagPrefix + "lowmem";
            case 5:
                return tagPrefix + "guardelf_alarm";
            case 6:
                return tagPrefix + "guardelf_wakelock";
            case 7:
                return tagPrefix + "guardelf_sensor";
            case 8:
                return tagPrefix + "guardelf_net_wakeup";
            case 9:
                return tagPrefix + "guardelf_wifi_scan";
            case 10:
                return tagPrefix + "guardelf_camera";
            case 11:
                return tagPrefix + "scron_wakelock";
            case 12:
                return tagPrefix + "phonemanager";
            case 13:
                return tagPrefix + "childspace";
            case 14:
                return tagPrefix + "gamespace";
            case 15:
                return tagPrefix + "frame";
            case 16:
                return tagPrefix + "findmyphone";
            case 17:
                return tagPrefix + "guardelf_cpumon";
            case 18:
                return tagPrefix + "guardelf_abnormal_app_start";
            case 19:
                return tagPrefix + "guardelf_modify_app_label";
            case 20:
                return tagPrefix + "guardelf_dex2oat";
            // This case sits among the codes in the 20s but behaves like any other label. 34 is
            // also the code getClearCode returns for the appspowerissue package.
            case 34:
                return tagPrefix + "guardelf_power_issue";
            case 21:
                return tagPrefix + "guardelf_hightemp_l1";
            case 22:
                return tagPrefix + "guardelf_hightemp";
            case 23:
                return tagPrefix + "resmon";
            case 24:
                return tagPrefix + "lmk";
            case 26:
                return tagPrefix + "sapp_kill";
            case 27:
                return tagPrefix + "athena_lmk";
            case 28:
                return tagPrefix + "switch_region";
            case 25:
                return tagPrefix + "other";
            case 29:
                return tagPrefix + "guardelf_powersave";
            case 40:
                return tagPrefix + "ks_recents";
            case 41:
                return tagPrefix + "ks_battempchange";
            case 30:
                return tagPrefix + "smart_clear";
            case 31:
                return tagPrefix + "speech_assist";
            case 36:
                return tagPrefix + "high_perf";
            case 59:
                return tagPrefix + "ks_unknown";
            case 42:
                return tagPrefix + "ks_assistapp";
            case 43:
                return tagPrefix + "ks_oat";
            case 45:
                return tagPrefix + "ks_reloadresource";
            case 44:
                return tagPrefix + "ks_hideicon";
            case 46:
                return tagPrefix + "ks_cpumanager";
            case 47:
                return tagPrefix + "ks_powersave";
            case 49:
                return tagPrefix + "ks_freeze";
            case 48:
                return tagPrefix + "ks_abnormalapp";
            case 50:
                return tagPrefix + "ks_preload";
            case 51:
                return tagPrefix + "ks_hans";
            case 52:
                return tagPrefix + "ks_securepay";
            case 53:
                return tagPrefix + "ks_stopmodel";
            case 54:
                return tagPrefix + "ks_speechassist_request_kill";
            case 32:
                return tagPrefix + "smart_deep_clear";
            case 121:
                return tagPrefix + "ks_android_oguard";
            case 33:
                return tagPrefix + "smart_light_clear";
            case 35:
                return tagPrefix + "boot_clear";
            case 37:
                return tagPrefix + "Superpowersavingdeepclear";
            case 38:
                return tagPrefix + "Superpowersavingscroffoffclear";
            case 39:
                return tagPrefix + "EvriTo";
            // 392 is a separate code from 39, with its own tag. isEvriToCode accepts 392 but not
            // 39.
            case 392:
                return tagPrefix + "MemoryGuard2";
            case 72:
                return tagPrefix + "powersavemode";
            case 78:
                return tagPrefix + "tournament_mode";
            case 123:
                return tagPrefix + "ks_highBatteryTempManualForceStop";


            // This contiguous block 4001 to 4012 is exactly the range isEvriToCode accepts above
            // 2009.
            case 4001:
                return tagPrefix + "memory_guard_appswitch";
            case 4002:
                return tagPrefix + "memory_guard_psi";
            case 4003:
                return tagPrefix + "memory_guard_looper";
            case 4004:
                return tagPrefix + "memory_guard_scene_fast";
            case 4005:
                return tagPrefix + "memory_guard_act_fast";
            case 4006:
                return tagPrefix + "memory_guard_app_fast";
            case 4007:
                return tagPrefix + "memory_guard_appswitch_psi_fast";
            case 4008:
                return tagPrefix + "memory_guard_quarilor_smart";
            case 4009:
                return tagPrefix + "memory_guard_quarilor_speed";
            case 4010:
                return tagPrefix + "memory_guard_quarilor_smart_force";
            case 4011:
                return tagPrefix + "memory_guard_smart_force_speed";
            case 4012:
                return tagPrefix + "memory_guard_force_speed";
            case 70:
                return tagPrefix + "abnormal_memory_clear";
            case 69:
                return tagPrefix + "quick_bootup";
            // Codes with no fixed case ask the shared ClearConfigHelper instance for an action
            // name. Because null is replaced below, the method never returns null. For example,
            // buildClearTag(60, "") returns the configured name for 60, or "unknown" if none is
            // configured.
            default:
                String tagSuffix = ClearConfigHelper.getInstance().getActionName(code);
                // Only null is replaced. An empty name from the helper is kept, and the result is
                // then just tagPrefix.
                if (tagSuffix == null) {
                    tagSuffix = "unknown";
                }
                return tagPrefix + tagSuffix;
        }
    }
}
