/*
 * Watches memory pressure through a native library and passes each reported level to registered
 * listeners from its own thread. start hands the threshold list to nativeInit and, only if that
 * returns 0, starts a thread that blocks in nativeWaitForPressure and maps each returned level
 * back to a configured threshold; stop calls nativeDestroy. A shared lock guards the listener
 * list, and listeners are called while it is held. The native library is loaded when the class is
 * first initialized.
 */
package com.oplus.athena.client.psi;

import app.util.CollectionUtils;

import app.util2.Logger;

import java.util.ArrayList;
import java.util.List;

public final class LowMemDetector {

    public interface PressureListener {
        void onPressure(PsiThreshold threshold);
    }

    /**
     * Returned by findThreshold when no configured threshold has the reported level, so listeners
     * get an object with all fields 0 rather than null.
     */
    private static final PsiThreshold DEFAULT_THRESHOLD = new PsiThreshold(0, 0, 0);

    private PressureThread detectorThread;
    /**
     * Set true only after nativeInit succeeds, and cleared by stop or when the wait loop receives
     * -1; start and stop use it to refuse repeated calls.
     */
    private boolean available;
    private int lastPressureLevel;
    private final List<PsiThreshold> thresholds = new ArrayList<>();
    private final Object lock = new Object();
    private final List<PressureListener> listeners = new ArrayList<>();

    public LowMemDetector() {

    }

    private native int nativeInit(PsiThreshold[] psiThreshold);

    private native int nativeDestroy();

    private native int nativeWaitForPressure();

    public void addListener(PressureListener listener) {
        if (listener == null) {
            Logger.warn("LowMemDetector", "not to add null listener");
            return;
        }
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    /**
     * Returns the first threshold with a matching level, so with duplicate levels later entries
     * are never returned.
     */
    public PsiThreshold findThreshold(int level) {
        for (PsiThreshold thres : thresholds) {
            if (thres.mPressureLevel == level) {
                return thres;
            }
        }
        return DEFAULT_THRESHOLD;
    }

    /**
     * Keeps a copy of the list for findThreshold, then passes it to nativeInit as an array; a null
     * or empty list returns -1 without calling native code. The native result is passed back, and
     * start treats only 0 as success.
     */
    public int initThresholds(List<PsiThreshold> thresholds) {
        if (CollectionUtils.isEmpty(thresholds)) {
            Logger.error("LowMemDetector", "psithreshold list is null");
            return -1;
        }
        this.thresholds.clear();
        this.thresholds.addAll(thresholds);
        PsiThreshold[] thresholdList = new PsiThreshold[thresholds.size()];

        Logger.info("LowMemDetector", "LowMemThread init");
        thresholds.toArray(thresholdList);
        return nativeInit(thresholdList);
    }

    public boolean isAvailable() {
        return available;
    }

    public void start(List<PsiThreshold> thresholds) {
        if (available) {
            Logger.warn("LowMemDetector", "current is available, repeat to start");
            return;
        }
        // A new thread object is built on each start because a Thread can be started only once; it
        // is started only if init succeeds.
        detectorThread = new PressureThread("low_mem_detector");
        if (initThresholds(thresholds) != 0) {
            available = false;
            return;
        }
        available = true;

        Logger.info("LowMemDetector", "LowMemThread start");
        detectorThread.start();
    }

    public void stop() {
        if (!available) {
            Logger.warn("LowMemDetector", "current is not available, not to stop");
            return;
        }
        // On a nonzero result the detector stays available and keeps its thresholds.
        if (nativeDestroy() == 0) {
            thresholds.clear();
            available = false;
        } else {
            Logger.error("LowMemDetector", "destroy is invalid");
        }
    }

    private final class PressureThread extends Thread {
        PressureThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            while (true) {
                int level = nativeWaitForPressure();
                // -1 ends the loop and the thread, and marks the detector unavailable.
                if (level == -1) {
                    available = false;
                    return;
                }
                // apply lock to listeners
                synchronized (lock) {
                    lastPressureLevel = level;
                    PsiThreshold thres = findThreshold(level);
                    if (thres != null) {
                        // Listeners run on this thread while the lock is held, so a slow listener
                        // delays the next wait and blocks addListener.
                        for (PressureListener listener : listeners) {
                            listener.onPressure(thres);
                        }
                    }
                }
            }
        }
    }

    static {
        System.loadLibrary("com_oplus_athena_client_psi_LowMemDetector");
    }
}
