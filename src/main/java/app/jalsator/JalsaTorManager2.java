/*
 * Coordinates hybrid swap work by reacting to system scene events and to compress requests.
 * onAction sends each scene type id to the handler mapped for it in the constructor, and
 * handleCompressRequest turns a request bundle into posted compress work. Most work runs on the
 * CompressThread looper, which the compressor and workHandler share. Readahead and the write that
 * pauses swapd run on BackgroundThread. A boot-complete flag gates scheduleBootCompress, which
 * posts delayed config applications. dump sends a sub-command to a registered printer, and the
 * gear and size queries are passed to SwapGearManager.
 */
package app.jalsator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.SystemProperties;
import android.os.Trace;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.ArrayMap;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.athena.action.BootMemOptimizer;
import process.info.AppCareInfo;
import app.clear.ClearConfigHelper;
import util.callbacks.CommandAction;
import scene.AppEventBus;
import app.helper.NativeMethodWrapper;
import app.helper.PerfServiceHelper;
import app.welteto.JalsaTorManager;
import app.listener.ActionCallback;
import hybrid.swap.SwapConfigStore;
import com.android.internal.os.BackgroundThread;
import app.util.CommonUtils;
import app.util2.Logger;
import athena.core.AthenaContext;
import com.oplus.athena.systemservice.state.SystemStateManager;
import memory.MemoryUtil;

public class JalsaTorManager2 implements ActionCallback {
  /**
   * Keys are scene type ids and values are their handlers. The map is filled only in the
   * constructor, then read by onAction and by registerSceneListeners for its key set.
   */
  private final Map<Integer, ActionCallback> sceneHandlers;
  /**
   * Keyed by dump sub-command name; dump holds this map's lock while the chosen handler runs.
   */
  private final Map<String, CommandAction> commandHandlers = new ArrayMap<>();

  private Context context = null;
  private SwapCompressor swapHandler = null;
  /**
   * Fully qualified, so this is a different class from the imported JalsaTorManager behind
   * standbyLruList.
   */
  private app.jalsator.JalsaTorManager swapControl = null;
  private SwapGearManager gearManager = null;
  /**
   * Holds the imported JalsaTorManager singleton, used as the standby LRU list that app switches
   * and process deaths update.
   */
  private JalsaTorManager standbyLruList = null;

  private Handler workHandler = null;
  /**
   * Set by onBootCompleted and never reset in this class; until it is set, scheduleBootCompress
   * only logs.
   */
  private final AtomicBoolean bootComplete;

  /**
   * The holder idiom builds the instance on the first call, and the JVM runs that class
   * initialisation only once.
   */
  public static JalsaTorManager2 getInstance() {
    return JalsaTorManager2.InstanceHolder.INSTANCE;
  }

  /**
   * The compressor and the work handler share the CompressThread looper, so the posted callbacks
   * in this class run one at a time on that thread, apart from the work posted to BackgroundThread.
   */
  private JalsaTorManager2() {
    // The context must already be available here, because it is also handed to SwapGearManager.
    context = AthenaContext.peekInstance().getContext();
    swapHandler = new SwapCompressor(CompressThread.getHandler().getLooper());
    swapControl = new app.jalsator.JalsaTorManager();
    gearManager = new SwapGearManager(context);
    standbyLruList = JalsaTorManager.getInstance();
    workHandler = new Handler(CompressThread.getHandler().getLooper());
    bootComplete = new AtomicBoolean(false);
    sceneHandlers = new ArrayMap<>();
    // Scene ids with no entry here fall through to onUnknownScene in onAction.
    sceneHandlers.put(103, this::onAppSwitch);
    sceneHandlers.put(102, this::onScreenOff);
    sceneHandlers.put(101, this::onScreenOn);
    sceneHandlers.put(202, this::resetSwapState);
    sceneHandlers.put(115, this::scheduleCompactMemory);
    sceneHandlers.put(119, this::onProcessKilled);
    sceneHandlers.put(107, this::onBootCompleted);
    registerCommands();
  }

