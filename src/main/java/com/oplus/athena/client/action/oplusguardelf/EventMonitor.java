/*
 * Decides what to do with packages that are reported as keeping the device busy while the screen
 * is off, for event types such as alarm, wakelock and sensor. A package is left alone, its
 * decision is deferred, or it is force-stopped or killed. handleForceStopAction loads the shared
 * lists and a parsed power-service dump once per batch, then runs each package through
 * ignoreScreenOffForcePkg and, if nothing exempts it, handleScreenOffForcePkg. Packages with an
 * uncertain audio state are parked in waitingAudioPlayers or reconfirmPlayers and settled later by
 * checkWaitingAudioPlayers or handleReconfirmPlayer. Session state lives in the singleton's
 * fields, each list guarded by its own monitor and emptied by resetState, while persistent lists
 * go through XmlStore files.
 */
package com.oplus.athena.client.action.oplusguardelf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.ArrayMap;

import api.ApiCodes;
import process.info.AppCareInfo;
import athena.clear.ClearUtils;
import athena.core.AthenaContext;
import app.filter.CommonFilterList;
import flags.IntentFlags;
import app.helper.DependUtils;
import app.helper.DumpUtils;
import app.helper.NativeMethodWrapper;
import app.util2.Logger;
import app.process.ProcessInfoTracker;
import app.memory3.DcsStatistics;

