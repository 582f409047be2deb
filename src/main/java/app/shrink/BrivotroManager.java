/*
 * Lowers the brivotro value while an app from the camera lists is in front, and restores it later.
 * App-switch events from AppEventBus are passed to a private handler thread, which sends start or
 * stop messages. A start applies the reclaimer and schedules a stop check 30 seconds later. The
 * stop check keeps rescheduling while currentPkg stays in cameraPackages and file pages remain,
 * and otherwise resets the reclaimer. The on/off switch and ShrinkConfig are loaded at
 * construction and loaded again on event 301.
 */
package app.shrink;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.clear.ClearConfigHelper;
import app.feature.AppFeatureUtils;
import app.helper.PerfServiceHelper;
import app.listener.ActionCallback;
import app.util2.AppLists;
import app.util2.Logger;
import athena.core.AthenaContext;
import scene.AppEventBus;
import memory.MemoryUtil;
import util.dump.MemoryReclaimer;
import brivotro.Kernel504Brivotro;
import brivotro.Kernel510Brivotro;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class BrivotroManager implements ActionCallback {
    /**
     * Gates onPressure, handleAppChange and updateBrivotro. loadSwitchConfig sets it, and the
     * handler thread clears it when applyBrivotro fails.
     */
    private boolean enabled = true;
    private final ShrinkConfig config = new ShrinkConfig();
    private BrivotroHandler handler = null;
    /**
     * Chosen once in the constructor from the kernel version, and given the shared config object.
     */
    private final MemoryReclaimer reclaimer;
    /**
     * Last valid foreground package, written in handleAppChange and read by the stop case to
     * decide whether to keep the lowered value.
     */
    private String currentPkg = null;

    /**
     * Only camera app packages with a positive uid are considered; swap is passed to tryReclaim as
     * the file statistic to test.
     */
    public void onPressure(int uid, String pkg, long delta, long swap) {
        if (isEnabled() && uid > 0 && !TextUtils.isEmpty(pkg) && AppLists.cameraAppPackages.contains(pkg)) {
            tryReclaim(swap);
        }
    }

    /**
     * args[opti] picks the section to print; nothing is printed when opti is past the end of args.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String clientPackage, String[] args, int opti) {
        if (opti < args.length) {
            String headline = args[opti];
            if ("feature".equals(headline)) {
                dumpFeature(pw);
            } else if ("brivotro_node_info".equals(headline)) {
                reclaimer.dump(pw, headline);
            } else {
                pw.println("unknown cmd");
            }
        }
    }

    /**
     * Subscribes to the two event ids that onAction handles: 3 for app changes and 301 for config
     * reloads.
     */
    public void register() {
        AppEventBus.getInstance().register(this, 3);
        AppEventBus.getInstance().register(this, 301);
    }

    /**
     * inRange is checked first, so a switch from one camera app to another sends start and not
     * stop.
     */
    private void updateBrivotro(boolean inRange, boolean outRange) {
        if (isEnabled()) {
            if (inRange) {
                sendStartMessage();
            } else if (outRange) {
                sendStopMessage();
            }
        }
    }

    /**
     * A default of -1 means the key is unset, which lets loadSwitchConfig fall through to the
     * default.
     */
    private int readCommonSwitch() {
        return ClearConfigHelper.getInstance().getPrefInt("feature_camera_swappniess_enable", -1);
    }

    /**
     * The singleton is built on the first getInstance call, so the constructor, and with it the
     * handler thread, runs once.
     */
    @SuppressLint("StaticFieldLeak")
    private static class InstanceHolder {
        private static final BrivotroManager INSTANCE = new BrivotroManager();
    }

    private void dumpFeature(PrintWriter pw) {
        pw.println("brivotro feature: " + enabled +
                ", remain try: " + reclaimer.getRetries());
    }

    public static BrivotroManager getInstance() {
        return BrivotroManager.InstanceHolder.INSTANCE;
    }

    private int readCustomSwitch() {
        return ClearConfigHelper.getInstance().getPrefInt("custom_feature_camera_swappniess_enable", -1);
    }

    /**
     * Each meminfo value is divided by 1024 and truncated before summing. For example, 300000 and
     * 250000 give 292 + 244 = 536, which exceeds the default minimum of 500.
     */
    public static boolean hasEnoughFilePages(final int minRequire) {
        long actFilePages;
        long inactFilePages;
        long[] values = MemoryUtil.readMemInfoValues(new String[]{"Active(file):", "Inactive(file):"});
        actFilePages = values[0] / 1024;
        inactFilePages = values[1] / 1024;
        return exceedsThreshold(actFilePages + inactFilePages, minRequire);
    }

    /**
     * The test is strict, so a fileSize equal to the minimum returns false and is logged.
     */
    public static boolean exceedsThreshold(long fileSize, int minFileRequire) {
        if (fileSize > minFileRequire) {
            return true;
        }

        Logger.debugAssert("ShrinkFile", "skip to set brivotro for file pages " + fileSize +
                " less than " + minFileRequire);
        return false;
    }

    private int readProductSwitch() {
        return AppFeatureUtils.getIntSetting(AthenaContext.peekInstance().getContext(),
                "feature.athena.camera.swappniess.enable", -1);
    }

    private void handleAppSwitch(int uid, boolean inRange, boolean outRange) {
        updateBrivotro(inRange, outRange);
    }

    /**
     * Runs on the handler thread through message 2. Any exception is logged here, so it does not
     * leave handleMessage.
     */
    private void handleAppChange(Bundle data) {
        if (null == data) {
            return;
        }

        try {

            if (!isEnabled()) {
                Logger.debugIfDebugEnabled("ShrinkFile", "skip for all feature is disabled");
                return;
            }

            // Missing keys default to "" and -1, so an event without a next package or uid stops
            // at the validity check.
            String prevPackage = data.getString("pre_app_pkgname", "");
            String currPackage = data.getString("next_app_pkgname", "");
            int uid = data.getInt("next_app_uid", -1);
            if (TextUtils.isEmpty(currPackage) || uid < 0) {
                Logger.debugIfDebugEnabled("ShrinkFile", "invalid data, uid= " + uid +
                        " pkg= " + currPackage);
                return;
            }

            // Stored before the switch is handled, so a stop check queued after this sees the new
            // foreground package.
            this.currentPkg = currPackage;

            handleAppSwitch(uid, AppLists.cameraAppPackages.contains(currPackage),
                    AppLists.cameraAppPackages.contains(prevPackage));

        } catch (Exception localException) {
            Logger.debugAssert("ShrinkFile", "check action get error: " + localException);
        }
    }

    private boolean isEnabled() {
        return this.enabled;
    }

    /**
     * initConfig runs first, so the switch and ShrinkConfig values are loaded before the reclaimer
     * receives config. getLooper is called only after start, because HandlerThread creates its
     * looper on the new thread.
     */
    private BrivotroManager() {
        initConfig();

        HandlerThread handlerThread = new HandlerThread("athena_shrink_t");
        handlerThread.setPriority(Thread.MAX_PRIORITY);
        handlerThread.start();

        if (null == handler) {
            handler = new BrivotroHandler(handlerThread.getLooper());
        }

        int version = PerfServiceHelper.getKernelVersion();
        Logger.info("ShrinkFile", "kernel version: " + version);
        // Any version below 510 uses the 504 implementation.
        if (version >= 510) {
            reclaimer = new Kernel510Brivotro(config);
        } else {
            reclaimer = new Kernel504Brivotro(config);
        }
    }

    /**
     * Queues an immediate stop check on the handler thread; does nothing if the handler is
     * missing.
     */
    private void sendStopMessage() {
        if (handler != null) {
            Message msg = new Message();
            msg.what = 4;
            handler.sendMessage(msg);
        }
    }

    private void sendStartMessage() {
        if (handler != null) {
            Message msg = new Message();
            msg.what = 3;
            handler.sendMessage(msg);
        }
    }

    /**
     * A file statistic above minFileRequire leaves things as they are. For example, 400 against
     * the default of 500 sends a stop check. That check may still reschedule if hasEnoughFilePages
     * finds enough pages.
     */
    private void tryReclaim(final long fileStat) {
        if (reclaimer.isEnabled()) {
            if (exceedsThreshold(fileStat, this.config.minFileRequire)) {
                return;
            }

            sendStopMessage();
        }
    }

    /**
     * The first non-negative value wins, in this order: custom remote, product, common remote. 0
     * disables and any positive value enables. For example, custom -1 and product 0 disable the
     * feature even when common is 1. All three at -1 leave it enabled.
     */
    private void loadSwitchConfig() {
        int customRemote = readCustomSwitch();
        if (customRemote >= 0) {
            Logger.info("ShrinkFile", "get brivotro config " + customRemote + " from custom remote");
            this.enabled = (customRemote != 0);
            return;
        }

        int product = readProductSwitch();
        if (product >= 0) {
            Logger.info("ShrinkFile", "get brivotro config " + product + " from product");
            this.enabled = (product != 0);
            return;
        }

        int commonValue = readCommonSwitch();
        if (commonValue >= 0) {
            Logger.info("ShrinkFile", "get brivotro config " + commonValue + " from common remote");
            this.enabled = (commonValue != 0);
            return;
        }

        this.enabled = true;
    }

    /**
     * Also called from onAction on event 301, which runs on the caller's thread rather than the
     * handler thread.
     */
    private void initConfig() {
        loadSwitchConfig();
        this.config.loadConfig();
    }

    /**
     * Processes start (3), stop (4) and app change (2) in order on the athena_shrink_t thread.
     */
    private class BrivotroHandler extends Handler {

        BrivotroHandler(Looper paramLooper) {
            super(paramLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 3:
                    // Dropping queued stops means the 30 second timer counts from the latest
                    // start.
                    removeMessages(4);

                    // A negative result means the brivotro node cannot be used; the feature is
                    // turned off, but the stop still runs to restore the value.
                    if (reclaimer.applyBrivotro() < 0) {
                        Logger.info("ShrinkFile", "Disable brivotro feature for node is unavailable!");
                        enabled = false;
                    }

                    sendEmptyMessageDelayed(4, 30000L);
                    break;
                case 4:
                    // Removes any stop already queued, so an immediate stop and a delayed one
                    // never both run.
                    removeMessages(4);

                    // keep the lowered brivotro while a camera app stays in front and file pages remain
                    if (!TextUtils.isEmpty(currentPkg) && AppLists.cameraPackages.contains(currentPkg)
                            && hasEnoughFilePages(config.minFileRequire)) {
                        sendEmptyMessageDelayed(4, 30000L);
                        break;
                    }

                    reclaimer.reset();
                    break;
                case 2:
                    handleAppChange(msg.getData());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * App changes are forwarded as message 2 with their bundle, so state changes happen on the
     * handler thread.
     */
    @Override
    public void onAction(int cmd, Bundle data) {
        if (cmd == 3) {
            if (null != handler) {
                Message msg = new Message();
                msg.what = 2;
                msg.setData(data);
                handler.sendMessage(msg);
            }
        } else if (cmd == 301) {
            initConfig();
        }
    }
}
