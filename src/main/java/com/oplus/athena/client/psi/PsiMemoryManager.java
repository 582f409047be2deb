/*
 * Turns memory pressure events into requests to free memory. The constructor starts a handler
 * thread, builds a SampleWindow from config, registers a listener that moves each detector
 * callback onto that thread, and looks up the remote service there. handlePressure reads memory
 * counters by their meminfo keys and swap sizes, records the level, informs BrivotroManager, and
 * for high levels compares the recent weighted average level and memory figures with config
 * thresholds before asking the service for the "psi" scene action. startMonitoring and
 * stopMonitoring forward to the detector only when /proc/pressure/memory exists.
 */
package com.oplus.athena.client.psi;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.util.Pair;

import com.oplus.osense.IOsenseResManager;

import app.boot.ProcessCacheManager;

import app.clear.ClearConfigHelper;

import app.memory3.DcsStatistics;

import app.shrink.BrivotroManager;

import app.util2.AppLists;

import app.util2.Logger;

import memory.MemoryUtil;

import quarilor.QuarilorManagerHolder;

import java.io.File;
import java.util.List;

public class PsiMemoryManager {
    /**
     * Pressure handling and service lookups are posted here, so they run one after another on the
     * psi_handler thread.
     */
    private final Handler handler;
    private ProcessCacheManager processInfo;
    private final LowMemDetector detector;
    private final SampleWindow sampleWindow;
    private IOsenseResManager quarilorService = null;
    private int retryCount = 0;

    public PsiMemoryManager(ProcessCacheManager processCacheManager, Context context) {
        Context applicationContext = context.getApplicationContext();
        this.processInfo = processCacheManager;
        HandlerThread thread = new HandlerThread("psi_handler");
        thread.start();
        this.handler = new Handler(thread.getLooper());

        // Defaults are a 100-slot buffer and a 10 second horizon; the horizon also caps how far
        // back any later average can look.
        int initSize = ClearConfigHelper.getInstance().getPrefInt("psi_pressure_init_buffer_size", 100);
        long horizontMillis = ClearConfigHelper.getInstance().getPrefLong("psi_pressure_horizon_millis", 10 * 1000L);
        sampleWindow = new SampleWindow(initSize, horizontMillis);

        detector = new LowMemDetector();
        detector.addListener(new LowMemDetector.PressureListener() {
            private void handle(PsiThreshold threshold) {
                handlePressure(threshold);
            }

            @Override
            public void onPressure(PsiThreshold psiThreshold) {
                // The detector calls this on its own thread while holding its lock; posting
                // returns at once and lets handlePressure run on the handler thread instead.
                handler.post(() -> handle(psiThreshold));
            }
        });
        // Looks up the service on the handler thread. It retries once a second, up to 100 times,
        // and the service is cleared and looked up again when its binder dies.
        handler.post(new Runnable() {
            // Runs from the binder death callback: resets the retry count and posts this same
            // lookup again, giving a fresh 100 tries.
            private void clearService() {
                quarilorService = null;
                retryCount = 0;
                handler.post(this);
            }

            @Override
            public void run() {
                quarilorService = QuarilorManagerHolder.getManager();
                if (quarilorService == null) {
                    if (retryCount < 100) {
                        retryCount++;
                        handler.postDelayed(this, 1000);
                    }
                    // Logged on every failed attempt, including the last one after retries run
                    // out.
                    Logger.infoAssert("CommonAction", "getQuariLorService... service is null ");
                } else {
                    try {
                        quarilorService.asBinder()
                                .linkToDeath(() -> clearService(), 0);
                    } catch (RemoteException ex) {
                        Logger.errorThrowable("CommonAction", "osenseservice died", ex);
                        quarilorService = null;
                    }
                }
            }
        });
    }

    private boolean isReleaseAllowed(int level) {
        return false;
    }

