/*
 * Holds one process's current memory counters, inherited from MemUsage, plus a small ring buffer
 * of earlier snapshots, and grades them against an AppMemWaterMark. updateFrom or addSnapshotFrom
 * refresh the counters, and recordCurrent or addSnapshotFrom append snapshots. judgeAbnormal
 * grades one snapshot, testing force-kill thresholds before tip thresholds. judgeLeak reports a
 * problem only when the buffer is full and every snapshot in it is abnormal. A grade is a pair:
 * the LimitType bit of the first metric over its threshold, and a level of 2 for force kill or 1
 * for tip.
 */
package com.oplus.athena.client.info.em.memory;

import android.util.ArrayMap;
import android.util.Pair;

import app.clear.MemConfig;
import app.memory2.AppMemWaterMark;
import app.memory2.MemUsage;
import app.memory2.PackageMem;

import app.util2.Logger;

import containers.RingBuffer;

import java.util.Map;

public class AppMemInfo extends MemUsage {

    // 最近的内存快照
    public RingBuffer<MemUsage> snapshotBuffer;

    public int userId;
    /**
     * -99 until a constructor that takes a uid, or updateFrom, sets it.
     */
    public int uid = -99;
    public String processName;
    public boolean foreground;

    public int detectCount = 0;

    public int checkCount = 0;

    public int warnCount = 0;

    public Map<Integer, LeakRecord> recordsByUserId = new ArrayMap<Integer, LeakRecord>();

    /**
     * Capacity comes from the force_limit_record_buffer_capacity preference, defaulting to 2, and
     * sets how many snapshots judgeLeak needs. The buffer is created only here, so judgeLeak and
     * dumpBuffer require an earlier addSnapshotFrom or recordCurrent.
     */
    private void initBuffer() {
        int capacity = MemConfig.getInstance().getPrefInt("force_limit_record_buffer_capacity", 2);
        snapshotBuffer = new RingBuffer<>(MemUsage.class, capacity);
    }

    /**
     * Overwrites this object's counters and foreground flag with those of info, then appends a new
     * MemUsage built from info to the buffer.
     */
    public void addSnapshotFrom(AppMemInfo info) {
        copyFrom(info);
        foreground = info.foreground;
        MemUsage snapshot = new MemUsage(info);
        if (snapshotBuffer == null) {
            initBuffer();
        }
        snapshotBuffer.add(snapshot);
    }

    /**
     * Appends a MemUsage built from this object's own counters, e.g. right after updateFrom has
     * refreshed them.
     */
    public void recordCurrent() {
        if (snapshotBuffer == null) {
            initBuffer();
        }
        MemUsage snapshot = new MemUsage(this);
        snapshotBuffer.add(snapshot);
    }

    public AppMemInfo(){
        //do nothing
    }

    public AppMemInfo(String pkgName, int uid) {
        this.processName = pkgName;
        this.uid = uid;
    }

    public AppMemInfo(String pkgName, int uid, int userId) {
        this.processName = pkgName;
        this.uid = uid;
        this.userId = userId;
    }

    /**
     * Name and user id come from PackageMem; updateFrom supplies the uid, foreground flag and
     * counters.
     */
    public AppMemInfo(PackageMem mInfo) {
        processName = mInfo.pkgName;
        userId = mInfo.userId;
        updateFrom(mInfo);
    }

