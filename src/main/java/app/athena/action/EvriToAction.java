/*
 * Reacts to app, activity, scene and config-refresh events by deciding whether memory should be
 * freed and how much, then hands the actual process release to evrito.EvriToAction. Events arrive
 * through onAction, for the codes registered in registerListeners, or through
 * handleSceneBroadcast. Each handler looks up a per-app, per-activity or per-scene clear config,
 * picks a clear type and queues one release on a single Handler message slot, so only the newest
 * request waits. When it runs, doRelease builds a FastClearParam from either ClearLevelController
 * rules or a scene target capped by maxTargetMem, and dispatchRelease forwards it.
 */
package app.athena.action;

import app.care.AppCareManager;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.SparseArray;

import app.clear.ClearConfigHelper;
import app.feature.AppFeatureUtils;
import app.helper.DependUtils;
import app.util.CollectionUtils;
import app.util.CommonUtils;
import app.util2.AppLists;
import app.util2.Logger;
import com.oplus.app.athena.KeepRecord;
import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.athena.systemservice.action.prockill.ProcKillManager;
import com.oplus.athena.systemservice.action.prockill.RecentAppsManager;
import scene.AppEventBus;
import handler.HandlerHolder;
import memory.MemoryUtil;
import evrito.ClearLevelController;
import process.info.AppCareInfo;
import checker.FastClearParam;
import checker.ReleaseParam;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton. Release requests are funnelled through one handler thread, while the
 * config fields below are rewritten on refresh.
 */
public class EvriToAction extends BaseProcessKiller {

    /**
     * Fallback cap table used when no feature value is set. The dump output prints keys as total
     * RAM in GB and values as a memory threshold in MB; computeMaxTargetMem looks it up by the
     * device RAM size.
     */
    public static final Map<String, Integer> DEFAULT_TARGET_MEM = new ArrayMap<>();

    static {
        DEFAULT_TARGET_MEM.put("2", 800);
        DEFAULT_TARGET_MEM.put("3", 1200);
        DEFAULT_TARGET_MEM.put("4", 1500);
        DEFAULT_TARGET_MEM.put("6", 1800);
        DEFAULT_TARGET_MEM.put("8", 1800);
        DEFAULT_TARGET_MEM.put("12", 2600);
    }

    private final AppCareManager appCareManager;
    private final ClearLevelController clearLevelController;

    /**
     * Scene clear rules keyed by "caller.scene", the same form handleSceneChange builds. Reads and
     * writes lock on the map itself, because refresh and scene broadcasts can arrive on different
     * paths.
     */
    private final Map<String, ClearConfigHelper.SceneClearConfig> sceneRules = new HashMap<>();

    /**
     * The four switches below are reloaded by refreshConfig. fastClearEnabled gates all three
     * event kinds, and each specific flag gates only its own kind.
     */
    private boolean sceneFastClearEnabled = true;
    private boolean activityFastClearEnabled = true;
    private boolean appFastClearEnabled = true;
    private boolean fastClearEnabled = true;

    /**
     * Upper bound in MB for a scene's requested target memory. It is volatile because
     * dumpCameraKillInfo overwrites it from the dump thread while doRelease reads it on the
     * handler thread.
     */
    private volatile int maxTargetMem = 0;

    /**
     * Performs the actual process selection and kill. It shares this class's handler and
     * AppCareManager, and calls back into this instance.
     */
    public evrito.EvriToAction releaseController;
    private final Handler handler;