  /**
   * Subscribes for every id mapped in sceneHandlers; the events come back through onAction.
   */
  public void registerSceneListeners() {
    AppEventBus.getInstance().registerAll(this, sceneHandlers.keySet());
  }

  /**
   * args[argIndex] picks the handler, which then gets argIndex + 1. For example, args
   * {"x","standby_lru","a"} with argIndex 1 runs dumpStandbyLru with argIndex 2.
   */
  public void dump(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int argIndex) {
    if (argIndex >= args.length) {
      pw.println("ERROR! Null sub cmd");
      return;
    }
    String subCmd = args[argIndex];
    synchronized (commandHandlers) {
      commandHandlers
          .getOrDefault(subCmd, this::dumpUnknownCommand)
          .execute(fd, pw, subCmd, args, argIndex + 1);
    }
  }

  /**
   * prefix holds the sub-command name, because dump passes subCmd in that slot.
   */
  private void dumpUnknownCommand(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int argIndex) {
    pw.println("Error! unknown sub cmd [" + prefix + "]");
    pw.println();
  }

  private void dumpKernelConfig(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int argIndex) {
    pw.println("####### [HYBRID SWAP KERNEL CONFIG] #######");
    swapControl.dump(fd, pw, prefix, args, argIndex);
  }

  private void dumpEnableState(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int argIndex) {
    pw.println("####### HYBRID SWAP ENABLE ######");
    pw.println("    [Hybrid Swap Version]: " + JalsaTorUtils.isHybridSwapSupported());
    pw.println("    [Hybrid Swap Enable]: " + swapControl.isReclaimEnabled());
    pw.println("    [Kernel 510 Version]: " + JalsaTorUtils.isKernel510Supported());
  }

  private void dumpFwConfig(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int argIndex) {
    pw.println("####### [HYBRID SWAP FW CONFIG] #######");
    SwapConfigStore.getInstance().dump(fd, pw, prefix, args, argIndex);
  }

  private void dumpStandbyLru(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int argIndex) {
    pw.println("####### [STANDBY LRU LIST] #######");
    standbyLruList.dump(fd, pw, prefix, args, argIndex);
  }

  private void dumpSwapMemory(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int argIndex) {
    pw.println("####### [SWAP MEMORY] #######");
    // Index 0 is printed as the total size in MB and index 1 as the free size in MB.
    int[] swap = MemoryUtil.getSwapSizesMb();
    pw.println("    [Zram Total]: " + swap[0]);
    pw.println("    [Zram Free]: " + swap[1]);
  }

  private void dumpUiConfig(FileDescriptor fd, PrintWriter pw, String prefix, String[] args, int argIndex) {
    pw.println("####### [SWAP UI CONFIG] #######");
    pw.println("    [Swap Kernel Prop]: " + SystemProperties.getBoolean("persist.sys.oplus.nandswap.condition", false));
    pw.println("    [Swap Enable Prop]: " + SystemProperties.getBoolean("persist.sys.oplus.nandswap", false));
    pw.println("    [Swap Gear Setting]: " + SystemProperties.get("persist.sys.oplus.nandswap.swapsize"));
    pw.println("    [Current Swap Size]: " + SystemProperties.getInt("persist.sys.oplus.nandswap.swapsize.curr", 0));
  }

  /**
   * A null bundle is ignored. A compress_scene of 1001 takes the boot-style path, and any other
   * value, including the missing default -1, is handled by request type.
   */
  public void handleCompressRequest(Bundle data) {
    if (data == null) {
      return;
    }
    if (data.getInt("compress_scene", -1) == 1001) {
      compressForScene1001();
    } else {
      handleSceneRequest(data);
    }
  }

  private void compressForScene1001() {
    // Gated by shouldCompress for scene 1001, then posted to CompressThread.
    if (shouldCompress(1001)) {
      CompressThread.getHandler().post(this::compressAndCompact);
    }
  }