import com.oplus.util.OplusCommonConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class EventMonitor {
    private static final String OKILLER_POLICY_MGR_TAG = "OKillerPolicyManager";

    /**
     * The single shared instance; every public entry point works on the lists held by this one
     * object.
     */
    private static EventMonitor instance;
    private final Context context;
    private PowerManager powerManager;
    private UsageStatsManager usageStatsManager;
    // 本次不受限制的闹钟应用列表。
    ArrayList<String> notRestrictAlarmPkgs = new ArrayList<>();
    // 本次不受限制的唤醒锁应用列表。
    ArrayList<String> notRestrictWakeLockPkgs = new ArrayList<>();
    /**
     * One record per (package, event type) pair, counting how often the force-stop path ran this
     * session. ignoreScreenOffForcePkg compares it with the forbidden-times limit, and resetState
     * empties it.
     */
    ArrayList<ForceStopRecord> forceStopRecords = new ArrayList<>();
    // 等待重新确认的播放器。
    ArrayMap<String, DetectedAudio> reconfirmPlayers = new ArrayMap<>();
    // 重新确认闹钟的请求码，由 reconfirmPlayers 锁保护。
    private int reconfirmRequestCode;
    /**
     * Packages that already got the whitelist wake-lock release broadcast this session.
     * handleScreenOffForcePkg sends that broadcast at most once per package until resetState.
     */
    ArrayList<String> whitelistReleasedPkgs = new ArrayList<>();
    // 存储等待音频播放确定的应用列表。
    ArrayMap<String, DetectedAudio> waitingAudioPlayers = new ArrayMap<>();
    /**
     * Parsed from the power dump: 2 means Playback, 1 Silence, 0 Unknown, and -1 any other text or
     * not yet parsed. filterMusicPlayer branches on it, and resetState sets it back to -1.
     */
    private int audioState = -1;
    private AppCache appCache;

    private XmlStore xmlStore;

    private EventRecorder eventRecorder;
    private MediaSessionManager mediaSessionManager;

    /**
     * Properties holding colon-separated UID lists that getBluetoothUids parses. Packages running
     * under any listed UID are exempted by ignoreScreenOffForcePkg.
     */
    private static final List<String> bluetoothUidProps = Arrays.asList(
            "persist.bluetooth.gatt.uids",
            "persist.bluetooth.bt.sock.uids");

    /**
     * Looks up the stores and system services once. The isInteractive checks further down tolerate
     * a null powerManager.
     */
    private EventMonitor(Context context) {
        super();
        Arrays.asList("com.oplus.persist.system");
        this.context = context;
        xmlStore = XmlStore.getInstance(context);
        eventRecorder = EventRecorder.getInstance(context);
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        appCache = AppCache.getInstance(context);
        usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        mediaSessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
    }

    /**
     * 判断包是否已释放.
     *
     * @param pkg 包名。
     * @return 如果已释放返回 true，否则返回 false。
     */
    private boolean isReleased(String pkg) {
        // Uses the same lock as addWhitelistReleased and resetState, so a reset cannot interleave
        // with the lookup.
        synchronized (whitelistReleasedPkgs) {
            return whitelistReleasedPkgs.contains(pkg);
        }
    }

    /**
     * True when the list holds an entry with this package name and user ID. The caller passes
     * getUserId of the app's UID, so the third argument is a user ID, not a raw UID. A null list
     * or an empty package gives false.
     */
    private static boolean hasMatchingEntry(List<AppCareInfo> list, String pkg, int uid) {
        if (list != null && !TextUtils.isEmpty(pkg)) {
            for (AppCareInfo info : list) {
                if (pkg.equals(info.getPackageName()) && info.getUserId() == uid) {
                    return true;
                }
            }
        }

        return false;
    }
    /**
     * 杀死持久化的应用.
     *
     * @param pkg      包名。
     * @param behavior 常规行为类型。
     */
    private void killPersistentApp(String pkg, int behavior) {
        if (pkg == null) {
            return;
        }

        // Only the first running process whose name equals the package name exactly is killed, so
        // processes named like pkg:remote are left. A statistics event with the same behavior code
        // is then logged.
        List<ActivityManager.RunningAppProcessInfo> list = ProcessInfoTracker.getRunningProcesses2();
        for (int i = 0; i < list.size(); ++i) {
            ActivityManager.RunningAppProcessInfo app = list.get(i);
            if (pkg.equals(app.processName)) {
                ClearUtils.killProcess(app.pid, app.uid,
                        app.processName, behavior, "kill persistent app by guardelf");
                DcsStatistics.getInstance().addEvent(
                        pkg, System.currentTimeMillis(), "app_abnormal", behavior);
                break;
            }
        }
    }

    /**
     * 同步最近任务列表.
     */
    private void syncRecentTasks() {
        // Makes recent_lock.xml mirror the current recent-task packages, rewriting and syncing the
        // file only on change. Example: recents [A, B] and stored [B, C] gives [B, C, A] after the
        // add pass and [B, A] after the remove pass.
        List<String> listRecents = CommonUtil.getRecentTaskPkgs();
        List<String> listLocked = xmlStore.getList("recent_lock.xml");
        boolean update = false;

        for (int i = 0; i < listRecents.size(); i++) {
            String pkg = listRecents.get(i);
            if (!listLocked.contains(pkg)) {
                listLocked.add(pkg);
                update = true;
                Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "recentTaskSync: add pkg=" + pkg);
            }
        }

        // Walks backwards so that removing an entry does not shift the indices still to be
        // visited.
        for (int i = listLocked.size() - 1; i >= 0; i--) {
            String pkg = listLocked.get(i);
            if (!listRecents.contains(pkg)) {
                listLocked.remove(pkg);
                update = true;
                Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "recentTaskSync: remove pkg=" + pkg);
            }
        }

        if (update) {
            xmlStore.saveList(listLocked, "recent_lock.xml");
            xmlStore.syncLists(null, null, listLocked);
        }
    }

    /**
     * 安排重复确认计划.
     *
     * @param pkg    包名。
     * @param afw    来源。
     * @param reason 原因。
     */
    private void scheduleReconfirm(String pkg, String afw, String reason) {
        // A package already awaiting reconfirmation keeps its first DetectedAudio and its alarm.
        // The counter is bumped inside this lock, as the field comment requires.
        synchronized (reconfirmPlayers) {
            if (!reconfirmPlayers.containsKey(pkg)) {
                DetectedAudio detectedAudio = new DetectedAudio(afw, reason);
                reconfirmPlayers.put(pkg, detectedAudio);
                int requestCode = ++reconfirmRequestCode;

                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent("com.oplus.action.RECONFIRM_PLAYER");
                intent.setPackage(context.getPackageName());
                intent.putExtra("PkgName", pkg);
                // The request code is a counter that grows on every insertion, so concurrent
                // reconfirmations get distinct PendingIntents. FLAG_UPDATE_CURRENT would overwrite
                // the "PkgName" extra of an earlier pending alarm that shares the same code.
                PendingIntent pi = PendingIntent.getBroadcast(
                        context,
                        requestCode,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Wake-up alarm on the elapsed clock that may fire anywhere from 5 s to 7.5 s from
                // now. The broadcast carries only the package name, and handleReconfirmPlayer
                // finds the stored type and source by that name.
                am.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + 5000L, 2500L, pi);
            }
        }
    }

    /**
     * 发送唤醒锁释放广播消息.
     *
     * @param pkg 包名。
     */
    private void sendWakeLockReleaseBroadcast(String pkg) {
        // Release request for the package's wake locks. handleScreenOffForcePkg sends it before
        // killing on a wakelock event, and ignoreScreenOffForcePkg sends it when a wakelock event
        // reaches the force-stop limit.
        Intent intent = new Intent("android.intent.action.OPLUS_CONFIRM_WAKELOCK_RELEASE");
        intent.putExtra("package", pkg);
        intent.addFlags(IntentFlags.RECEIVER_FLAGS);
        // If the wrapper returns a user handle, the broadcast goes to that user; otherwise plain
        // sendBroadcast is used. Receivers must hold the component-safe permission either way, and
        // the other broadcast senders here repeat this pattern.
        UserHandle ownerUser = NativeMethodWrapper.createUserHandle(ApiCodes.MAPI_SYS_BROADCAST_TO_OWNER);
        if (ownerUser != null) {
            context.sendBroadcastAsUser(intent, ownerUser, "oplus.permission.OPLUS_COMPONENT_SAFE");
        } else {
            context.sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
        }
    }

    /**
     * 发送白名单唤醒锁释放.
     *
     * @param pkg 包名。
     */
    private void sendWhitelistWakeLockRelease(String pkg) {
        // Same delivery as sendWakeLockReleaseBroadcast with a different action. It is used for
        // packages that the not-restrict or clean-history rules keep alive during a wakelock
        // event.
        Intent intent = new Intent("android.intent.action.OPLUS_WHITELIST_WAKELOCK_RELEASE");
        intent.putExtra("package", pkg);
        intent.addFlags(IntentFlags.RECEIVER_FLAGS);
        UserHandle ownerUser = NativeMethodWrapper.createUserHandle(ApiCodes.MAPI_SYS_BROADCAST_TO_OWNER);
        if (ownerUser != null) {
            context.sendBroadcastAsUser(intent, ownerUser, "oplus.permission.OPLUS_COMPONENT_SAFE");
        } else {
            context.sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
        }

        Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "R Wl wakelock " + pkg);
    }

    /**
     * 设置应用待机分组为 RARE.
     *
     * @param pkg 包名。
     */
    private void setRareStandbyBucket(String pkg) {
        // Its only caller is the kill path, for apps with a non-zero mode whose app ID is at or
        // above Process.FIRST_APPLICATION_UID, so platform UIDs are not demoted here.
        usageStatsManager.setAppStandbyBucket(pkg, UsageStatsManager.STANDBY_BUCKET_RARE);
    }

    /**
     * 添加强制停止的3方应用.
     *
     * @param pkg 包名。
     */
    private void addKillFrequentApp(String pkg) {
        // Only ignoreScreenOffForcePkg calls this, for third-party apps in mode 2 whose
        // force-stops reached the limit.
        xmlStore.appendPackage(pkg, "kill_frequent_third_app.xml");
    }

    /**
     * 添加已释放的白名单列表.
     *
     * @param pkg 包名。
     */
    private void addWhitelistReleased(String pkg) {
        // The contains check keeps each package at most once in the list.
        synchronized (whitelistReleasedPkgs) {
            if (!whitelistReleasedPkgs.contains(pkg)) {
                whitelistReleasedPkgs.add(pkg);
            }
        }
    }

    /**
     * 应用在前台时先回到桌面，并保持唤醒 3 秒.
     *
     * @param pkg 包名。
     */
    private void goHomeBeforeSleep(String pkg) {
        // Acts only when the package is among the top apps; a null list is treated as not on top.
        List<String> listTopApps = CommonUtil.getTopAppPackages(context);

        Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "listTopApps=" + listTopApps);
        if (listTopApps == null || !listTopApps.contains(pkg)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, hence
        // the flag.
        context.startActivity(intent);

        PowerManager powerManager =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running while the calling thread sleeps 3 s. The
        // kill that follows in handleScreenOffForcePkg therefore runs only after this pause, once
        // per foreground package.
        PowerManager.WakeLock downWakelock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "guardelf:top_sleep");
        downWakelock.acquire();

        try {
            // An interrupt only shortens the wait; the wake lock is still released on the next
            // line.
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        downWakelock.release();
    }


    /**
     * 处理屏幕关闭时的强制应用包。
     *
     * @param pkg      包名。
     * @param reason   原因。
     * @param afw      来源。
     * @param listForForceStop 强制停止列表。
     * @param listNotRestrict 不受限制的列表。
     * @param mode     优化模式映射。
     * @param appInfo  应用信息。
     */
    private void handleScreenOffForcePkg(String pkg, String reason, String afw,
                                          List<String> listForForceStop, List<String> listNotRestrict, Map<String, Integer> mode, ApplicationInfo appInfo) {
        // Re-checked for each package, because each kill can block 3 s in goHomeBeforeSleep and
        // the screen may turn on in the meantime. An interactive screen ends the call before
        // anything is recorded or counted.
        if (powerManager != null && powerManager.isInteractive()) {
            Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "handleScreenOffFPkg: isInteractive now");
            return;
        }

        if (appInfo == null) {
            Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                    "handleScreenOffFPkg: appInfo is null. pkg=" + pkg);
            return;
        }

        // Vendor packages count as system apps here too.
        boolean isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                || CommonUtil.isVendorPackage(pkg);
        boolean isDefaultInputMethod = pkg.equals(CommonUtil.getDefaultInputMethod(context));
        List<String> recentLockedList = CommonUtil.getCachedPackages();
        // The match uses the user ID derived from the app's UID, so only a recent-lock entry for
        // that same user counts.
        boolean isCleanHistory = hasMatchingEntry(
                CommonFilterList.getRecentLockListAllUsers(),
                pkg, NativeMethodWrapper.getUserId(appInfo.uid));
        // Mode 0 means force-stop only. Any other value sets needKill, including 2, which
        // getOptimizationMode returns for an unmapped package under strong policy.
        boolean needKill = getOptimizationMode(mode, pkg) != 0;

        // 将非系统应用存储到 listForForceStop 中
        if (isSystemApp) {
            // System apps are only noted in the system-app monitor file; this method never adds
            // them to listForForceStop.
            xmlStore.addPackage(pkg,
                    "screenoff_monitor_system_app.xml");
        } else if (!isDefaultInputMethod && !shouldSkipKill(reason, pkg, needKill)) {
            // A third-party app enters the persisted force-stop list once, unless it is the
            // default input method or shouldSkipKill holds. The caller's list object is mutated,
            // so later packages in the same batch see the addition.
            if (!listForForceStop.contains(pkg)) {
                listForForceStop.add(pkg);
                xmlStore.saveList(listForForceStop,
                        "screenoff_monitor_third_app.xml");
                xmlStore.syncLists(listForForceStop,
                        listNotRestrict, null);
            }
        }

        // 不受限制、已锁定或清理历史中的应用不强制停止
        if (listNotRestrict.contains(pkg) || isCleanHistory
                || recentLockedList.contains(pkg)) {
            // Protected branch; nothing is killed here. A wakelock event for a package kept by the
            // not-restrict list or clean history (not the cached recent-lock list) gets one
            // whitelist release, unless it is wake-lock whitelisted or already released. Every
            // other case is reported as notRestrict.
            if ("wakelock".equals(reason)
                    && !recentLockedList.contains(pkg)
                    && !ClearConfig.getInstance(context).isWakeLockWhitelisted(pkg)
                    && !isReleased(pkg)) {
                addWhitelistReleased(pkg);
                sendWhitelistWakeLockRelease(pkg);
                // The second argument is the result label and the third the event type.
                // sendFeedbackNotRestrict returns early unless the type is alarm or wakelock.
                sendFeedbackNotRestrict(pkg, "releaseWhitelistWakeLock", reason);
                eventRecorder.recordResult(pkg, reason,
                        "releaseWakeLock", afw, appInfo);
            } else {
                sendFeedbackNotRestrict(pkg, "notRestrict", reason);
                eventRecorder.recordResult(pkg, reason,
                        "notRestrict", afw, appInfo);
            }

            // Clean-history packages are also logged as locked waste for this session.
            if (isCleanHistory) {
                xmlStore.addPackage(pkg, "waste_locked_app_thistime.xml");
                eventRecorder.recordLockedWaste(pkg, reason, afw);
            }

            // A third-party package absent from notify_whitelist.xml but on the not-restrict list
            // is logged to the this-time file, which clearThisTimeLists empties.
            if (!isSystemApp) {
                if (!xmlStore.getList("notify_whitelist.xml").contains(pkg)) {
                    if (listNotRestrict.contains(pkg)) {
                        xmlStore.addPackage(pkg, "screenoff_user_not_restrict_third_app_thistime.xml");
                    }
                }
            }

            return;
        }

        // 处理屏幕关闭时的应用
        if (reason.equals("wakelock")) {
            // For wakelock events the release request goes out before the kill.
            sendWakeLockReleaseBroadcast(pkg);
        }
        // The count is raised before the kill. The forcestop result is recorded only on the first
        // kill of this (package, type) pair; later kills are counted but not recorded.
        int forceStopCount = incrementForceStopCount(pkg, reason);
        if (1 == forceStopCount) {
            eventRecorder.recordResult(pkg, reason, "forcestop", afw, appInfo);
        }
        // Persistent apps, the default input method, and cases where shouldSkipKill holds take the
        // single-process kill path instead of killPackageProcesses. shouldSkipKill holds when
        // needKill is set, or for a sensor event with the switch on and the package not
        // blacklisted.
        if ((appInfo.flags & ApplicationInfo.FLAG_PERSISTENT) != 0
                || isDefaultInputMethod || shouldSkipKill(reason, pkg, needKill)) {
            goHomeBeforeSleep(pkg);
            killPersistentApp(pkg, mapTypeToCode(reason));
            // The app ID drops the user part of the UID. Example: UID 1010123 belongs to user 10
            // with app ID 10123, which is at least 10000 and qualifies.
            if (needKill && UserHandle.getAppId(appInfo.uid) >= Process.FIRST_APPLICATION_UID) {
                setRareStandbyBucket(pkg);
            }

            Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "K " + pkg + ", type: " + reason);
        }  else {
            goHomeBeforeSleep(pkg);
            // Stops the package for the user derived from its UID, passing needKill and the
            // behavior code from mapTypeToCode.
            ClearUtils.killPackageProcesses(context, appInfo.uid,
                    NativeMethodWrapper.getUserId(appInfo.uid),
                    pkg, mapTypeToCode(reason), needKill);

            Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "F " + pkg + ", type: " + reason);
        }
    }

    /**
     * 发送不受限制的反馈.
     *
     * @param pkg    包名。
     * @param reason 原因。
     * @param type   类型。
     */
    private void sendFeedbackNotRestrict(String pkg, String reason, String type) {
        // Any type other than alarm or wakelock returns here with no broadcast. For those two, the
        // package joins the matching this-time list. ignoreScreenOffForcePkg then skips further
        // events of that type for the package until resetState.
        if (!"wakelock".equals(type) && !"alarm".equals(type)) {
            return;
        }

        if ("alarm".equals(type)) {
            synchronized (notRestrictAlarmPkgs) {
                if (!notRestrictAlarmPkgs.contains(pkg)) {
                    notRestrictAlarmPkgs.add(pkg);
                    Logger.debugAssert(
                            OKILLER_POLICY_MGR_TAG, "feedbackNotRestrictPkg: " +
                                    "mListNotRestrictThisTimeAlarm.add " + pkg);
                }
            }
        } else if ("wakelock".equals(type)) {
            synchronized (notRestrictWakeLockPkgs) {
                if (!notRestrictWakeLockPkgs.contains(pkg)) {
                    notRestrictWakeLockPkgs.add(pkg);
                    Logger.debugAssert(
                            OKILLER_POLICY_MGR_TAG, "feedbackNotRestrictPkg: " +
                            "mListNotRestrictThisTimeWakeLock.add " + pkg);
                }
            }
        }

        Intent intent = new Intent("android.intent.action.OPLUS_GUARDELF_FEEDBACK_NOT_RESTRICT_PKG");
        intent.putExtra("PkgName", pkg);
        intent.putExtra("reason", reason);
        intent.putExtra("type", type);
        intent.addFlags(IntentFlags.RECEIVER_FLAGS);
        UserHandle ownerUser = NativeMethodWrapper.createUserHandle(ApiCodes.MAPI_SYS_BROADCAST_TO_OWNER);
        if (ownerUser != null) {
            context.sendBroadcastAsUser(intent, ownerUser, "oplus.permission.OPLUS_COMPONENT_SAFE");
        } else {
            context.sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
        }
    }
    /* 是否为音乐播放器.
     *
     * @param pkg 包名。
     * @param afw 来源。
     * @param reason 原因。
     * @param listAudioBuiltIn 音乐播放器列表。
     * @param haveAudioBuiltInList 是否有可能的音乐播放器列表。
     * @param listMusicPlayer 可能的音乐播放器列表。
     * @param listAudioRecord 正在播放的音乐播放器列表。
     * @param appInfo 应用信息。
     * @return 如果是音乐播放器返回 true，否则返回 false。
     */
    private boolean filterMusicPlayer(String pkg, String afw, String reason, ArrayList<String> listAudioBuiltIn,
                                       boolean haveAudioBuiltInList, ArrayList<String> listMusicPlayer,
                                       ArrayList<String> listAudioRecord, ApplicationInfo appInfo) {
        // How callers map the arguments: listAudioBuiltIn gets the playback packages and
        // haveAudioBuiltInList the dump header flag. listMusicPlayer gets the possible players,
        // and listAudioRecord the dump's MusicPlayer entries. In Playback state only the first or
        // last of these lists counts, and a match is recorded and reported as playback.
        if (this.audioState == 2) {
            if (listAudioBuiltIn.contains(pkg) || listAudioRecord.contains(pkg)) {
                eventRecorder.recordResult(pkg, reason, "playback", afw, appInfo);
                eventRecorder.recordPlayerCheck(pkg, reason,
                        afw, true);
                sendFeedbackNotRestrict(pkg, "playback", reason);
                return true;
            }
            return false;
        } else {
            if (this.audioState != 1) {
                // Unknown state: a package on the playback or possible-player list is parked in
                // waitingAudioPlayers and treated as a player for now, so checkWaitingAudioPlayers
                // decides it later.
                if (this.audioState == 0) {
                    boolean isPlayer = true;
                    if (!listAudioBuiltIn.contains(pkg) && !listMusicPlayer.contains(pkg)) {
                        isPlayer = false;
                    } else {
                        synchronized (waitingAudioPlayers) {
                            if (!waitingAudioPlayers.containsKey(pkg)) {
                                DetectedAudio detectedAudio = new DetectedAudio(afw, reason);
                                waitingAudioPlayers.put(pkg, detectedAudio);
                            }
                        }
                    }
                    // Not on either list: active media sessions decide. The first session owned by
                    // the package returns whether its playback state is active, or false if it has
                    // no state. With no session for the package, the result is false.
                    if (!isPlayer) {
                        Logger.error(OKILLER_POLICY_MGR_TAG, "need check media session");
                        // With a null component, getActiveSessions works only for callers holding
                        // MEDIA_CONTENT_CONTROL and otherwise throws SecurityException.
                        for (MediaController controller : mediaSessionManager.getActiveSessions(null)) {
                            Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                                    "media pkg = " + controller.getPackageName());
                            if (pkg.equals(controller.getPackageName())) {
                                PlaybackState playbackState = controller.getPlaybackState();
                                if (playbackState != null) {
                                    return playbackState.isActive();
                                }
                                return false;
                            }
                        }
                    }
                    return isPlayer;
                } else {
                    // Any state other than 0, 1 or 2 (normally -1) is handed to
                    // checkAudioPlaybackCandidate, which may defer the package through
                    // scheduleReconfirm.
                    return checkAudioPlaybackCandidate(pkg, afw, reason, listAudioBuiltIn, haveAudioBuiltInList, listMusicPlayer, appInfo);
                }
            }
            // Silence state: a listed package counts as a player only while CommonUtil reports
            // player mode.
            boolean isPlayerMode = CommonUtil.isPlayerMode();
            boolean isMusicPlayer = false;
            if (isPlayerMode && (listAudioBuiltIn.contains(pkg) || listAudioRecord.contains(pkg))) {
                eventRecorder.recordResult(pkg, reason,
                        "playback", afw, appInfo);
                eventRecorder.recordPlayerCheck(pkg, reason,
                        afw, true);
                sendFeedbackNotRestrict(pkg, "playback", reason);
                isMusicPlayer = true;
            }
            // Still in Silence: a package whose name contains .focusmode is kept if any
            // possible-player entry contains .focusmode, even when that entry names another
            // package.
            if (pkg != null && pkg.contains(".focusmode")) {
                if (!listMusicPlayer.isEmpty()) {
                    for (String player : listMusicPlayer) {
                        if (player.contains(".focusmode")) {
                            eventRecorder.recordResult(pkg, reason,
                                    "playback", afw, appInfo);
                            eventRecorder.recordPlayerCheck(pkg, reason,
                                    afw, true);
                            sendFeedbackNotRestrict(pkg, "playback", reason);
                            Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "filterMusicPlayer: is player while silence");
                            return true;
                        }
                    }
                }
            }
            return isMusicPlayer;
        }
    }

    /**
     * 判断音频播放是否满足候选条件.
     *
     * @param pkg    包名。
     * @param afw    来源。
     * @param reason 原因。
     * @param listAudioBuiltIn 音乐播放器列表。
     * @param hasAudioBuiltInList 是否有可能的音乐播放器列表。
     * @param listMusicPlayer 可能的音乐播放器列表。
     * @param appInfo 应用信息。
     * @return 如果满足候选条件返回 true，否则返回 false。
     */
    private boolean checkAudioPlaybackCandidate(String pkg, String afw, String reason, ArrayList<String> listAudioBuiltIn, boolean hasAudioBuiltInList, ArrayList<String> listMusicPlayer, ApplicationInfo appInfo) {
        // collectAudioDecodePkgs fills listAudioDecode and returns a flag. When the flag is true,
        // a package that is neither decoding nor in the associated list is rejected at once.
        ArrayList<String> listAudioDecode = new ArrayList<String>();
        boolean isInCall = CommonUtil.collectAudioDecodePkgs(context, listAudioDecode);
        ArrayList<String> listAssociatedApps = new ArrayList<>();
        addAssociatedApps(listAssociatedApps);
        if (!listAssociatedApps.contains(pkg) && isInCall && !listAudioDecode.contains(pkg)) {
            return false;
        }
        // A package seen playing is accepted and reported as playback.
        if (listAudioBuiltIn.contains(pkg)) {
            eventRecorder.recordResult(pkg,
                    reason, "playback", afw, appInfo);
            eventRecorder.recordPlayerCheck(pkg, reason, afw,
                    true);
            sendFeedbackNotRestrict(pkg, "playback", reason);
            return true;
        } else if (hasAudioBuiltInList && !listMusicPlayer.contains(pkg)) {
            return false;
        } else {
            scheduleReconfirm(pkg, afw, reason);
            return true;
        }
    }

    /**
     * 添加关联的 app.
     * @param listAssociatedApps 要添加关联的 app 的列表。
     */
    private void addAssociatedApps(ArrayList<String> listAssociatedApps) {
        // Extends the list in place by one level of dependencies, looked up for the current user.
        // Lookup failures are logged and skipped, system is dropped, and duplicates are removed.
        // Example: [A], where A depends on [B, system, A], becomes [A, B]. B's own dependencies
        // are not looked up, because nothing is appended until the lookup loop ends.
        if (listAssociatedApps == null) {
            return;
        }
        ArrayList<String> associatedPkgNames = new ArrayList<>();
        for (int i = 0; i < listAssociatedApps.size(); i++) {
            String pkgName = listAssociatedApps.get(i);
            List<String> associatedApps = null;
            try {
                associatedApps = CommonUtil.getDependentPackages(pkgName,
                        NativeMethodWrapper.getCurrentUser());
            } catch (Exception e) {
                Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "getAssociatedAppForPkgName Exception");
            }
            if (associatedApps != null) {
                for (int j = 0; j < associatedApps.size(); j++) {
                    String associatedPkg = associatedApps.get(j);
                    if (associatedPkgNames.contains(associatedPkg)) {
                        continue;
                    }
                    if ("system".equals(associatedPkg)) {
                        continue;
                    }
                    associatedPkgNames.add(associatedPkg);
                    Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                            "getAssociatedAppForPkgName pkgName=" + pkgName
                            + ", associated pkg(" + associatedPkg + ")");
                }
            }
        }

        for (int i = 0; i < associatedPkgNames.size(); i++) {
            if (listAssociatedApps.contains(associatedPkgNames.get(i))) {
                continue;
            }
            listAssociatedApps.add(associatedPkgNames.get(i));
        }
    }

    /**
     * Both properties are read on every call; for example, 1002:10123 yields [1002, 10123]. A
     * non-numeric entry throws NumberFormatException, which stops parsing and keeps only the UIDs
     * read before it. An unset property adds nothing.
     */
    private ArrayList<Integer> getBluetoothUids() {
        ArrayList<Integer> bluetoothUids = new ArrayList<>();
        try {
            for (String prop : bluetoothUidProps) {
                final String uidsStr = SystemProperties.get(prop, "");
                if (!TextUtils.isEmpty(uidsStr)) {
                    String[] uids = uidsStr.split(":");
                    for (String uid : uids) {
                        bluetoothUids.add(Integer.parseInt(uid));
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(OKILLER_POLICY_MGR_TAG, "Failed to getBluetoothList: " + e);
        }
        return bluetoothUids;
    }

    /**
     * 将类型映射为状态码。
     * @param type 类型字符串。
     * @return 状态码。
     */
    private int mapTypeToCode(String type) {
        // Behavior codes used by the kill calls: alarm 5, wakelock 6, sensor 7, both netwake kinds
        // 8, wifiscan 9, camera 10. Any other type, including null, gets 25.
        int behavior = 25;
        if ("alarm".equals(type)) {
            behavior = 5;
        } else if ("wakelock".equals(type)) {
            behavior = 6;
        } else if ("sensor".equals(type)) {
            behavior = 7;
        } else if ("netwake_wifi".equals(type) || "netwake_mobile".equals(type)) {
            behavior = 8;
        } else if ("wifiscan".equals(type)) {
            behavior = 9;
        } else if ("camera".equals(type)) {
            behavior = 10;
        }
        return behavior;
    }

    /**
     * 获取不受限制的列表。
     *
     * @return 不受限制的列表。
     */
    private List<String> getNotRestrictList() {
        // Every return contains com.android.bluetooth. If not_restrict.xml already has it, that
        // list is returned unchanged. Otherwise a fallback fills in, and each fallback records its
        // own missing-entry label.
        List<String> listNotRestrict = xmlStore.getList("not_restrict.xml");
        if (listNotRestrict.contains("com.android.bluetooth")) {
            return listNotRestrict;
        }

        // An empty not_restrict list falls back to notify_whitelist.xml. If that is empty too, a
        // new copy of DefaultPkgLists.NOT_COVER is used, with the Bluetooth package appended if
        // absent.
        if (listNotRestrict.isEmpty()) {
            listNotRestrict = xmlStore.getList("notify_whitelist.xml");
            if (listNotRestrict.isEmpty()) {
                listNotRestrict = new ArrayList<>(DefaultPkgLists.NOT_COVER);
                if (!listNotRestrict.contains("com.android.bluetooth")) {
                    listNotRestrict.add("com.android.bluetooth");
                }
                eventRecorder.recordNotRestrictMissing("notRestrictEmptyOriginalWLEmpty");
                Logger.info(OKILLER_POLICY_MGR_TAG,
                        "getListNotRestrict: BT missing. notRestrict and originalWL is empty. use notcover.");
            } else if (!listNotRestrict.contains("com.android.bluetooth")) {
                listNotRestrict.add("com.android.bluetooth");
                eventRecorder.recordNotRestrictMissing("notRestrictEmptyOriginalWLNoBT");
                Logger.info(OKILLER_POLICY_MGR_TAG,
                        "getListNotRestrict: BT missing. notRestrict is empty, originalWL missing.");
            } else {
                eventRecorder.recordNotRestrictMissing("notRestrictEmptyOriginalWLhasBT");
                Logger.info(OKILLER_POLICY_MGR_TAG,
                        "getListNotRestrict: BT missing. notRestrict is empty. originalWL has.");
            }
        } else {
            // A non-empty list that lacks the Bluetooth package only gets it appended.
            listNotRestrict.add("com.android.bluetooth");
            Logger.info(OKILLER_POLICY_MGR_TAG,
                    "getListNotRestrict: BT missing. listNotRestrict size=" + listNotRestrict.size());
            eventRecorder.recordNotRestrictMissing("notRestrictNoBT");
        }

        // Closing guard, so the Bluetooth package is present whichever branch ran.
        if (!listNotRestrict.contains("com.android.bluetooth")) {
            listNotRestrict.add("com.android.bluetooth");
        }
        return listNotRestrict;
    }

    /**
     * 获取优化模式.
     *
     * @param modeMap 模式映射。
     * @param pkg     包名。
     * @return 优化模式。
     */
    private int getOptimizationMode(Map<String, Integer> modeMap, String pkg) {
        // An unmapped package gets 2 under strong policy and 0 otherwise. Callers treat non-zero
        // as kill and exactly 2 as notify.
        Integer mode = modeMap.get(pkg);
        Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "getOptimizationMode for " + pkg + " mode = "
                + mode + ", policy = " + ClearConfig.getInstance(context).isStrongPolicy());
        if (mode == null) {
            return ClearConfig.getInstance(context)
                    .isStrongPolicy() ? 2 : 0;
        }
        return mode;
    }
    /**
     * 获取优化模式映射.
     * @return 模式映射。
     */
    private Map<String, Integer> getModeMap() {
        return xmlStore.getModeMap();
    }

    /**
     * 解析可能的音乐播放器.
     *
     * @param possibleMusicPlayerList  可能的音乐播放器列表。
     * @param listMusicPlayer          音乐播放器列表。
     * @param listAudioInPlayer        音频录制列表。
     * @return 可能的音乐播放器列表是否存在。
     */
    private boolean parsePossibleMusicPlayers(ArrayList<String> possibleMusicPlayerList,
                                               ArrayList<String> listMusicPlayer,
                                              ArrayList<String> listAudioInPlayer) {
        boolean hasPossibleMusicPlayerList = false;
        // Dumps the power service with the possibleMusicPlayer argument to a file and scans it
        // line by line into the three caller lists and audioState. The return value says whether a
        // mPossibleMusicPlayerList: header appeared. The file is deleted in finally, even when
        // reading fails.
        File possibleMusicFile = DumpUtils.dumpServiceToFileWithArg(context, "power",
                "possibleMusicPlayer");
        if (possibleMusicFile != null && possibleMusicFile.exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader(possibleMusicFile))) {
                String content;
                while ((content = br.readLine()) != null) {
                    // The order of the tests matters: a PossibleMusicPlayer: line also contains
                    // MusicPlayer:, so it is tested first. The header line
                    // mPossibleMusicPlayerList: contains neither tag and reaches its own branch.
                    if (content.contains("PossibleMusicPlayer:")) {
                        int index = content.indexOf("PossibleMusicPlayer:");
                        // 20 is the tag's length, so the rest of the line after the tag is kept;
                        // for example, "  PossibleMusicPlayer:a.b" gives a.b. Empty remainders are
                        // dropped.
                        content = content.substring(index + 20);
                        if (content != null && !"".equals(content)) {
                            possibleMusicPlayerList.add(content);
                            Logger.debugAssert(OKILLER_POLICY_MGR_TAG, " PossibleMusicPlayer pkg: " + content);
                        }
                    } else if (content.contains("MusicPlayer:")) {
                        int index = content.indexOf("MusicPlayer:");
                        // 12 is the length of MusicPlayer:, so "MusicPlayer:a.b" gives a.b.
                        content = content.substring(index + 12);
                        if (content != null && !"".equals(content)) {
                            listMusicPlayer.add(content);
                            Logger.debugAssert(OKILLER_POLICY_MGR_TAG, " MusicPlayer pkg: " + content);
                        }
                    } else if (content.contains("AudioState:")) {
                        int index = content.indexOf("AudioState:");
                        // 11 is the length of AudioState:. The remainder must match a state name
                        // exactly, so extra spaces or any other text give -1.
                        content = content.substring(index + 11);
                        if (content != null) {
                            if ("Playback".equals(content)) {
                                this.audioState = 2;
                            } else if ("Silence".equals(content)) {
                                this.audioState = 1;
                            } else if ("Unknown".equals(content)) {
                                this.audioState = 0;
                            } else {
                                this.audioState = -1;
                            }
                        }
                        Logger.debugAssert(OKILLER_POLICY_MGR_TAG, " mAudioState=" + this.audioState);
                    } else if (content.contains("mPossibleMusicPlayerList:")) {
                        hasPossibleMusicPlayerList = true;
                    } else if (content.contains("AudioInRecorder:")) {
                        // Skipped when the caller passes null, as checkWaitingAudioPlayers does.
                        if (listAudioInPlayer != null) {
                            int index = content.indexOf("AudioInRecorder:");
                            content = content.substring(index + "AudioInRecorder:".length());
                            if (content != null && !"".equals(content)) {
                                listAudioInPlayer.add(content);
                                Logger.debugAssert(OKILLER_POLICY_MGR_TAG, " Audio In pkg: " + content);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                Logger.infoAssert(OKILLER_POLICY_MGR_TAG,
                        "getPossibleMusicPlayerList: failed parsing dumpsys power possibleMusicPlayer.  " + e);
            } finally {
                if (possibleMusicFile.exists()) {
                    possibleMusicFile.delete();
                }
            }
        }

        return hasPossibleMusicPlayerList;
    }

    /**
     * 获取 EventMonitor 的单例实例.
     *
     * @param context 上下文。
     * @return EventMonitor 的单例实例。
     */
    public static EventMonitor getInstance(Context context) {
        // Created on the first call with that call's context; later calls return the same object
        // whatever context they pass.
        if (instance == null) {
            instance = new EventMonitor(context);
        }
        return instance;
    }

    /**
     * Returns true when this event must not lead to a kill, and the first matching rule decides.
     * The music-player check comes last because it can park a package in waitingAudioPlayers or
     * schedule a reconfirmation, and that should only happen to packages no earlier rule returned
     * for.
     */
    private boolean ignoreScreenOffForcePkg(String pkg, String afw, String reason,
                                             ArrayList<String> listKilledDownload, ArrayList<String> listKilledMusicPlayer,
                                             ApplicationInfo appInfo, boolean hasPossibleMusicPlayerList,
                                             ArrayList<String> possibleMusicPlayerList, ArrayList<String> listMusicPlayer,
                                             ArrayList<String> listAudioInPlayer, Map<String, Integer> modeMap) {

        // A package already reported not-restricted for this event type this session is skipped
        // silently, with no further feedback.
        if ("alarm".equals(reason)) {
            synchronized (notRestrictAlarmPkgs) {
                if (notRestrictAlarmPkgs.contains(pkg)) {
                    Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                            "ignoreScreenOffFPkg: in mListNotRestrictThisTimeAlarm. pkg=" + pkg);
                    return true;
                }
            }
        }

        if ("wakelock".equals(reason)) {
            synchronized (notRestrictWakeLockPkgs) {
                if (notRestrictWakeLockPkgs.contains(pkg)) {
                    Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                            "ignoreScreenOffFPkg: in mListNotRestrictThisTimeWakeLock. pkg=" + pkg);
                    return true;
                }
            }
        }

        // UID 1000 is the Android system UID; this package is exempt only while running under it.
        if ("com.oppo.daydreamvideo".equals(pkg) && appInfo.uid == 1000) {
            Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "ignoreScreenOffFPkg: daydreamvideo");
            return true;
        }

        // Packages whose UID appears in either Bluetooth property are exempt.
        if (getBluetoothUids().size() > 0 && getBluetoothUids().contains(appInfo.uid)) {
            Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                    "ignoreScreenOffFPkg: " + pkg + " uid " + appInfo.uid + " in bluetooth list");
            return true;
        }

        // Limits force-stops per (package, type). With getForbiddenTimes() = 3, counts 0, 1 and 2
        // pass and handleScreenOffForcePkg raises them to 1, 2 and 3. The next event sees 3 and
        // takes the equal branch. Only kills made through checkWaitingAudioPlayers or
        // handleReconfirmPlayer, which bypass this method, can push the count past the limit.
        int count = getForceStopCount(pkg, reason);
        int forbiddenTimes = ClearConfig.getInstance(context).getForbiddenTimes();
        if (count > forbiddenTimes) {
            sendFeedbackNotRestrict(pkg, "inValidForceStop", reason);
            eventRecorder.recordInvalidForceStop(pkg, reason, afw);
            Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                    "ignoreScreenOffFPkg: is F no use. pkg=" + pkg);

            boolean isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || CommonUtil.isVendorPackage(pkg);
            if (!isSystemApp) {
                // Only third-party apps in mode 2, explicit or the strong-policy default, are
                // written to kill_frequent_third_app.xml.
                boolean notify = 2 == getOptimizationMode(modeMap, pkg);
                Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                        "ignoreScreenOffFPkg: is not system app. pkg=" + pkg + ", notify=" + notify);
                if (notify) {
                    addKillFrequentApp(pkg);
                }
            }
            return true;
        } else if (count == forbiddenTimes) {
            if ("wakelock".equals(reason)) {
                sendWakeLockReleaseBroadcast(pkg);
                Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "F no use. R wl. pkg=" + pkg);
            } else {
                sendFeedbackNotRestrict(pkg, "inValidForceStop", reason);
                eventRecorder.recordInvalidForceStop(pkg, reason, afw);
                Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                        "ignoreScreenOffFPkg: is F no use. pkg=" + pkg);
            }

            boolean isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || CommonUtil.isVendorPackage(pkg);
            if (!isSystemApp) {
                boolean notify = 2 == getOptimizationMode(modeMap, pkg);
                Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                        "ignoreScreenOffFPkg: is not system app. pkg=" + pkg + ", notify=" + notify);
                if (notify) {
                    addKillFrequentApp(pkg);
                }
            }
            return true;
        }
        // Packages with a pending decision are left for handleReconfirmPlayer or
        // checkWaitingAudioPlayers to settle.
        synchronized (reconfirmPlayers) {
            if (reconfirmPlayers.containsKey(pkg)) {
                Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                        "ignoreScreenOffFPkg: is reconfirming music player. pkg=" + pkg);
                return true;
            }
        }

        synchronized (waitingAudioPlayers) {
            if (waitingAudioPlayers.containsKey(pkg)) {
                Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                        "ignoreScreenOffFPkg: is waiting for audio stable detected. pkg=" + pkg);
                return true;
            }
        }

        // The default SMS, call, dialer and input method apps are exempt and reported as
        // importantDefault.
        if (isImportantDefaultApp(pkg)) {
            sendFeedbackNotRestrict(pkg, "importantDefault", reason);
            eventRecorder.recordResult(pkg, reason,
                    "importantDefault", afw, appInfo);
            Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                    "ignoreScreenOffFPkg: is important default app. pkg=" + pkg);
            return true;
        }

        // Packages named by AudioInRecorder lines in the dump count as playback. A null list would
        // throw here; handleForceStopAction always passes a list.
        if (listAudioInPlayer.contains(pkg)) {
            sendFeedbackNotRestrict(pkg, "playback", reason);
            eventRecorder.recordResult(pkg, reason,
                    "playback", afw, appInfo);
            Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                    "ignoreScreenOffFPkg: is Audio In . pkg=" + pkg);
            return true;
        }

        // 跳过 cts、android 与 system 包
        if (pkg.contains("com.android.cts") ||
                pkg.equals("android") ||
                pkg.equals("system")) {
            Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                    "ignoreScreenOffFPkg: skip pkg: " + pkg);
            sendFeedbackNotRestrict(pkg, "notRestrict", reason);
            eventRecorder.recordResult(pkg, reason,
                    "notRestrict", afw, appInfo);
            return true;
        }

        // listKilledDownload is AppCache's traffic list. Its packages are recorded as download and
        // skipped without feedback.
        if (listKilledDownload != null && listKilledDownload.contains(pkg)) {
            Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                    "ignoreScreenOffFPkg: skip pkg in traffic list: " + pkg);
            eventRecorder.recordResult(pkg, reason, "download", afw, appInfo);
            return true;
        }

        // Navigation is checked in two ways, and only the DependUtils in-use list below also sends
        // feedback.
        if (CommonUtil.isPkgNavigating(pkg)) {
            Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                    "ignoreScreenOffFPkg: pkg(" + pkg + ") is navigating.");
            return true;
        }

        // A NoSuchMethodError from getInUsePackages is caught, so only this check is skipped and
        // the remaining rules still run.
        try {
            List<String> inUsePackagesList = DependUtils.getInUsePackages();
            if (inUsePackagesList != null && inUsePackagesList.contains(pkg)) {
                Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                        "ignoreScreenOffFPkg: navigation pkg: " + pkg);
                sendFeedbackNotRestrict(pkg, "navigation", reason);
                eventRecorder.recordResult(pkg, reason,
                        "navigation", afw, appInfo);
                return true;
            }
        } catch (NoSuchMethodError e) {
            Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                    "getInUsePackagesList error " + e);
        }

        // Packages on the display-migration list are reported as migrateDisplay and kept.
        List<String> listMigrateDisplay = DisplayMigrationHelper.getMigrateDisplayList(context);
        Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                "listMigrateDisplay = " + listMigrateDisplay);
        if (listMigrateDisplay != null && listMigrateDisplay.contains(pkg)) {
            sendFeedbackNotRestrict(pkg, "migrateDisplay", reason);
            eventRecorder.recordResult(pkg, reason,
                    "migrateDisplay", afw, appInfo);
            return true;
        }

        // Arguments in order: playback packages, header flag, possible players, then the dump's
        // MusicPlayer entries.
        if (filterMusicPlayer(pkg, afw, reason,
                listKilledMusicPlayer, hasPossibleMusicPlayerList,
                possibleMusicPlayerList, listMusicPlayer, appInfo)) {
            Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                    "ignoreScreenOffFPkg: is music player or need re-confirm.");
            return true;
        }
        return false;
    }

    /**
     * Looks up the package in the ex_global_black_list string list of the common config bundle. A
     * missing bundle, a missing list or any Throwable from the lookup gives false.
     */
    private boolean isGlobalBlacklisted(String pkg) {
        try {
            Bundle data = OplusCommonConfig.getInstance()
                    .getConfigInfo("ex_global_black_list", 1);
            if (data == null) {
                Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "isBlacklist: data is null");
            } else {
                ArrayList<String> list = data.getStringArrayList("ex_global_black_list");
                if (list == null) {
                    Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "isBlacklist: blackllist is null");
                } else if (list.contains(pkg)) {
                    Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "isBlacklist: pkg = " + pkg);
                    return true;
                }
            }
        } catch (Throwable t) {
            Logger.errorThrowable(OKILLER_POLICY_MGR_TAG, "getConfigInfo exception", t);
        }
        return false;
    }

    /**
     * wakelockType receives the event type. True when forceStrong (the caller's needKill) is set,
     * or when the guardelf_kill_sensor switch is on, the type is sensor and the package is not
     * globally blacklisted. A true result keeps the package off the persisted force-stop list and
     * sends it down the single-process kill path.
     */
    private boolean shouldSkipKill(String wakelockType, String pkg, boolean forceStrong) {
        if (forceStrong) {
            return true;
        }

        return AthenaUris.isEnabled(AthenaContext.peekInstance().getContext(),
                "guardelf_kill_sensor") && "sensor".equals(wakelockType)
                && !isGlobalBlacklisted(pkg);
    }

    /**
     * Re-evaluates every parked package against a fresh dump while holding the waitingAudioPlayers
     * lock for the whole pass. filterMusicPlayer locks the same map again, which works because
     * Java monitors are re-entrant. Entries are not removed here, so a package stays parked, and
     * ignored by ignoreScreenOffForcePkg, until resetState.
     */
    public void checkWaitingAudioPlayers() {
        synchronized (waitingAudioPlayers) {
            if (waitingAudioPlayers.isEmpty()) {
                return;
            }

            ArrayList<String> listKilledMusicPlayer = CommonUtil.getPlaybackPackages(context);
            ArrayList<String> possibleMusicPlayerList = new ArrayList<>();
            ArrayList<String> listMusicPlayer = new ArrayList<>();
            // Passing null skips AudioInRecorder lines, so recorders play no part in this pass.
            boolean existPossibleMusicPlayerList = parsePossibleMusicPlayers(
                    possibleMusicPlayerList, listMusicPlayer, null);
            addAssociatedApps(possibleMusicPlayerList);
            addAssociatedApps(listMusicPlayer);
            Map<String, Integer> modeMap = getModeMap();

            // A package not kept as a player goes straight to handleScreenOffForcePkg, bypassing
            // ignoreScreenOffForcePkg. If audioState is still 0, a listed package is only
            // re-confirmed as waiting.
            for (int i = 0; i < waitingAudioPlayers.size(); i++) {
                DetectedAudio audio = waitingAudioPlayers.valueAt(i);
                String reason = audio.type;
                String afw = audio.source;
                String pkg = waitingAudioPlayers.keyAt(i);
                ApplicationInfo appInfo = CommonUtil.getApplicationInfo(context, pkg);
                if (filterMusicPlayer(pkg, afw, reason,
                        listKilledMusicPlayer, existPossibleMusicPlayerList,
                        possibleMusicPlayerList, listMusicPlayer, appInfo)) {
                    Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                            "onAudioStateDetected: Music or possibleMusic. pkg=" + pkg);
                } else {
                    handleScreenOffForcePkg(pkg, reason,
                            afw, xmlStore.getList("screenoff_monitor_third_app.xml"),
                            getNotRestrictList(), modeMap, appInfo);
                    eventRecorder.recordPlayerCheck(pkg, reason,
                            audio.source, false);
                    Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                            "onAudioStateDetected: is not Music Player. pkg=" + pkg);
                }
            }
        }
    }

    /**
     * 重置当前状态。
     */
    public void resetState() {
        // Each collection is cleared under its own lock, one at a time, so no two of these locks
        // are held together. syncRecentTasks then refreshes recent_lock.xml.
        synchronized (waitingAudioPlayers) {
            waitingAudioPlayers.clear();
        }

        synchronized (reconfirmPlayers) {
            reconfirmPlayers.clear();
        }

        synchronized (notRestrictAlarmPkgs) {
            notRestrictAlarmPkgs.clear();
        }

        synchronized (notRestrictWakeLockPkgs) {
            notRestrictWakeLockPkgs.clear();
        }

        synchronized (forceStopRecords) {
            forceStopRecords.clear();
        }

        synchronized (whitelistReleasedPkgs) {
            whitelistReleasedPkgs.clear();
        }

        syncRecentTasks();
        audioState = -1;
    }

    /**
     * 记录强制停止应用的次数.
     *
     * @param pkg  包名。
     * @param type 类型。
     * @return 强制停止的次数。
     */
    public int incrementForceStopCount(String pkg, String type) {
        // Counts are kept per (package, type), so a wakelock stop and an alarm stop of the same
        // package are separate. The first call creates the record and returns 1.
        synchronized (forceStopRecords) {
            ForceStopRecord record = null;
            for (int i = 0; i < forceStopRecords.size(); i++) {
                if (forceStopRecords.get(i).matches(pkg, type)) {
                    record = forceStopRecords.get(i);
                    break;
                }
            }

            if (record == null) {
                record = new ForceStopRecord(pkg, type);
                forceStopRecords.add(record);
            }

            return ++record.count;
        }
    }

    /**
     * 清理监视列表。
     */
    public void cleanupMonitorList() {
        // Drops the current default SMS, call and dialer packages from the persisted force-stop
        // list. The |= collects whether any remove succeeded, and the file is rewritten only in
        // that case.
        String defaultSms = ClearUtils.getDefaultSmsPkg(context);
        String defaultCall = ClearUtils.getDefaultCallPkg(context);
        String defaultDialer = ClearUtils.getDefaultDialerPkg(context);
        List<String> listForceStop = xmlStore.getList("screenoff_monitor_third_app.xml");
        List<String> listNotRestrict = getNotRestrictList();
        boolean changed = false;
        if (!TextUtils.isEmpty(defaultSms)) {
            changed |= listForceStop.remove(defaultSms);
        }

        if (!TextUtils.isEmpty(defaultCall)) {
            changed |= listForceStop.remove(defaultCall);
        }

        if (!TextUtils.isEmpty(defaultDialer)) {
            changed |= listForceStop.remove(defaultDialer);
        }

        if (changed) {
            xmlStore.saveList(listForceStop,
                    "screenoff_monitor_third_app.xml");
            xmlStore.syncLists(listForceStop,
                    listNotRestrict, null);
        }
    }

    /**
     * 发送屏幕亮起唤醒锁通知.
     *
     * @param pkg 包名。
     */
    public void sendScreenOnWakeLockNotify(String pkg) {
        // handleScreenOnWakeLocks sends this in kill mode for audio, in-use and navigating
        // packages it spares.
        Intent intent = new Intent("oplus.intent.action.SCREENON_WAKELOCK_POWER_NOTIFY");
        intent.putExtra("package", pkg);
        intent.addFlags(IntentFlags.RECEIVER_FLAGS);
        UserHandle ownerUser = NativeMethodWrapper.createUserHandle(ApiCodes.MAPI_SYS_BROADCAST_TO_OWNER);
        if (ownerUser != null) {
            context.sendBroadcastAsUser(intent, ownerUser, "oplus.permission.OPLUS_COMPONENT_SAFE");
        } else {
            context.sendBroadcast(intent, "oplus.permission.OPLUS_COMPONENT_SAFE");
        }

        Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "sendBroadcastScreenOnWakelockNotify pkg=" + pkg);
    }

    /**
     * 处理屏幕状态改变事件。
     *
     * @param screenOn 是否亮屏。
     */
    public void onScreenOffChanged(boolean screenOn) {
        // With screenOn true, cleanup runs only while the cleaned-up flag is unset, and the flag
        // is then set. With screenOn false, cleanup runs every time.
        if (screenOn) {
            if (!AthenaUris.isCleanedUp(context)) {
                cleanupMonitorList();
                AthenaUris.setCleanedUp(context, true);
            }

        } else {
            cleanupMonitorList();
        }
    }

    /**
     * 清空这次的列表。
     */
    public void clearThisTimeLists() {
        // Only these two this-time files are cleared; the in-memory session lists are cleared by
        // resetState.
        xmlStore.clearList("screenoff_user_not_restrict_third_app_thistime.xml");
        xmlStore.clearList("startinfo_user_not_restrict_thistime.xml");
    }

    /**
     * 清空所有存储。
     */
    public void clearAllStores() {
        xmlStore.clearAll();
    }
    /**
     * 处理强制停止操作.
     *
     * @param targetList 目标列表。
     * @param type       类型。
     */
    public void handleForceStopAction(ArrayList<String> targetList, String type) {
        // Handles a batch of screen-off offenders of one event type; each entry is a full name
        // that getPkgName reduces to a package name. The whole batch is dropped if the type is
        // exempt, the device is charging, a call is running or the screen is interactive.
        // Otherwise the shared lists and the dump are loaded once and reused for every entry.
        Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "handleF: type: " + type);
        for (int i = 0; i < targetList.size(); i++) {
            Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                    "handleF: pkg=" + CommonUtil.getPkgName(targetList.get(i)));
        }

        if (CommonUtil.isExemptType(type)) {
            Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "handleF: type: " + type + " disable");
            return;
        }

        if (CommonUtil.isCharging(context)) {
            Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "handleF: is charging");
            return;
        }

        if (DependUtils.isTelecomRunning(context)) {
            Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "handleF: is phone in call");
            return;
        }

        if (powerManager != null && powerManager.isInteractive()) {
            Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "handleF: isInteractive");
            return;
        }

        ArrayList<String> listKilledApp = appCache.getTrafficPkgs(this.context);
        List<String> listForForceStop = xmlStore.getList("screenoff_monitor_third_app.xml");
        List<String> listNotRestrict = getNotRestrictList();
        ArrayList<String> listKilledMusicPlayer = CommonUtil.getPlaybackPackages(context);
        ArrayList<String> possibleMusicPlayerList = new ArrayList<>();
        ArrayList<String> listMusicPlayer = new ArrayList<>();
        ArrayList<String> listAudioInPlayer = new ArrayList<>();
        // Also sets audioState, which filterMusicPlayer reads for every package in this batch.
        boolean existPossibleMusicPlayerList = parsePossibleMusicPlayers(
                possibleMusicPlayerList, listMusicPlayer, listAudioInPlayer);
        addAssociatedApps(possibleMusicPlayerList);
        addAssociatedApps(listMusicPlayer);
        Map<String, Integer> modeMap = getModeMap();
        for (int i = 0; i < targetList.size(); i++) {
            String apkFullName = targetList.get(i);
            String pkg = CommonUtil.getPkgName(apkFullName);
            // Unparseable entries and the engineering-mode package are skipped without feedback.
            if (pkg == null || "".equals(pkg)) {
                Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                        "handleForceStopAction: pkg is null.");
                continue;
            }
            if ("com.oplus.engineermode".equals(pkg)) {
                Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                        "handleForceStopAction: engineermode .");
                continue;
            }
            ApplicationInfo appInfo = CommonUtil.getApplicationInfo(context, pkg);
            // A package with no ApplicationInfo is reported as notRestrict and is not killed in
            // this pass.
            if (appInfo == null) {
                Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                        "handleForceStopAction: appInfo is null");
                eventRecorder.recordResult(pkg, type,
                        "notRestrict", apkFullName, null);
                sendFeedbackNotRestrict(pkg, "notRestrict", type);
                continue;
            }
            // apkFullName is passed as the source, so records keep the original entry.
            if (ignoreScreenOffForcePkg(pkg, apkFullName, type,
                    listKilledApp, listKilledMusicPlayer, appInfo,
                    existPossibleMusicPlayerList, possibleMusicPlayerList,
                    listMusicPlayer, listAudioInPlayer, modeMap)) {
                continue;
            }
            handleScreenOffForcePkg(pkg, type, apkFullName,
                    listForForceStop, listNotRestrict, modeMap, appInfo);
        }
    }

    /**
     * 处理重新确认播放器。
     *
     * @param pkg 包名。
     */
    public void handleReconfirmPlayer(String pkg) {
        // Handles a package queued by scheduleReconfirm; a package not in the map returns at once.
        // The lock is held only to read and later to remove the entry, so during the decision
        // ignoreScreenOffForcePkg still sees the package as reconfirming.
        DetectedAudio audio = null;
        synchronized (reconfirmPlayers) {
            audio = reconfirmPlayers.get(pkg);
        }

        if (audio == null) {
            return;
        }

        String reason = audio.type;
        String afw = audio.source;
        ArrayList<String> listKilledMusicPlayer = CommonUtil.getPlaybackPackages(context);
        ApplicationInfo appInfo = CommonUtil.getApplicationInfo(context, pkg);
        // Decided only by whether the package is on the playback list now; there is no second
        // deferral.
        if (listKilledMusicPlayer.contains(pkg)) {
            sendFeedbackNotRestrict(pkg, "playback", "unknown");
            eventRecorder.recordResult(pkg, reason,
                    "playback", afw, appInfo);
            eventRecorder.recordPlayerCheck(pkg, reason,
                    audio.source, true);
            Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                    "handleReconfirmPlayer: is Music Player. pkg=" + pkg);
        } else {
            List<String> listForForceStop = xmlStore.getList("screenoff_monitor_third_app.xml");
            List<String> listNotRestrict = getNotRestrictList();
            Map<String, Integer> modeMap = getModeMap();
            // A non-player goes to handleScreenOffForcePkg, which still checks the screen state
            // and the not-restrict lists.
            handleScreenOffForcePkg(pkg, reason,
                    afw, listForForceStop, listNotRestrict, modeMap,
                    appInfo);
            eventRecorder.recordPlayerCheck(pkg, reason,
                    audio.source, false);
            Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                    "handleReconfirmPlayer: is not Music Player. pkg=" + pkg);
        }

        // Removed only after the decision, so scheduleReconfirm cannot queue this package again
        // while it is being processed.
        synchronized (reconfirmPlayers) {
            reconfirmPlayers.remove(pkg);
        }
    }
    /**
     * 处理亮屏唤醒锁的逻辑.
     *
     * @param list     列表。
     * @param behavior 常规行为。
     */
    public void handleScreenOnWakeLocks(ArrayList<String> list, int behavior) {
        // Handles packages holding wake locks while the screen is on. Mode 0 kills or force-stops
        // each package that is not exempt. Mode 1 only labels them and, unless some package was on
        // a not-restrict, recent-lock or white list, puts the device to sleep.
        ArrayList<String> audioList = CommonUtil.getAudioPackages(context);
        List<String> notRestrictList = getNotRestrictList();
        List<String> recentLockedList = CommonUtil.getCachedPackages();
        List<String> recentTaskList = CommonUtil.getRecentTaskPkgs();
        Map<String, Integer> modeMap = getModeMap();
        Map<String, String> map = new ArrayMap<>();
        // The list must not be empty, since get(0) throws IndexOutOfBoundsException on an empty
        // list.
        String firstRecord = list.get(0);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Set by any package on a not-restrict, recent-lock or white list; it blocks the goToSleep
        // call at the end.
        Boolean needWhiteList = Boolean.valueOf(false);
        for (int i = 0; i < list.size(); i++) {
            String apkFullName = list.get(i);
            String pkg = CommonUtil.getPkgName(apkFullName);

            // The same three keys are overwritten for each package, so after the loop the map
            // holds the last package's values. If the last package wrote no result, an earlier
            // package's result stays in the map.
            map.put("detial", apkFullName);
            map.put("pkgname", pkg);

            if (notRestrictList.contains(pkg)
                    || recentLockedList.contains(pkg)
                    || CommonUtil.getWhiteList(context).contains(pkg)) {
                Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "skip pkg in not_restrict_list or WhiteList. pkg=" + pkg);
                needWhiteList = Boolean.valueOf(true);
                map.put("result", "whiteList");
                continue;
            }

            if (pkg == null || pkg.equals("")) {
                continue;
            }
            if (CommonUtil.isSystemApp(context, pkg) || CommonUtil.isVendorPackage(pkg)) {
                map.put("result", "sysOrOpppo");
                continue;
            }

            if (recentTaskList.contains(pkg)) {
                Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "screen on wakelock.  recent tast locked pkg: " + pkg);
                map.put("result", "recentLock");
                continue;
            }

            if (audioList != null && audioList.contains(pkg)) {
                Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "skip pkg in audio list: " + pkg);
                map.put("result", "audio");
                // In kill mode, spared audio, in-use and navigating packages get a screen-on
                // notify broadcast instead.
                if (behavior == 0) {
                    sendScreenOnWakeLockNotify(pkg);
                }
                continue;
            }

            try {
                List<String> inUsePackagesList = DependUtils.getInUsePackages();
                if (inUsePackagesList != null && inUsePackagesList.contains(pkg)) {
                    Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "screen on wakelock.  navigation pkg: " + pkg);
                    map.put("result", "navigation");
                    if (behavior == 0) {
                        sendScreenOnWakeLockNotify(pkg);
                    }
                    continue;
                }
            } catch (NoSuchMethodError e) {
                Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                        "getInUsePackagesList error " + e);
            }


            if (CommonUtil.isPkgNavigating(pkg)) {
                Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                        "screen on wakelock. pkg(" + pkg + ") is navigating");
                map.put("result", "navigating");
                if (behavior == 0) {
                    sendScreenOnWakeLockNotify(pkg);
                }
                continue;
            }

            if (behavior == 0) {
                try {
                    ApplicationInfo appInfo = CommonUtil.getApplicationInfo(context, pkg);
                    if (appInfo != null) {
                        // Same mode rule as the screen-off path: non-zero means kill rather than
                        // force-stop.
                        boolean needKill = getOptimizationMode(modeMap, pkg) != 0;
                        if (needKill) {
                            Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                                    "K overtime screenon wakelock app: " + pkg);
                        } else {
                            Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                                    "F overtime screenon wakelock app: " + pkg);
                        }

                        // Passes the fixed behavior code 11 instead of a value from mapTypeToCode.
                        ClearUtils.killPackageProcesses(context, appInfo.uid,
                                NativeMethodWrapper.getUserId(appInfo.uid), pkg,
                                11, needKill);
                        map.put("result", needKill ? "kill" : "forcestop");
                    } else {
                        Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                                "F overtime screenon wakelock app: appInfo is null. pkg=" + pkg);
                    }
                } catch (Exception e) {
                    // An exception while stopping one package is logged, and the loop goes on with
                    // the next.
                    Logger.debugAssert(OKILLER_POLICY_MGR_TAG,
                            "Error force stop package");
                }

            } else if (behavior == 1) {
                map.put("result", "gotosleep");
            }
        }

        if (behavior == 1) {
            eventRecorder.recordScreenOnSleep(map);
        } else if (behavior == 0) {
            eventRecorder.recordScreenOnKill(map);
        }

        // In sleep mode the device goes to sleep only if no package in the batch was
        // whitelisted.
        if (behavior == 1 && !needWhiteList.booleanValue()) {
            NativeMethodWrapper.goToSleep(SystemClock.uptimeMillis());
        }
    }

    /**
     * 判断是否为重要的默认应用.
     *
     * @param pkg 包名。
     * @return 如果是则返回 true，否则返回 false。
     */
    boolean isImportantDefaultApp(String pkg) {
        // Compares the package with the default SMS, call, dialer and input method apps, in that
        // order; a null default never matches.
        String defaultSms = ClearUtils.getDefaultSmsPkg(context);
        if (defaultSms != null && TextUtils.equals(defaultSms, pkg)) {
            return true;
        }

        String defaultCall = ClearUtils.getDefaultCallPkg(context);
        if (defaultCall != null && TextUtils.equals(defaultCall, pkg)) {
            return true;
        }

        String defaultDialer = ClearUtils.getDefaultDialerPkg(context);
        if (defaultDialer != null && TextUtils.equals(defaultDialer, pkg)) {
            return true;
        }

        String defaultInput = CommonUtil.getDefaultInputMethod(context);
        return defaultInput != null && TextUtils.equals(defaultInput, pkg);
    }

    /**
     * Returns 0 for a pair that was never force-stopped or has not been stopped since resetState.
     */
    public int getForceStopCount(String pkg, String type) {
        synchronized (forceStopRecords) {
            int forceStopCount = 0;
            for (int i = 0; i < forceStopRecords.size(); i++) {
                ForceStopRecord record = forceStopRecords.get(i);
                if (record.matches(pkg, type)) {
                    forceStopCount = record.count;
                    break;
                }
            }

            return forceStopCount;
        }
    }

    /**
     * 处理软件包新增事件。
     *
     * @param pkg 新增的软件包名。
     */
    public void handlePackageAdded(String pkg) {
        Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "handlePackageAddedEvent " + pkg);

        // A package already in the monitor or not-restrict list is removed from
        // screenoff_monitor_third_app.xml if it is there. The lists are then synced and a rewhite
        // event is recorded. A package in neither list is left untouched.
        boolean existInMonitorXml = xmlStore.existsInMonitorList(pkg);
        boolean existInNotRestrictXml = xmlStore.existsInNotRestrictList(pkg);
        Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "monitorExist = " + existInMonitorXml + ". restrictExist = " + existInNotRestrictXml);
        if (existInMonitorXml || existInNotRestrictXml) {
            Logger.debugAssert(OKILLER_POLICY_MGR_TAG, "update file content for " + pkg);
            List<String> xmlForForceStop = xmlStore.getList(
                    "screenoff_monitor_third_app.xml");
            if (existInMonitorXml) {
                xmlForForceStop.remove(pkg);
                xmlStore.saveList(xmlForForceStop,
                        "screenoff_monitor_third_app.xml");
            }
            xmlStore.syncLists(xmlForForceStop,
                    null, null);
            eventRecorder.recordPackageEvent(pkg, "rewhite");
        }
    }

    /**
     * 强制停止记录类。
     */
    public static class ForceStopRecord {
        String pkgName;
        /**
         * Starts at 0; only incrementForceStopCount raises it, under the forceStopRecords lock.
         */
        int count;
        String type;

        public ForceStopRecord(String pkgName, String type) {
            this.pkgName = pkgName;
            this.type = type;
        }

        /**
         * pkg must be non-null, because equals is called on it; the name and the type must both
         * match.
         */
        public boolean matches(String pkg, String type) {
            return pkg.equals(this.pkgName) && type.equals(this.type);
        }

    }

    /**
     * 探测到的音频类。
     */
    public static class DetectedAudio {
        /**
         * Callers build it as (afw, reason), so source holds the event's source entry and type
         * holds the event type, such as alarm or wakelock.
         */
        String source;
        String type;

        public DetectedAudio(String source, String type) {
            this.source = source;
            this.type = type;
        }
    }
}