    /**
     * A threshold of zero or less turns the check off; otherwise mem at or above it counts, e.g.
     * 2048 against 2000 is true and against 0 is false.
     */
    private boolean checkThreshold(long mem, int threshold) {
        if (threshold > 0) {
            Logger.debugIfDebugEnabled("Em", "check mem for package [" + userId + "]" + processName + ", mem=" + mem + ", threshold=" + threshold + ", foreground=" + foreground);
            
            if (mem >= threshold) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counters go through integer division by 1024 before comparison, so thresholds are in units
     * 1024 times the stored counters. The order rss, pss, ion, gpu picks the single type reported
     * when several exceed, and 0 means none. E.g. rss 2,150,400 gives 2100, which is over a
     * tipAbRss of 2000, so RSS_LIMIT (256) is returned even if pss is over as well.
     */
    public int judgeTip(MemUsage mInfo, AppMemWaterMark mWater) {
        Logger.debugIfDebugEnabled("Em", "check tip abnormal");
        if (checkThreshold(mInfo.rss / 1024, mWater.tipAbRss)) {
            return LimitType.RSS_LIMIT.getValue();
        } else if (checkThreshold(mInfo.pss / 1024, mWater.tipAbPss)) {
            return LimitType.PSS_LIMIT.getValue();
        } else if (checkThreshold(mInfo.ion / 1024, mWater.tipAbIon)) {
            return LimitType.ION_LIMIT.getValue();
        } else if (checkThreshold(mInfo.gpu / 1024, mWater.tipAbGpu)) {
            return LimitType.GPU_LIMIT.getValue();
        }

        return 0;
    }

    /**
     * Same scheme with the force-kill thresholds, except that gpu is tested before ion.
     */
    public int judgeForceKill(MemUsage mInfo, AppMemWaterMark mWater) {
        Logger.debugIfDebugEnabled("Em", "check force kill");
        if (checkThreshold(mInfo.rss / 1024, mWater.tipFkRss)) {
            return LimitType.RSS_LIMIT.getValue();
        } else if (checkThreshold(mInfo.pss / 1024, mWater.tipFkPss)) {
            return LimitType.PSS_LIMIT.getValue();
        } else if (checkThreshold(mInfo.gpu / 1024, mWater.tipFkGpu)) {
            return LimitType.GPU_LIMIT.getValue();
        } else if (checkThreshold(mInfo.ion / 1024, mWater.tipFkIon)) {
            return LimitType.ION_LIMIT.getValue();
        }

        return 0;
    }

    /**
     * Force kill takes precedence: tip thresholds are consulted only when no force-kill threshold
     * is exceeded. The result is (limit bit, 2) or (limit bit, 1), or null when both checks return
     * 0.
     */
    public Pair<Integer, Integer> judgeAbnormal(MemUsage mInfo, AppMemWaterMark mWater) {
        int limitType = LimitType.NONE.getValue();
        int abnormalType = 0;

        limitType = judgeForceKill(mInfo, mWater);
        if (limitType != 0) {
            abnormalType = 2;
        } else if ((limitType = judgeTip(mInfo, mWater)) != 0) {
            abnormalType = 1;
        }

        if (limitType != 0) {
            return Pair.create(limitType, abnormalType);
        }

        return null;
    }

    /**
     * With the default capacity, two recorded snapshots are needed before any verdict. One
     * snapshot that is not abnormal makes the result null; otherwise the pair from the last
     * element of toArray wins, so a force-kill snapshot followed by a tip snapshot yields (type,
     * 1).
     */
    public Pair<Integer, Integer> judgeLeak(AppMemWaterMark mWater) {
        Pair<Integer, Integer> ret = null;
        if (!snapshotBuffer.isFull()) {
            Logger.info("EmFL", processName + ": not enough detect count, so can't judge whether leak or not");
            return ret;
        }
            
        MemUsage[] array = snapshotBuffer.toArray();
        if (array == null || array.length <= 0) {
            return ret;
        }

        for (MemUsage snapshot : array) {
            Pair<Integer, Integer> snapshotRet = judgeAbnormal(snapshot, mWater);
            if (snapshotRet == null) {
                return null;
            }

            ret = snapshotRet;
        }

        return ret;
    }

    /**
     * Numbers snapshots from 1 in toArray order and prints raw, undivided rss and pss, e.g.
     * "buffer 1: Rss Mem: 4096Pss Mem: 2048".
     */
    public String dumpBuffer() {
        StringBuilder dump = new StringBuilder();
        MemUsage[] snapshots = snapshotBuffer.toArray();
        int index = 1;
        for (MemUsage snapshot : snapshots) {
            dump.append("buffer ").append(index).append(": ").append("Rss Mem: ").append(snapshot.rss)
                    .append("Pss Mem: ").append(snapshot.pss).append("\n");
            index += 1;
        }

        return dump.toString();
    }

    /**
     * pss comes first, then rss, ion and gpu, each divided by 1024, e.g. "1-2-0-0".
     */
    public String formatSummary() {
        return pss / 1024 + "-" + rss / 1024 + "-" + ion / 1024 + "-" + gpu / 1024;
    }

    /**
     * processName and userId are left as they are; only the constructors set them.
     */
    public void updateFrom(PackageMem mInfo) {
        foreground = mInfo.foreground;
        uid = mInfo.uid;
        MemUsage snapshot = mInfo.memUsage;
        rss = snapshot.rss;
        pss = snapshot.pss;
        ion = snapshot.ion;
        gpu = snapshot.gpu;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(processName)
                .append(", uid=").append(uid)
                .append(", userId=").append(userId)
                .append(", foreground=").append(foreground)
                .append(", cur_rss=").append(rss / 1024)
                .append(", cur_pss=").append(pss / 1024)
                .append(", cur_ion=").append(ion / 1024)
                .append(", cur_gpu=").append(gpu / 1024)
                .append(";");

        return builder.toString();
    }

    /**
     * Values are the distinct bits 256, 512, 1024 and 2048, with NONE as 0. fromValue matches
     * exactly, so a combination such as 768 returns null.
     */
    public static enum LimitType {
        NONE("NONE", 0),
        RSS_LIMIT("RSS_LIMIT", 1 << 8),
        PSS_LIMIT("PSS_LIMIT", 1 << 9),
        ION_LIMIT("ION_LIMIT", 1 << 10),
        GPU_LIMIT("GPU_LIMIT", 1 << 11);

        private String label;
        private int value;

        LimitType(String label, int value) {
            this.label = label;
            this.value = value;
        }

        @Override
        public String toString() {
            return value + "-" + label;
        }

        public int getValue() {
            return value;
        }

        public static LimitType fromValue(int value) {
            for (LimitType item : LimitType.values()) {
                if (item.value == value) {
                    return item;
                }
            }
            return null;
        }
    }

    /** 一个泄漏记录 */
    public static class LeakRecord extends MemUsage {
        public String processName;
    }
}