  private void handleSceneRequest(Bundle data) {
    String type = data.getString("type");
    int id = data.getInt("requestId", 0);
    Logger.info("JalsaTor", "oscene request: type=" + type + ", id=" + id);
    Message msg = workHandler.obtainMessage();
    // "force" has no gate. "screenoff" needs shouldCompress(1002) and reports back when it fails.
    // "dynamic" needs the feature and returns quietly when it is off. Any other type is reported
    // as invalid. Each accepted kind gets its own what (1, 2 or 3), so a newer request replaces a
    // queued one of the same kind, and onScreenOff can drop what 2.
    switch (type) {
      case "force":
        msg.what = 1;
        // Because the message has a callback, the handler runs the callback rather than
        // handleMessage.
        msg.setCallback(() -> compressForced(id, type));
        break;
      case "screenoff":
        if (!shouldCompress(1002)) {
          swapHandler.reportStatus(id, type, "can not do compress");
          return;
        }
        msg.what = 2;
        msg.setCallback(() -> compressScreenOff(id, type));
        break;
      case "dynamic":
        if (!isFeatureEnabled()) {
          Logger.debugAssert("JalsaTor", "compress dynamic: feature closed.");
          return;
        }
        msg.what = 3;
        msg.setCallback(() -> compressDynamic(data));
        break;
      default:
        swapHandler.reportStatus(id, type, "invalid request");
        return;
    }
    // The pending check and the send both use workHandler, which runs on the CompressThread
    // looper. A message that is already queued with the same what is dropped
    // first.
    if (workHandler.hasMessages(msg.what)) {
      workHandler.removeMessages(msg.what);
    }
    workHandler.sendMessage(msg);
  }

  /**
   * Order: the boot compress runs first, then compaction (only when fast clear is on), then
   * BootMemOptimizer is notified that compression is done.
   */
  private void compressAndCompact() {
    swapHandler.compressOnBoot();
    compactMemory();
    BootMemOptimizer.getInstance().onCompressDone();
  }

  private void compressForced(int id, String type) {
    swapHandler.onCompressRequest(id, type);
  }

  private void compressScreenOff(int id, String type) {
    swapHandler.compressScreenOff(id, type);
  }

  private void compressDynamic(Bundle data) {
    swapHandler.dynamicCompress(data);
  }

  public int getCurrentSwapSize() {
    return gearManager.getCurrentSwapSize();
  }

  public int getSwapSizeLimit(int scene) {
    return gearManager.getSwapSizeForScene(scene);
  }

  public List<String> getGearList(int scene) {
    return gearManager.getGearsForScene(scene);
  }

  public boolean canSwapOutMore() {
    return gearManager.canSwapMore();
  }

  /**
   * Scene ids with no mapped handler are only logged.
   */
  @Override public void onAction(int sceneType, Bundle data) {
    sceneHandlers.getOrDefault(sceneType,
        (id, bundle) -> onUnknownScene(id, bundle)).onAction(sceneType, data);
  }

  private static void onUnknownScene(int sceneType, Bundle data) {
    Logger.warn("JalsaTor", "unknown sceneType " + sceneType);
  }

  /**
   * The flag is set before the post, so the call made 10 s later passes the boot check.
   */
  private void onBootCompleted(int sceneType, Bundle data) {
    bootComplete.set(true);
    CompressThread.getHandler().postDelayed(this::scheduleDelayedCompress, 10000L);
  }

  private void scheduleDelayedCompress() {
    scheduleBootCompress(true);
  }

  private void applyBootConfig(ArrayMap<Integer, SwapConfigStore.SwapConfigEntry> config) {
    swapControl.applyConfigs(config);
  }

  private void applyNormalConfig(ArrayMap<Integer, SwapConfigStore.SwapConfigEntry> config) {
    swapControl.applyConfigs(config);
  }

  private void applyUpdateConfig(ArrayMap<Integer, SwapConfigStore.SwapConfigEntry> config) {
    swapControl.applyConfigs(config);
  }

