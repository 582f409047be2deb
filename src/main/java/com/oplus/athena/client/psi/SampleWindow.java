/*
 * Keeps recent pressure levels with their uptime timestamps and computes a time-weighted average
 * over a recent span. add drops samples older than the horizon before storing a new one, and
 * average checks the sample count and caps the span before calling weightedAverage.
 */
package com.oplus.athena.client.psi;

import android.os.SystemClock;

import app.util2.Logger;

import containers.TimedRingBuffer;

public class SampleWindow {
    private final long horizonMs;
    private long initialDelta = 100;

    protected TimedRingBuffer<Integer> samples;

    public SampleWindow(int initialSize, long horizonMs) {
        this.horizonMs = horizonMs;
        this.samples = new TimedRingBuffer<>(Integer.class, initialSize);
    }

    public void add(int level) {
        long nowTime = SystemClock.uptimeMillis();
        // clear expired value
        samples.dropBefore(nowTime - horizonMs);
        samples.add(nowTime, level);
    }

    /**
     * Both arguments are offsets from now, so this is how long a sample's value held until the
     * next newer sample.
     */
    private float weight(long delta, long previous) {
        return previous - delta;
    }

    /**
     * Example with now 1000 and a 3000 horizon: samples at 1000 and 500 get weights 100
     * (initialDelta, for the newest) and 500, so levels 30 and 20 give 13000/600, about 21.7. The
     * oldest sample in range has its time clamped to the span start, so it is weighted only from
     * there. Returns -1 when empty.
     */
    public float weightedAverage(long now, long horizonMillis) {
        int N = samples.size();
        if (N == 0) {
            Logger.error("CommonAction", "calculateAmbientLux: No ambient light readings available");
            return -1f;
        }
        long limit = now - horizonMillis;
        int startIndex = 0;
        for (int i = 0; i < N - 1 && samples.getTime(i + 1) <= limit; i++) {
            startIndex = i + 1;
        }
        float numerator = 0.0f;
        float denominator = 0.0f;
        long previTime = initialDelta;
        for (int i = N - 1; i >= startIndex; i--) {
            long time = samples.getTime(i);
            if (i == startIndex && time < limit) {
                time = limit;
            }
            long interval = time - now;
            float weight = weight(interval, previTime);
            float value = samples.getValue(i);
            numerator += (value * weight);
            denominator += weight;
            previTime = interval;
        }
        return numerator / denominator;
    }

    /**
     * Returns 0 with fewer than minSampleSize samples, and never looks back further than
     * horizonMs.
     */
    public float average(int minSampleSize, long horizonMillis) {
        if (samples.size() < minSampleSize) {
            return 0f;
        }
        long horizon = horizonMillis > this.horizonMs ? this.horizonMs : horizonMillis;
        long nowMs = SystemClock.uptimeMillis();
        return weightedAverage(nowMs, horizon);
    }
}