    public static EvriToAction getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * refreshConfig runs first because it needs only the inherited context. The handler and
     * appCareManager must be assigned before releaseController, since its constructor receives
     * both.
     */
    private EvriToAction() {
        super("EvriToAction");
        refreshConfig();
        handler = new Handler(HandlerHolder.getInstance().getLooper());
        appCareManager = new AppCareManager(context);
        clearLevelController = new ClearLevelController(context);
        releaseController = new evrito.EvriToAction(context, handler, this,
                appCareManager);
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialization makes that creation happen once.
     */
    private static class Holder {
        @SuppressLint("StaticFieldLeak")
        private static final EvriToAction INSTANCE = new EvriToAction();
    }

    /**
     * Activity switches request a non-app-start release with no extra needed memory. This makes
     * getFastClearParam consult the PSI rules rather than the start rules.
     */
    private void handleActivityChange(int type, Bundle data) {
        if (!fastClearEnabled || !activityFastClearEnabled) {
            Logger.info("EvriToAction", "feature fast clear for activity is disabled");
            return;
        }
        if (data == null) {
            return;
        }
        String nextActivity = data.getString("next_activity", "");
        Logger.debugAssert("EvriToAction", "handleAppChange nextActivity=" + nextActivity);
        ClearConfigHelper.FastClearConfig fastClearConfig = ClearConfigHelper.getInstance().getActClearConfig(nextActivity);
        if (fastClearConfig == null) {
            return;
        }
        // A configured code of zero or less falls back to 4005. That default is one of the values
        // isFastClearType accepts.
        int clearType = fastClearConfig.code > 0 ? fastClearConfig.code : 4005;
        scheduleFastRelease(clearType, true, false, 0L);
    }

    /**
     * Runs for each foreground app change. It toggles system clean according to the current state
     * and may queue an app-start release sized by the app's configured delta.
     */
    private void handleAppChange(Bundle data) {
        if (!ClearConfigHelper.getInstance().getPrefBoolean("memory_guard_enabled", true)) {
            Logger.warn("EvriToAction", "no support to handle memory guard process");
            return;
        }
        String nextPkgName = data.getString("next_app_pkgname", "");
        int nextUid = data.getInt("next_app_uid", -1);
        if (TextUtils.isEmpty(nextPkgName) || nextUid < 0) {
            Logger.warn("EvriToAction", "invalid app change info, pkg=" + nextPkgName + ", uid=" + nextUid);
            return;
        }

        Logger.error("EvriToAction", "handleAppChange");
        // The running set is refreshed before any early return, so the release controller sees the
        // new foreground app even when no release follows.
        releaseController.refreshRunningSet(true);
        if (isSpecifiedScene()) {
            Logger.warn("EvriToAction", "is specified scene, force to compress");
            ProcKillManager.getInstance().setSysCleanEnabled(true);
            return;
        }
        // System clean is reset to false on every app change before being re-enabled by the
        // compress check. Without this reset, a true left by an earlier recent-apps visit would
        // persist.
        ProcKillManager.getInstance().setSysCleanEnabled(false);

        if (clearLevelController.shouldCompressMemory()) {
            ProcKillManager.getInstance().setSysCleanEnabled(true);
        }
        if (isSpecialApp(nextPkgName)) {
            Logger.info("EvriToAction", nextPkgName + " is special app, skip to release memory");
            return;
        }

        ClearConfigHelper.FastClearConfig fastClearConfig = ClearConfigHelper.getInstance().getAppClearConfig(nextPkgName);
        if (fastClearConfig != null && fastClearEnabled && appFastClearEnabled) {
            int clearType = fastClearConfig.code > 0 ? fastClearConfig.code : 4006;
            // onlyOnce is true here, so the start rules are used. The config delta becomes the
            // needed memory, which is both subtracted from available memory and used as the
            // minimum purpose memory.
            scheduleFastRelease(clearType, true, true, fastClearConfig.delta);
        }
    }

    /**
     * A scene notification needs a caller and a scene name that together match a loaded rule. Its
     * optional need, target and filter values are passed straight into scheduleRelease.
     */
    private void handleSceneChange(Bundle data) {
        if (!fastClearEnabled || !sceneFastClearEnabled) {
            Logger.info("EvriToAction", "feature fast clear for scene is disabled");
            return;
        }

        if (data == null) {
            return;
        }

        String caller = data.getString("caller_package", null);
        String scenario = data.getString("scene", null);
        int needMem = data.getInt("need_mem", -1);
        int keepCacheNum = data.getInt("keep_cache_num", -1);
        int targetMemory = data.getInt("target_mem", -1);
        ArrayList<String> filterList = data.getStringArrayList("filter_app_list");

        if (TextUtils.isEmpty(caller) || TextUtils.isEmpty(scenario)) {
            Logger.info("EvriToAction", "get invalid scene notify args, caller=" + caller + ", scene=" + scenario);
            return;
        }

        // Any scene whose name contains "startup" is treated like an app start, which selects the
        // start rules when no target memory is given.
        boolean fastClear = isStartupScene(scenario);
        Logger.info("EvriToAction", "notify fast clear scene from="
                + caller + ", scene=" + scenario + ", nm=" + needMem + ", kc=" + keepCacheNum
                + ", target=" + targetMemory + ", filter=" + filterList);
        String sceneName = caller + "." + scenario;

        ClearConfigHelper.SceneClearConfig sceneClearConfig;
        synchronized (sceneRules) {
            sceneClearConfig = sceneRules.get(sceneName);
        }
        if (sceneClearConfig == null) {
            Logger.info("EvriToAction", "invalid fast clear scene from=" + caller + ", scene=" + scenario);
            return;
        }

        int clearType = sceneClearConfig.code > 0 ? sceneClearConfig.code : 4004;
        // Missing bundle ints arrive as -1. A target of -1 sends doRelease down the rule-based
        // path, and a needMem of -1 raises triggerMem by one MB in getFastClearParam.
        scheduleRelease(clearType, true, fastClear, needMem, targetMemory, filterList);
    }

    /**
     * Reloads all four enable flags, then the scene rules and the target-memory cap. handleRefresh
     * calls this on message 114.
     */
    private void refreshConfig() {
        appFastClearEnabled = ClearConfigHelper.getInstance().getFlag("athena_lmk_app_fast_clear_enable", true);
        sceneFastClearEnabled = ClearConfigHelper.getInstance().getFlag("athena_lmk_scene_fast_clear_enable", true);
        activityFastClearEnabled = ClearConfigHelper.getInstance().getFlag("athena_lmk_activity_fast_clear_enable", true);
        fastClearEnabled = ClearConfigHelper.getInstance().getFlag("athena_lmk_fast_clear_enabled", true);
        loadSceneRules();
    }

    /**
     * Scene rules with the same name overwrite one another, so the later entry in the config list
     * wins.
     */
    private void loadSceneRules() {
        List<ClearConfigHelper.SceneClearConfig> sceneConfigs = ClearConfigHelper.getInstance().getSceneClearConfigList();
        if (!CollectionUtils.isEmpty(sceneConfigs)) {
            for (ClearConfigHelper.SceneClearConfig config : sceneConfigs) {
                synchronized (sceneRules) {
                    sceneRules.put(config.name, config);
                }
            }
        }

        // The cap is recomputed on every refresh, so a value set through the camera dump command
        // lasts only until the next refresh.
        maxTargetMem = computeMaxTargetMem();
    }

    private boolean isSpecifiedScene() {
        return RecentAppsManager.getInstance().isRecentAppsActive();
    }

    private boolean isStartupScene(String scene) {
        if (scene == null) {
            return false;
        }
        return scene.contains("startup");
    }

    private void runRelease(int clearType, boolean request, boolean onlyOnce,
                            long needMem, int targetMem, List<String> filterList) {
        doRelease(clearType, request, onlyOnce, needMem, targetMem, filterList);

    }

    /**
     * Runs on the handler thread. The allow and setup checks are repeated here because the state
     * may have changed between queueing and running.
     */
    private void doRelease(
            int clearType, boolean request, boolean onlyOnce,
            long needMem, int targetMem, List<String> filterList) {
        if (!isClearAllowed()) {
            return;
        }
        if (DependUtils.isSetupRunning(context)) {
            Logger.warn("EvriToAction", "sau is running, give up to release memory");
            return;
        }
        // Only requested releases proceed. Because of this, a message sent through the delayed
        // branch of scheduleRelease ends here after its delay.
        if (!request) {
            Logger.info("EvriToAction", "no support params: fast=" + request
                    + ", subClearType=" + clearType);
            return;
        }
        long curAvail = MemoryUtil.getAvailableMemoryMb();
        Logger.info("EvriToAction",
                "releaseMemory" +
                        ", subClearType=" + clearType +
                        ", fast=" + request +
                        ", appStart=" + onlyOnce +
                        ", customNeedMem=" + needMem +
                        ", purposeMemory=" + targetMem +
                        ", curAvail=" + curAvail +
                        ", maxTargetMem=" + maxTargetMem +
                        ", filterList=" + filterList);
        Map<Integer, Integer> sortRules =
                CommonUtils.toIntKeyMap(ClearConfigHelper.getInstance()
                        .getIntMapInto("memory_guard_proc_sort_rule", evrito.EvriToAction.defaultSortRule));
        FastClearParam fastClearParam = null;
        // With no explicit target, ClearLevelController rules decide whether clearing is needed. A
        // null result means memory is already above every trigger, and nothing is dispatched.
        if (targetMem <= 0) {
            fastClearParam = getFastClearParam(onlyOnce, curAvail, needMem);
        } else {
            // The scene target is capped by maxTargetMem. For example, a target of 2000, a cap of
            // 1500 and 1000 available give a purpose of 1500, which is above available, so
            // clearing starts. With 1600 available, "memory is enough" is logged instead.
            long purposeMemory = Math.min(targetMem, maxTargetMem);
            if (purposeMemory > curAvail) {
                int skipSystemAppMinMajor = ClearConfigHelper.getInstance().getPrefInt(
                        "scene_notify_clean_appcare",
                        59);
                // The appcare level is derived from the sort rules by ceiling lookup on the
                // configured major value. When that lookup finds nothing, it falls back to the
                // skip-system-app minimum adj preference.
                Integer appcare = CommonUtils.ceilingValue(skipSystemAppMinMajor, sortRules);
                if (appcare == null) {
                    appcare = ClearConfigHelper.getInstance().getPrefInt("memory_guard_skip_system_app_min_adj", 500);
                }
                int adjThreshold = ClearConfigHelper.getInstance().getPrefInt("memory_guard_adj_threshold", 99);
                long curMemory = MemoryUtil.getAvailableMemoryMb();
                // Available memory is read again here rather than reusing curAvail. The same value
                // is passed both as the current memory and as the last constructor argument.
                fastClearParam = new FastClearParam(curMemory, purposeMemory,
                        skipSystemAppMinMajor, appcare, adjThreshold, curMemory);
            } else {
                Logger.warn("EvriToAction", "memory is enough");
            }
        }
        if (fastClearParam != null) {
            dispatchRelease(0, fastClearParam, true, clearType, sortRules, filterList);
        }
    }

    private void scheduleFastRelease(int clearType, boolean request, boolean onlyOnce, long needMem) {
        scheduleRelease(clearType, request, onlyOnce, needMem, 0, new ArrayList<>());
    }

    /**
     * Every release shares message code 1, and pending ones are removed before sending. A burst of
     * events therefore leaves only the last request queued.
     */
    private void scheduleRelease(
            int clearType, boolean request, boolean onlyOnce,
            long needMem, int targetMem, List<String> filterList) {
        Message message =
                handler.obtainMessage(1);
        message.setCallback(() -> runRelease(clearType, request, onlyOnce, needMem, targetMem, filterList));
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        // 必要情况下快速出发清理，适当推迟检查内存
        if (request) {
            handler.sendMessage(message);
        } else {
            // Non-request releases wait a configurable delay, 2000 ms by default, before checking
            // memory.
            long delay = ClearConfigHelper.getInstance().getPrefLong(
                    "memory_guard_app_change_check_memory_delay_millis",
                    2000L
            );
            handler.sendMessageDelayed(message, delay);
        }
    }


    /**
     * Returns true when the process matches keep type 6 or 37 in the filter table, and records
     * that keep type. findKeepTypeIn returns -1 when there is no match.
     */
    private boolean applyProcRule(ProcessFilterRules table,
                                  KeepRecord record,
                                  ProcDetailInfo procDetailInfo) {
        int group = table.findKeepTypeIn(Arrays.asList(new Integer[]{6, 37}),
                procDetailInfo);
        if (group != -1) {
            recordKeep(record, procDetailInfo, group);
            return true;
        }
        return false;
    }

    private boolean isSpecialApp(String pkg) {
        return AppLists.permissionPackages.contains(pkg);
    }

    /**
     * args[3] selects the command. Fewer than four args leaves cmd null, which prints "unknown cmd
     * :null".
     */
    public static void dump(PrintWriter pw, String[] args) {
        if (pw == null || args == null) {
            return;
        }
        String cmd = null;
        if (args.length >= 4) {
            cmd = args[3];
        }
        if ("appcare".equals(cmd)) {
            EvriToAction.getInstance().getReleaseController().dump(pw, args);
        } else if ("clear_level".equals(cmd)) {
            EvriToAction.getInstance().clearLevelController.dump(pw, args);
        } else if ("appcare_info".equals(cmd)) {
            EvriToAction.getInstance().getReleaseController().dumpAction(pw, args);
        } else if ("simplespeedclear".equals(cmd)) {
            ScreenOnClearAction.getInstance().onRemainingCountChanged(new Bundle());
        } else if ("camera_scene_notify_info".equals(cmd)) {
            dumpCameraKillInfo(pw, cmd, args, 4);
        } else if ("scene_notify_max_target".equals(cmd)) {
            pw.println("    scene_notify_max_target: " + EvriToAction.getInstance().maxTargetMem
                    + "MB");
        } else {
            pw.println("unknown cmd :" + cmd);
        }
    }

    /**
     * Guarded by a system property. With at least two args from index, for example args[4]="8" and
     * args[5]="2000", it stores that threshold for the 8 GB entry. A non-numeric threshold prints
     * the parse error but still lists the table.
     */
    private static void dumpCameraKillInfo(PrintWriter pw, String tag, String[] args, int index) {
        if (!SystemProperties.getBoolean("persist.sys.quarilor.dump", false)) {
            pw.println("No Permission To Dump");
            return;
        }
        if (index <= args.length - 2) {
            try {
                String ddrSize = args[index++];
                int maxTargetMem = Integer.parseInt(args[index]);
                Map<String, Integer> maxTargetMap = ClearConfigHelper.getInstance().getIntMapInto("scene_notify_max_target_mem", DEFAULT_TARGET_MEM);
                maxTargetMap.put(ddrSize, maxTargetMem);
                ClearConfigHelper.getInstance().getMaps().putIntegerMap("scene_notify_max_target_mem", maxTargetMap);
                pw.println("camera kill, set " + ddrSize + "G threshold " + maxTargetMem + "M");
            } catch (NumberFormatException e) {
                pw.println(e.getMessage());
            }
        }

        pw.println();
        pw.println("all camera kill info:");
        Map<String, Integer> maxTargetMap = ClearConfigHelper.getInstance().getIntMapInto("scene_notify_max_target_mem", DEFAULT_TARGET_MEM);

        for (Map.Entry<String, Integer> entry : maxTargetMap.entrySet()) {
            pw.println("total:" + entry.getKey() + "G, threshold:" + entry.getValue() + "M");
        }
        int phyMemSize = MemoryUtil.getRamSizeGb();
        int targetMem = CommonUtils.floorIntValue(phyMemSize, CommonUtils.toIntKeyMap(maxTargetMap));
        pw.println();
        pw.println("current total:" + phyMemSize
                + "G, threshold:" + targetMem + "M");
        // The cap is recomputed only from the map here, without the AppFeatureUtils value that
        // computeMaxTargetMem checks first.
        EvriToAction.getInstance().maxTargetMem = targetMem;
    }

    /**
     * Lowers available memory by the caller's need before matching a rule. For example, 3000
     * available with a need of 500 looks up rules at 2500. The matched rule's purpose is then
     * raised to at least that need.
     */
    private FastClearParam getFastClearParam(boolean appStart, long curMem, long customNeedMem) {
        FastClearParam fastClearParam;
        long triggerMem = curMem - customNeedMem;
        if (appStart) {
            fastClearParam = clearLevelController.findStartRule(triggerMem);
        } else {
            fastClearParam = clearLevelController.findPsiRule(triggerMem);
        }
        if (fastClearParam != null) {
            // 以传入的需求内存为准
            long clearLevelPurposeMem = fastClearParam.purposeMem;
            if (fastClearParam.purposeMem < customNeedMem) {
                fastClearParam.purposeMem = customNeedMem;
            }
            Logger.info("EvriToAction", "get fast clear param, cur_mem=" +
                    + MemoryUtil.getAvailableMemoryMb()
                    + ", app_start=" + appStart + ", custom_need=" + customNeedMem
                    + ", trigger_mem=" + fastClearParam.triggerMem + ", config_purpose_mem=" + clearLevelPurposeMem
                    + ", final_purpose_mem=" + fastClearParam.purposeMem
                    + ", appcare=" + fastClearParam.appCare);
        }
        return fastClearParam;
    }

    private int computeMaxTargetMem() {
        int phyMemSize = MemoryUtil.getRamSizeGb();
        int sceneNotifyMaxTargetMem = AppFeatureUtils.getSceneNotifyMaxTargetMem(context, phyMemSize);
        // A value of -1 from AppFeatureUtils means no feature setting exists. In that case the
        // configurable map, defaulting to DEFAULT_TARGET_MEM, is looked up by RAM size.
        if (sceneNotifyMaxTargetMem == -1) {
            Map<String, Integer> maxTargetMap = ClearConfigHelper.getInstance().getIntMapInto("scene_notify_max_target_mem", DEFAULT_TARGET_MEM);
            return CommonUtils.floorIntValue(phyMemSize, CommonUtils.toIntKeyMap(maxTargetMap));
        }
        return sceneNotifyMaxTargetMem;
    }

    public SparseArray<List<AppCareInfo>> getAppCareInfo(List<Integer> key) {
        return appCareManager.getAppCaresByKeys(key);
    }

    /**
     * Registers exactly the three codes that onAction handles: 114 for refresh, 103 for app change
     * and 108 for activity change.
     */
    public void registerListeners() {
        AppEventBus.getInstance().register(this, 114);
        AppEventBus.getInstance().register(this, 103);
        AppEventBus.getInstance().register(this, 108);
    }

    public void releaseMemory(int clearArea, ReleaseParam releaseParam,
                              boolean appChange, int clearType,
                              Map<Integer, Integer> sortRules) {
        dispatchRelease(clearArea, releaseParam, appChange, clearType, sortRules, new ArrayList<>());
    }

    /**
     * Shared entry point for external callers and doRelease. It re-checks the allow and setup
     * conditions before handing everything to releaseController.
     */
    public void dispatchRelease(
            int clearArea, ReleaseParam releaseParam,
            boolean appChange, int clearType,
            Map<Integer, Integer> sortRules, List<String> filterList) {
        if (!isClearAllowed()) {
            return;
        }
        if (DependUtils.isSetupRunning(context)) {
            Logger.warn("EvriToAction", "sau is running, give up to release memory");
            return;
        }
        releaseController.requestRelease(clearArea,
                releaseParam, appChange, clearType, sortRules, filterList);
    }

    /**
     * A return of true means the process is left alone. Null inputs, a keep-type match, a
     * dynamic-list match or an exemption each lead to true, checked in that order.
     */
    public boolean filterProcess(ProcessFilterRules table, ProcClearPolicy clearPolicy,
                                 KeepRecord record, ProcDetailInfo procDetailInfo) {
        if (table == null || clearPolicy == null || procDetailInfo == null) {
            Logger.warn(logTag, "filter or process info is null, skip");
            return true;
        }
        if (applyProcRule(table, record, procDetailInfo)) {
            return true;
        }
        if (skipDynamicList(clearPolicy, record, procDetailInfo, true)) {
            return true;
        }
        return isExempt(record, procDetailInfo);
    }

    /**
     * No handler runs while clearing is disallowed. Unknown codes are ignored.
     */
    @Override
    public void onAction(int msgCode, Bundle data) {
        if (!isClearAllowed()) {
            return;
        }
        switch (msgCode) {
            case 114:
                handleRefresh(data);
                break;
            case 103:
                handleAppChange(data);
                break;
            case 108:
                handleActivityChange(msgCode, data);
                break;
            default:
                break;
        }
    }

    /**
     * Scene broadcasts bypass onAction. Only the scene-change action is handled, and other actions
     * are silently dropped.
     */
    public void handleSceneBroadcast(Bundle data) {
        if (data == null) {
            Logger.warn("EvriToAction", "intent is null");
        } else {
            String action = data.getString("action");
            if ("oplus.intent.action.SCENE_CHANGE_NOTIFY".equals(action)) {
               handleSceneChange(data);
            }
        }
    }

    private void handleRefresh(Bundle data) {
        refreshConfig();
        appCareManager.initConfig();
        clearLevelController.refreshAll();
    }

    public String getAppCareName(int appcare) {
        return appCareManager.getAppTypeName(appcare);
    }

    public int getAppCareLevel(int appcare) {
        return appCareManager.getImportance(appcare);
    }

    protected evrito.EvriToAction getReleaseController() {
        return releaseController;
    }

    /**
     * Maps clear-type names to codes. Null and unrecognized names both give 4008, which
     * isFastClearType does not accept.
     */
    public int parseClearType(String clearType) {
        if (clearType == null) {
            return 4008;
        }
        switch (clearType){
            case "smart-force-speed":
                return 4011;
            case "smart-force":
                return 4010;
            case "speed":
                return 4009;
            case "force-speed":
                return 4012;
            default:
                return 4008;
        }

    }

    /**
     * Includes the app (4006) and activity (4005) defaults but not the scene default 4004.
     */
    public boolean isFastClearType(int clearType) {
        return clearType == 4011 ||
                clearType == 4012 ||
                clearType == 4009 ||
                clearType == 4006 ||
                clearType == 4005 ||
                clearType == 4007;
    }
}