    public void handlePressure(PsiThreshold psiThreshold) {
        final String[] infoKeys = new String[]{
                "MemAvailable:",    //index 0
                "MemFree:",         //index 1
                "AnonPages:",       //index 2
                "Cached:",          //index 3
                "Active(file):",    //index 4
                "Inactive(file):",  //index 5
                "IonTotalUsed:",    //index 6
                "GPUTotalUsed:"     //index 7
        };
        // Values come back in the order of infoKeys, so the indexes below must stay in step with
        // that array.
        long[] memInfo = MemoryUtil.readMemInfoValues(infoKeys);
        // Raw values are in kB, so dividing by 1024 gives MB.
        long availableMemMb = memInfo[0] / 1024;
        long freeMemMb = memInfo[1] / 1024;
        long anonmapping = memInfo[2] / 1024;
        long cachedMemMb = memInfo[3] / 1024;
        long activefile = memInfo[4] / 1024;
        long inactivefile = memInfo[5] / 1024;
        long ionTotalMb = memInfo[6] / 1024;
        long gpuTotalMb = memInfo[7] / 1024;

        // Index 0 is total swap and index 1 is used swap, both in MB.
        int[] swapSizes = MemoryUtil.getSwapSizesMb();
        int swapTotalMb = swapSizes[0];
        int swapUsedMb = swapSizes[1];
        // e.g. 1000 MB total and 300 MB used gives 70. With no swap it is 0.
        int freeSwapPercent = swapTotalMb > 0 ? (100 - (swapUsedMb * 100 / swapTotalMb)) : 0;
        int level = psiThreshold.mPressureLevel;

        isReleaseAllowed(level);

        // The level is stored before the release check below, so the average keeps getting samples
        // even while releasing is turned off.
        sampleWindow.add(level);

        boolean canRelease = ClearConfigHelper.getInstance().getPrefBoolean("psi_pressure_can_release_memory", true);
        if (!canRelease) {
            return;
        }

        Pair<String, Integer> prevPackage = processInfo.getPreviousApp();

        // Passes free memory and file-backed pages (active plus inactive) in MB, e.g. 400 and 900
        // give 1300; this happens on every event while releasing is on.
        BrivotroManager.getInstance().onPressure(level, prevPackage.first, freeMemMb, activefile + inactivefile);

        // Levels below 22 only log their figures and return; this cut-off is fixed and does not
        // follow the config threshold read below.
        if (level < 22) {
            Logger.info("CommonAction", level + "," +
                    availableMemMb + "," + freeMemMb + "," +
                    swapUsedMb + "," + swapTotalMb + "," + freeSwapPercent + "," +
                    ionTotalMb + "," + gpuTotalMb + "," +
                    anonmapping + "," + cachedMemMb + "," + activefile + "," + inactivefile);
            return;
        }

        int minSampleSize = ClearConfigHelper.getInstance().getPrefInt("psi_pressure_min_sample_size", 3);
        long sampleInterval = ClearConfigHelper.getInstance().getPrefLong("psi_pressure_sample_interval", 3000L);

        // Averages levels over the last sampleInterval ms, capped at the window horizon, e.g. 3000
        // under a 10000 horizon stays 3000; with fewer than minSampleSize stored samples it gives
        // 0, below either default threshold.
        float avgPressure = sampleWindow.average(minSampleSize, sampleInterval);
        int minThreshold;
        // When the previous app is a camera app the average only has to reach 12 by default
        // instead of 22.
        if (AppLists.cameraAppPackages.contains(prevPackage.first)) {
            minThreshold = ClearConfigHelper.getInstance().getPrefInt("psi_pressure_camera_on_trigger_threshold", 12);
        } else {
            minThreshold = ClearConfigHelper.getInstance().getPrefInt("psi_pressure_on_trigger_threshold", 22);
        }

        DcsStatistics.getInstance().recordPsiPressure(level, availableMemMb, avgPressure);
        Logger.info("CommonAction", level + "," +
                availableMemMb + "," + freeMemMb + "," +
                swapUsedMb + "," + swapTotalMb + "," + freeSwapPercent + "," +
                ionTotalMb + "," + gpuTotalMb + "," +
                anonmapping + "," + cachedMemMb + "," + activefile + "," + inactivefile + "," +
                avgPressure + "," + minThreshold);
        // Needs both a high enough average and at least one memory sign: available at most 3000
        // MB, free at most 200 MB, or swap used at least 80 percent, e.g. 850 of 1000 MB gives 85
        // and triggers.
        if (avgPressure >= minThreshold) {
            try {
                long availMemThreshold = ClearConfigHelper.getInstance().getPrefLong("psi_trigger_avail_mem_threshold", 3000L);
                long freeMemThreshold = ClearConfigHelper.getInstance().getPrefLong("psi_trigger_free_mem_threshold", 200L);
                int swapUsedPercentThreshold = ClearConfigHelper.getInstance().getPrefInt("psi_trigger_used_swap_percent_threshold", 80);
                if (availableMemMb <= availMemThreshold ||
                        freeMemMb <= freeMemThreshold ||
                        (swapTotalMb > 0 && swapUsedMb * 100 / swapTotalMb >= swapUsedPercentThreshold)) {
                    Bundle param = new Bundle();
                    param.putLong("availMem", availableMemMb);
                    param.putLong("freeMem", freeMemMb);
                    param.putLong("usedSwapPercent", freeSwapPercent);
                    quarilorService.athenaReqSceneAction("psi", param);
                    Logger.info("CommonAction", "psi releaseMemory:" + availableMemMb + "," + freeMemMb + "," + freeSwapPercent);
                }
            } catch (Exception e) {
                // Any exception here, including one from the remote call, is logged and the event
                // ends without a retry.
                Logger.error("CommonAction", "failed to athenaReqSceneAction: " + e);
            }
        }
    }

    public void startMonitoring(List<PsiThreshold> thresholds) {
        // The kernel exposes memory pressure through this file only when pressure stall
        // information is supported, so without it the detector is never started.
        if (!new File("/proc/pressure/memory").exists()) {
            Logger.error("CommonAction", "pressure_memory is not exist");
            return;
        }
        detector.start(thresholds);
        Logger.info("CommonAction", "pressure_memory start, isAvailable:" + detector.isAvailable());
    }

    public void stopMonitoring() {
        if (!new File("/proc/pressure/memory").exists()) {
            Logger.error("CommonAction", "pressure_memory is not exist");
            return;
        }
        Logger.info("CommonAction", "pressure_memory stop");
        detector.stop();
    }
}