  /**
   * With afterBoot true and a "boot" config type, the boot config is applied after
   * hybrid_swap_boot_delay (default 20000 ms) and the normal config after hybrid_swap_normal_delay
   * (default 120000 ms). Both delays are measured from now, so with the defaults the normal config
   * follows 100 s after the boot config. Otherwise the normal config is applied after
   * hybrid_swap_update_delay (default 10000 ms). Each config map is looked up when scheduled, not
   * when applied.
   */
  private void scheduleBootCompress(boolean afterBoot) {
    if (!bootComplete.get()) {
      Logger.debugAssert("JalsaTor", "boot not complete.");
    } else {
      if (afterBoot && SwapConfigStore.getInstance().hasType("boot")) {
        ArrayMap<Integer, SwapConfigStore.SwapConfigEntry> config =
            SwapConfigStore.getInstance().getConfigMap("boot");
        CompressThread.getHandler().postDelayed(() -> applyBootConfig(config),
            SwapConfigStore.getInstance().getPrefLong("hybrid_swap_boot_delay", 20000L));
        ArrayMap<Integer, SwapConfigStore.SwapConfigEntry> normalConfig = SwapConfigStore.getInstance().getConfigMap("normal");
        CompressThread.getHandler().postDelayed(() -> applyNormalConfig(normalConfig),
            SwapConfigStore.getInstance().getPrefLong("hybrid_swap_normal_delay", 120000L));
      } else {
        ArrayMap<Integer, SwapConfigStore.SwapConfigEntry> config =
            SwapConfigStore.getInstance().getConfigMap("normal");
        CompressThread.getHandler().postDelayed(() -> applyUpdateConfig(config),
            SwapConfigStore.getInstance().getPrefLong("hybrid_swap_update_delay", 10000L));
      }
    }
  }

  /**
   * Packages in protectedSystemProcesses are skipped on either side. The next app is paused for on
   * a first start (default true) or read ahead otherwise, then removed from the standby list. The
   * previous app is added to the standby list.
   */
  private void onAppSwitch(int sceneType, Bundle data) {
    if (data == null) {
      return;
    }
    String curr = data.getString("pre_app_pkgname", "");
    String next = data.getString("next_app_pkgname", "");
    int pid = data.getInt("next_app_pid", -1);
    int preUid = data.getInt("pre_app_uid", -1);
    int nextUid = data.getInt("next_app_uid", -1);
    // A preUid above 0 gives its user id. Otherwise, including a missing uid (-1) or a uid of 0,
    // the native current user is used.
    int currUser = preUid > 0 ? UserHandle.getUserId(preUid)
        : NativeMethodWrapper.getCurrentUser();
    boolean isFirstStart = data.getBoolean("next_app_first_start", true);
    List<String> excludedPackages = SwapConstants.protectedSystemProcesses;
    // Both the pause-or-readahead choice and the removal from the standby list are skipped for
    // protected packages.
    if (!excludedPackages.contains(next)) {
      if (isFirstStart) {
        pauseSwapdIfEnabled(next);
      } else {
        readaheadApp(next, pid);
      }
      recordAppSwitch(next, nextUid);
    }
    if (!excludedPackages.contains(curr)) {
      // This passes currUser, a user id, in the uid parameter.
      recordStandbyApp(curr, currUser);
    }
  }

  private void pauseSwapdIfEnabled(String pkgName) {
    if (!isFeatureEnabled()) {
      Logger.debugAssert("JalsaTor", "compress pause swapd: feature closed.");
    } else {
      scheduleSwapdPause(pkgName);
    }
  }

  /**
   * isFeatureDisabled(2) has to be true for the pause to happen. The pause flag is written on the
   * BackgroundThread thread and cleared after a delay in milliseconds that is looked up per package.
   */
  private void scheduleSwapdPause(String pkgName) {
    if (swapControl.isFeatureDisabled(2)) {
      BackgroundThread.getHandler().post(JalsaTorManager2::markSwapdPaused);
      CompressThread.getHandler().postDelayed(() -> clearSwapdPause(pkgName),
          getPauseDuration(pkgName));
    }
  }

  private static void markSwapdPaused() {
    PerfServiceHelper.writeZramParam(app.jalsator.JalsaTorManager.JalsaTorParam.HYB_SWAPD_PAUSE.getId(), "1");
  }

