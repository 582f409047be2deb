/*
 * Holds fixed, read-only lists of package names, process names and system-property keys, all
 * filled once in the static initializer when the class is first loaded. Each list wraps
 * Arrays.asList in Collections.unmodifiableList. Callers can read and search these lists, but any
 * add, remove or set on them throws UnsupportedOperationException. Two getters pair a built-in
 * list with a configuration key and pass both to ClearConfigHelper. The value they return is
 * therefore decided by that helper, which receives the built-in list as its second argument.
 */
package app.util2;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.clear.ClearConfigHelper;

/**
 * Athena 应用白名单列表工具类，定义各类应用的内置白名单和读取方法
 */
public class AppLists {

    /** 强制保护包名列表 */
    public static final List<String> forceProtectedPackages;

    /** 通知管理器包名 */
    public static final List<String> notificationManagerPackages;

    /** 微信/QQ 包名 */
    public static final List<String> wechatQqPackages;

    /** 敏感应用包名 */
    public static final List<String> sensitivePackages;

    /** 蓝牙 UID 属性键 */
    public static final List<String> bluetoothUidProps;

    /** TalkBack 辅助包名 */
    public static final List<String> talkbackPackages;

    /** 工程模式包名 */
    public static final List<String> engineerPackages;

    /** 权限控制器包名 */
    public static final List<String> permissionPackages;

    /** 游戏包名 */
    public static final List<String> gamePackages;

    /** 需要唤醒的包名 */
    public static final List<String> wakeupPackages;

    /** IM 聊天包名 */
    public static final List<String> imPackages;

    /** 相册包名 */
    public static final List<String> galleryPackages;

    /** Crash Dump 进程名 */
    public static final List<String> crashDumpProcesses;

    /** 预留包名列表（空） */
    public static final List<String> reservedPackages;

    /** 持久化黑名单包名（空） */
    public static final List<String> persistBlackPackages;

    /** 相机包名 */
    public static final List<String> cameraPackages;

    /** 内置服务包名 */
    public static final List<String> bundledServicePackages;

    /** 微信包名 */
    public static final List<String> wechatPackages;

    /** Vendor 包名前缀 */
    public static final List<String> vendorPackagePrefixes;

    /** 相机应用包名 */
    public static final List<String> cameraAppPackages;

    /** 系统 UI 包名 */
    public static final List<String> systemUiPackages;