  private void clearSwapdPause(String pkgName) {
    PerfServiceHelper.writeZramParam(app.jalsator.JalsaTorManager.JalsaTorParam.HYB_SWAPD_PAUSE.getId(), "0");
    Logger.debugAssert("JalsaTor",
        "pause swapd completed, pause duration: " + getPauseDuration(pkgName));
  }

  /**
   * The per-package value comes from the map read under hybrid_swapd_special_pause_duration, built
   * with SwapConstants.appUids. Packages not in it get hybrid_swapd_general_pause_duration, which
   * defaults to 1000 ms.
   */
  private int getPauseDuration(String pkgName) {
    return SwapConfigStore.getInstance()
        .getIntMapInto("hybrid_swapd_special_pause_duration",
            SwapConstants.appUids)
        .getOrDefault(pkgName, SwapConfigStore.getInstance()
            .getPrefInt("hybrid_swapd_general_pause_duration", 1000));
  }

  /**
   * Packages on the hot-start list also get a swapd pause, and readahead is then prepared for
   * every package.
   */
  private void readaheadApp(String pkgName, int pid) {
    if (!isFeatureEnabled()) {
      Logger.debugAssert("JalsaTor", "compress readahead: feature closed.");
    } else {
      if (isHotStartPausePackage(pkgName)) {
        scheduleSwapdPause(pkgName);
      }
      prepareReadahead(pkgName, pid);
    }
  }

  private boolean isHotStartPausePackage(String pkgName) {
    // A null or empty name never matches the hot-start list.
    if (TextUtils.isEmpty(pkgName)) {
      return false;
    }
    List<String> hotStarts =
        SwapConfigStore.getInstance().getStringListInto("hybrid_swapd_hot_start_pause_packages",
            SwapConstants.appWhitelist);
    return CommonUtils.listContains(pkgName, hotStarts);
  }

  private void prepareReadahead(String pkgName, int pid) {
    // Returns early unless isFeatureDisabled(1) is true, and a missing pid (default -1) also skips
    // readahead.
    if (!swapControl.isFeatureDisabled(1)) {
      return;
    }
    if (pid < 0) {
      return;
    }
    BackgroundThread.getHandler().post(() -> doReadahead(pkgName, pid));
  }

  /**
   * Runs on BackgroundThread with priority -2 during the readahead, then sets priority 0. The
   * trace section uses tag 64.
   */
  private void doReadahead(String pkgName, int pid) {
    Trace.traceBegin(64L, "JalsaTor readahead");
    Process.setThreadPriority(-2);
    swapHandler.compressReadahead(pkgName, pid);
    Process.setThreadPriority(0);
    Trace.traceEnd(64L);
  }

  /**
   * Runs on CompressThread, so it is queued in order with the standby additions posted by
   * recordStandbyApp.
   */
  private void recordAppSwitch(String pkgName, int uid) {
    CompressThread.getHandler().post(() -> recordAppSwitchEvent(pkgName, uid));
  }

  private void recordAppSwitchEvent(String pkgName, int uid) {
    standbyLruList.removePackage(pkgName, uid);
  }

  private void recordStandbyApp(String pkgName, int uid) {
    // Off unless update_standby_app_switch is true; its default is false.
    if (!isStandbySwitchEnabled()) {
      Logger.debugAssert("JalsaTor", "record standby app: feature closed.");
    } else {
      CompressThread.getHandler().post(() -> recordStandbyAppState(pkgName, uid));
    }
  }

  /**
   * The package is added only if SystemStateManager knows it for that id, and the record's own uid
   * is passed as the third argument.
   */
  private void recordStandbyAppState(String pkgName, int uid) {
    AppCareInfo app =
        SystemStateManager.getInstance().getAppByPkgAndUid(pkgName, uid);
    if (app != null) {
      standbyLruList.addPackage(pkgName, uid, app.getUid());
    }
  }

  private boolean isStandbySwitchEnabled() {
    return SwapConfigStore.getInstance().getPrefBoolean("update_standby_app_switch", false);
  }

  private void onProcessKilled(int sceneType, Bundle data) {
    if (data == null)
      return;
    // Missing keys default to -1 and are passed on unchanged.
    int uid = data.getInt("k_uid", -1);
    int pid = data.getInt("k_pid", -1);
    CompressThread.getHandler().post(() -> onProcessExit(uid, pid));
  }

  private void onProcessExit(int uid, int pid) {
    standbyLruList.onProcessKilled(uid, pid);
  }

  private void onScreenOn(int sceneType, Bundle data) {
    swapHandler.setScreenBright(false);
  }

  private void onScreenOff(int sceneType, Bundle data) {
    swapHandler.setScreenBright(true);
    // Drops a queued screenoff compress (what 2), but a compress that has already started keeps
    // running.
    if (workHandler.hasMessages(2)) {
      workHandler.removeMessages(2);
      Logger.debugAssert("JalsaTor", "stopScreenOffCompress");
    }
  }

  private boolean isFeatureEnabled() {
    // Both conditions must hold: hybrid swap is supported and reclaim is enabled.
    return JalsaTorUtils.isHybridSwapSupported() && swapControl.isReclaimEnabled();
  }

  private void resetSwapState(int sceneType, Bundle data) {
    // Passes false, so this schedules the normal config after the update delay, and only once boot
    // has completed.
    scheduleBootCompress(false);
    applyContPteHugepage();
    swapHandler.requestReload();
  }

  private void applyContPteHugepage() {
    int pteSize = SwapConfigStore.getInstance().getPrefInt("cont_pte_hugepage", -1);
    // A value of -1 means the preference is unset, and the property is left unchanged.
    if (pteSize == -1) {
      return;
    }
    NativeMethodWrapper.setSystemProperty("sys.oplus.vm.cont_pte_hugepage",
        String.valueOf(pteSize));
  }

  /**
   * All three conditions must hold: the scene toggle is on, free swap is enough, and the RAM
   * size is at or below the scene threshold. The free MB value is only logged.
   */
  private boolean shouldCompress(int scene) {
    boolean enabled = JalsaTorUtils.isSceneToggleOpen(scene);
    int freeSwapMb = MemoryUtil.getSwapSizesMb()[1];
    int thresholdPercent = JalsaTorUtils.getSceneStatus(scene);
    int ramSizeGb = MemoryUtil.getRamSizeGb();
    Logger.debugAssert("JalsaTor",
        "scene: " + scene + " toggle: " + enabled + " swapFree: " + freeSwapMb
            + " mem threshold: " + thresholdPercent);
    // The RAM size in GB is compared directly with the scene status value. For example, with 8 GB
    // of RAM and a value of 12, this part passes.
    return enabled && JalsaTorUtils.isSwapFreeEnough()
        && ramSizeGb <= thresholdPercent;
  }

  private void scheduleCompactMemory(int sceneType, Bundle data) {
    CompressThread.getHandler().post(this::compactMemory);
  }

  private void compactMemory() {
    // Does nothing unless fast clear is enabled; otherwise it writes "1" to the compact-memory
    // property.
    if (!ClearConfigHelper.getInstance().getFastClearEnabled()) {
      return;
    }
    Logger.info("JalsaTor", "start compact memory");
    NativeMethodWrapper.setSystemProperty("sys.oplus.vm.oplus_compact_memory",
        "1");
  }

  /**
   * These names are the only sub-commands dump recognises; any other name goes to
   * dumpUnknownCommand.
   */
  private void registerCommands() {
    commandHandlers.put("hybrid_swap_enable", this::dumpEnableState);
    commandHandlers.put("hybrid_swap_config", this::dumpKernelConfig);
    commandHandlers.put("hybrid_swap_fw_config", this::dumpFwConfig);
    commandHandlers.put("hybrid_ui_config", this::dumpUiConfig);
    commandHandlers.put("swap_memory", this::dumpSwapMemory);
    commandHandlers.put("standby_lru", this::dumpStandbyLru);
  }

  private static class InstanceHolder {
    @SuppressLint("StaticFieldLeak")
    private static final JalsaTorManager2 INSTANCE = new JalsaTorManager2();
  }
}