    static {
        // Every field here is static final, so each must be assigned exactly once in this block.
        // The block runs during class initialization, before any getter below can read a list.
        // This first list is built into a local and then assigned. It holds process-style names
        // such as system and android.process.acore alongside full package names.
        List<String> unmodifiableList = Collections.unmodifiableList(Arrays.asList(
                "system",
                "android.process.acore",
                "android.process.media",
                "android.ext.services",
                "com.oplus.persist.system",
                "com.oplus.appplatform",
                "com.qualcomm.qti.telephonyservice",
                "com.android.providers.media",
                "com.android.providers.media.module",
                "com.android.externalstorage",
                "com.google.android.providers.media.module",
                "com.android.calllogbackup",
                "com.redteamobile.virtual.softsim",
                "com.android.vendors.bridge.softsim",
                "com.qualcomm.qti.tetherservice",
                "com.qualcomm.qcrilmsgtunnel",
                "com.qualcomm.atfwd",
                "com.qti.dpmserviceapp",
                "com.quicinc.cne.CNEService",
                "com.oplus.stethoscope",
                "com.oplus.multimedia.dirac",
                "se.dirac.acs",
                "com.oplus.findmyphone",
                "com.oplus.freefallingmonitor",
                "com.oplus.bootreg",
                "com.oplus.sauhelper",
                "com.mediatek.atci.service",
                "com.qualcomm.qti.seccamservice",
                "com.qualcomm.telephony",
                "com.mediatek.wfo.impl",
                "com.mediatek.ims",
                "com.mediatek.gba",
                "com.heytap.appplatform",
                ".qtidataservices",
                "com.oplus.bootreg",
                "com.google.android.ext.services",
                "com.android.networkstack.process",
                "com.coloros.bootreg"
        ));
        forceProtectedPackages = unmodifiableList;
        notificationManagerPackages = Collections.unmodifiableList(Arrays.asList("com.oplus.notificationmanager"));
        // Even one- and two-entry lists use the same unmodifiable List type as the long ones, so
        // callers can treat every field the same way with contains or iteration.
        wechatQqPackages = Collections.unmodifiableList(Arrays.asList("com.tencent.mm", "com.tencent.mobileqq"));
        // Some entries here also appear in the permission list below, so one package can belong to
        // several categories at once.
        sensitivePackages = Collections.unmodifiableList(Arrays.asList(
                "com.oplus.exserviceui",
                "com.oplus.gesture",
                "com.oplus.safecenter",
                "com.oplus.trafficmonitor",
                "com.oplus.battery",
                "com.heytap.mcs",
                "com.oplus.instant.local.service",
                "com.oplus.athena",
                "com.oplusos.directui",
                "com.oplus.deepthinker",
                "com.opos.ads",
                "com.oplus.powermonitor",
                "com.oplus.accessory"
        ));
        // These entries are system-property keys rather than package names; the list only stores
        // the keys, and reading the properties is left to callers.
        bluetoothUidProps = Collections.unmodifiableList(Arrays.asList("persist.bluetooth.gatt.uids", "persist.bluetooth.bt.sock.uids"));
        talkbackPackages = Collections.unmodifiableList(Arrays.asList("com.google.android.marvin.talkback"));
        engineerPackages = Collections.unmodifiableList(Arrays.asList("com.oplus.engineermode", "com.oplus.engineernetwork"));
        permissionPackages = Collections.unmodifiableList(Arrays.asList(
                "com.android.permissioncontroller",
                "com.google.android.permissioncontroller",
                "com.android.packageinstaller",
                "com.heytap.mcs",
                "com.oplus.safecenter"
        ));
        gamePackages = Collections.unmodifiableList(Arrays.asList("com.oplus.games", "com.oplus.studycenter", "com.oplus.calculator"));
        // Mixes plain package names with a colon-suffixed process name, and shares several entries
        // with the force-protected list above, so a name can be in both.
        wakeupPackages = Collections.unmodifiableList(Arrays.asList(
                "android.process.acore",
                "com.oplus.alarmclock",
                "android.process.contacts",
                "com.oplus.newsimdetect",
                "com.oplus.lives",
                "com.redteamobile.roaming",
                "com.android.vendors.bridge.softsim",
                "com.redteamobile.virtual.softsim",
                "com.mobiletools.systemhelper:register",
                "com.mobiletools.systemhelper",
                "com.android.mms",
                "com.android.providers.calendar",
                "jp.naver.line.android"
        ));
        // Entries with a colon suffix name a secondary process of an app, so this list can match
        // process names as well as base package names.
        imPackages = Collections.unmodifiableList(Arrays.asList(
                "com.tencent.mm",
                "com.tencent.mm:push",
                "com.tencent.mobileqq",
                "com.tencent.mobileqq:MSF",
                "com.oplus.im:core",
                "com.oplus.im"
        ));
        galleryPackages = Collections.unmodifiableList(Arrays.asList("com.oplus.gallery3d"));
        // Names of the native crash-dump processes rather than app packages.
        crashDumpProcesses = Collections.unmodifiableList(Arrays.asList("crash_dump32", "crash_dump64"));
        // A zero-length array gives an empty, unmodifiable list: contains on it is always false
        // and iterating it does nothing. getPersistBlackList below passes the matching empty list
        // as its built-in value.
        reservedPackages = Collections.unmodifiableList(Arrays.asList(new String[0]));
        persistBlackPackages = Collections.unmodifiableList(Arrays.asList(new String[0]));
        // Both strings are assembled from char arrays with String.valueOf at class initialization.
        // The result is an ordinary String, so equals and contains compare it like any literal.
        cameraPackages = Collections.unmodifiableList(Arrays.asList(
                String.valueOf(new char[]{'c', 'o', 'm', '.', 'o', 'p', 'l', 'u', 's', '.', 'c', 'a', 'm', 'e', 'r', 'a'}),
                String.valueOf(new char[]{'c', 'o', 'm', '.', 'o', 'n', 'e', 'p', 'l', 'u', 's', '.', 'c', 'a', 'm', 'e', 'r', 'a'})
        ));
        bundledServicePackages = Collections.unmodifiableList(Arrays.asList(
                "com.heytap.themestore",
                "com.coloros.smartsidebar",
                "com.heytap.pictorial",
                "com.coloros.colordirectservice",
                "com.coloros.sceneservice",
                "com.coloros.floatassistant",
                "com.heytap.openid",
                "com.opos.ads",
                "com.oplus.onetrace",
                "com.oplus.deepthinker",
                "com.coloros.assistantscreen"
        ));
        wechatPackages = Collections.unmodifiableList(Arrays.asList("com.tencent.mm"));
        // Prefix entries are built from char arrays the same way as the camera list. The list
        // keeps them in the order written, and how a prefix is matched against a name is up to the
        // callers.
        vendorPackagePrefixes = Collections.unmodifiableList(Arrays.asList(
                String.valueOf(new char[]{'c', 'o', 'm', '.', 'o', 'p', 'p', 'o', '.'}),
                String.valueOf(new char[]{'c', 'o', 'm', '.', 'o', 'p', 'l', 'u', 's', '.'}),
                String.valueOf(new char[]{'c', 'o', 'm', '.', 'c', 'o', 'l', 'o', 'r', 'o', 's', '.'}),
                String.valueOf(new char[]{'c', 'o', 'm', '.', 'n', 'e', 'a', 'r', 'm', 'e', '.'}),
                String.valueOf(new char[]{'c', 'o', 'm', '.', 'o', 'n', 'e', 'p', 'l', 'u', 's', '.'}),
                String.valueOf(new char[]{'c', 'o', 'm', '.', 'r', 'e', 'd', 't', 'e', 'a', 'm', 'o', 'b', 'i', 'l', 'e', '.'}),
                String.valueOf(new char[]{'c', 'o', 'm', '.', 'h', 'e', 'y', 't', 'a', 'p', '.'}),
                String.valueOf(new char[]{'c', 'o', 'm', '.', 'a', 'n', 'd', 'r', 'o', 'i', 'd', '.', 'e', 'm', 'a', 'i', 'l'})
        ));
        cameraAppPackages = Collections.unmodifiableList(Arrays.asList("com.oplus.camera", "com.oneplus.camera"));
        systemUiPackages = Collections.unmodifiableList(Arrays.asList("com.android.systemui", "com.android.launcher"));
    }

    /**
     * 获取强制保护包名列表（可由配置覆盖）
     *
     * @return 包名列表
     */
    public static List<String> getForceProtectedList() {
        // Hands ClearConfigHelper.getStringListInto the key force_protected_list together with the
        // built-in forceProtectedPackages list. Whether the result differs from the built-in list
        // is decided by that helper.
        return ClearConfigHelper.getInstance().getStringListInto("force_protected_list", forceProtectedPackages);
    }

    /**
     * 获取持久化黑名单包名列表（可由配置覆盖）
     *
     * @return 包名列表
     */
    public static List<String> getPersistBlackList() {
        // Same pattern as getForceProtectedList, but the built-in list passed in is empty, so any
        // entries in the result can only come from the helper.
        return ClearConfigHelper.getInstance().getStringListInto("persist_black_list", persistBlackPackages);
    }
}
