/*
 * Builds and updates one row of per-package abnormal-memory statistics from an AppMemInfo snapshot
 * and turns it into ContentValues keyed by the DCS column names in the field comments. The
 * AppMemInfo constructor starts a row: it counts the first event and captures the "first" memory
 * strings, then copies them into the "last" ones. Each later event goes through mergeRecord on the
 * same object, which bumps one counter, refreshes the "last" strings and available memory, and
 * replaces the per-process records. toContentValues and toString only read the fields.
 */
package abnormal.memory;

import android.content.ContentValues;
import android.os.SystemClock;
import android.util.ArrayMap;

import com.oplus.athena.client.action.em.MemoryInfoUtils;
import com.oplus.athena.client.info.em.memory.AppMemInfo;
import com.oplus.athena.client.info.em.memory.AppMemInfo.LeakRecord;

import app.util.CommonUtils;
import app.util2.Logger;
import memory.MemoryUtil;

import java.util.Map;

/**
 * DCS record of a force-limited package, built from {@link AppMemInfo}.
 */
public class ForceLimitPkgDcsInfo {
    /**
     * Stays -1 unless the AppMemInfo constructor gets past its validity check and assigns a
     * generated request id.
     */
    public long adId = -1L;// ab_id
    public long leakType = -1L; // leak_type

    /***For AppMemInfo***/
    public int uid = -1;// uid
    /**
     * Kept on the object but not written by toContentValues.
     */
    public int userId = 0;
    public String pkg = null;// pkg
    /**
     * record died info.
     */
    public boolean died = false; // is_died

    /**
     * Set once from the number of entries in recordsByUserId at construction; mergeRecord does not
     * change it.
     */
    public int procCnt = 0; // ab_procs_cnt
    public int fgAbTipsCnt = 0;// fg_ab_tips_cnt
    public int fgAbKillTipsCnt = 0;// fg_ab_kill_tips_cnt
    public int fgAbUninstallTipsCnt = 0;// fg_ab_uninstall_tips_cnt
    public int bgPerAbTipsCnt = 0;// bg_perceptible_ab_tips_cnt
    public int bgPerAbKillTipsCnt = 0;// bg_perceptible_ab_kill_tips_cnt
    public int bgPerAbUninstallTipsCnt = 0;// bg_perceptible_ab_uninstall_tips_cnt
    public int bgImperAbKillCnt = 0;// bg_imperceptible_ab_kill_cnt
    public long createTime = 0L;// create_time
    public long lastUpdateTime = 0L; // last_update_time
    public long firstAbAvailMem = 0L;// first_ab_available_memory
    public long lastAbAvailMem = 0L;// last_ab_available_memory
    public long confirmTime = 0L;// confirm_time

    /**
     * Written by buildFirstMemInfo as "[summary]", while the last_* strings written by
     * buildLastMemInfo carry a "pkg_mem=" or "proc_mem=" prefix.
     */
    public String firstAbPkgMemInfo = null; // first_ab_memory_into
    public String lastAbPkgMemInfo = null; // last_ab_memory_into

    public String firstAbProcMemInfo = null; // first_procs_ab_memory_into
    public String lastAbProcMemInfo = null; // last_procs_ab_memory_into

    /**
     * Keyed as AppMemInfo.recordsByUserId is; putAll copies references, so the LeakRecord objects
     * are shared with the source AppMemInfo. Not written by toContentValues.
     */
    public Map<Integer, LeakRecord> procMemRecords = new ArrayMap<>();

    /**
     * Folds a new event into an existing row. At most one counter rises per call, chosen by the
     * pair (detectCount, eventType). For example (0, 4) raises bgImperAbKillCnt, and (0, 2) raises
     * bgPerAbKillTipsCnt. A kill event (4) with detectCount 1 or 2 raises none.
     */
    public static void mergeRecord(ForceLimitPkgDcsInfo oldRecord,
                                   AppMemInfo newRecord,
                                   int eventType) {
        Logger.debugAssert("EmFL", "merge forceLimitPkgRecord"
                + ",  oldRecord =" + oldRecord
                + ", newRecord = " + newRecord
                + ", eventType =" + eventType);
        // With a null argument nothing is changed, not even lastUpdateTime.
        if (oldRecord == null || newRecord == null) {
            Logger.warn("EmFL", "merge forceLimitPkgRecord to DCS fail. oldRecord =" + oldRecord + ", newRecord = " + newRecord);
            return;
        }

        oldRecord.lastUpdateTime = System.currentTimeMillis();
        oldRecord.lastAbAvailMem = MemoryUtil.getAvailableMemoryMb();
        buildLastMemInfo(oldRecord, newRecord);
        // Clear before putAll so that processes missing from the new snapshot do not remain from
        // an earlier event.
        oldRecord.procMemRecords.clear();
        oldRecord.procMemRecords.putAll(newRecord.recordsByUserId);

        // Detect state 2: foreground; 1 or 0: background perceptible; 0: background imperceptible.
        // Event type 1: tips; 2: kill tips; 3: uninstall tips; 4: kill.
        oldRecord.fgAbTipsCnt = ((newRecord.detectCount == 2)
                && (eventType == 1)) ? oldRecord.fgAbTipsCnt + 1 : oldRecord.fgAbTipsCnt;
        oldRecord.fgAbKillTipsCnt = ((newRecord.detectCount == 2)
                && (eventType == 2)) ? oldRecord.fgAbKillTipsCnt + 1 : oldRecord.fgAbKillTipsCnt;
        oldRecord.fgAbUninstallTipsCnt = ((newRecord.detectCount == 2)
                && (eventType == 3)) ? oldRecord.fgAbUninstallTipsCnt + 1 : oldRecord.fgAbUninstallTipsCnt;

        oldRecord.bgPerAbTipsCnt = (((newRecord.detectCount == 1)
                || (newRecord.detectCount == 0))
                && (eventType == 1)) ? oldRecord.bgPerAbTipsCnt + 1 : oldRecord.bgPerAbTipsCnt;
        oldRecord.bgPerAbKillTipsCnt = (((newRecord.detectCount == 1)
                || (newRecord.detectCount == 0))
                && (eventType == 2)) ? oldRecord.bgPerAbKillTipsCnt + 1 : oldRecord.bgPerAbKillTipsCnt;
        oldRecord.bgPerAbUninstallTipsCnt = (((newRecord.detectCount == 1)
                || (newRecord.detectCount == 0))
                && (eventType == 3)) ? oldRecord.bgPerAbUninstallTipsCnt + 1 : oldRecord.bgPerAbUninstallTipsCnt;

        oldRecord.bgImperAbKillCnt = ((newRecord.detectCount == 0)
                && (eventType == 4)) ? oldRecord.bgImperAbKillCnt + 1 : oldRecord.bgImperAbKillCnt;
    }

    /**
     * Renders the package summary and at most 15 process entries, in map iteration order, each as
     * "suffix#short " inside brackets. With 20 records only the first 15 appear; with none the
     * result is "[]". On invalid input both first strings stay null.
     */
    private void buildFirstMemInfo(AppMemInfo mem) {
        if (mem == null || mem.processName == null) {
            Logger.debugAssert("EmJail", "invalid info: " + mem);
            return;
        }

        final StringBuilder p1 = new StringBuilder(); // pkgMem
        final StringBuilder p2 = new StringBuilder(); // procMem

        final StringBuilder p1pre = p1.append("[").append(mem.formatSummary()).append("]");
        p2.append("[");
        // Caps the process list length in the string; a trailing space always precedes the closing
        // bracket when any entry is written.
        int len = Math.min(15, mem.recordsByUserId.size());
        int pos = 0;
        for (Map.Entry<Integer, LeakRecord> entry : mem.recordsByUserId.entrySet()) {
            p2.append(CommonUtils.getSuffix(entry.getValue().processName)).append("#");
            p2.append(entry.getValue().toShortString()).append(" ");
            pos++;
            if (pos >= len) {
                break;
            }
        }
        final StringBuilder p2builder = p2.append("]");
        firstAbPkgMemInfo = p1pre.toString();
        firstAbProcMemInfo = p2builder.toString();
    }

    /**
     * Same layout as buildFirstMemInfo with "pkg_mem=" and "proc_mem=" prefixes, written into the
     * given row. It also requires dcsInfo.pkg to be non-null, so a row from the no-arg constructor
     * keeps its old last strings.
     */
    private static void buildLastMemInfo(ForceLimitPkgDcsInfo dcsInfo, AppMemInfo mem) {
        if (dcsInfo == null || dcsInfo.pkg == null || mem == null || mem.processName == null) {
            Logger.debugAssert("EmJail", "invalid info: " + mem);
            return;
        }

        final StringBuilder p1 = new StringBuilder(); // pkgMem
        final StringBuilder p2 = new StringBuilder(); // procMem

        final StringBuilder p1pre = p1.append("pkg_mem=[").append(mem.formatSummary()).append("]");
        p2.append("proc_mem=[");
        int len = Math.min(15, mem.recordsByUserId.size());
        int pos = 0;
        for (Map.Entry<Integer, LeakRecord> entry : mem.recordsByUserId.entrySet()) {
            p2.append(CommonUtils.getSuffix(entry.getValue().processName)).append("#");
            p2.append(entry.getValue().toShortString()).append(" ");
            pos++;
            if (pos >= len) {
                break;
            }
        }
        final StringBuilder p2builder = p2.append("]");
        dcsInfo.lastAbPkgMemInfo = p1pre.toString();
        dcsInfo.lastAbProcMemInfo = p2builder.toString();
    }

    public ForceLimitPkgDcsInfo() {
    }

    /**
     * On null input or a null processName the object is still created but keeps every default, for
     * example adId -1 and pkg null.
     */
    public ForceLimitPkgDcsInfo(AppMemInfo mem, int eventType) {
        if (mem == null || mem.processName == null) {
            Logger.debugAssert("EmJail", "invalid info: " + mem);
            return;
        }
        Logger.info("ForceLimitPkgDcsInfo", "ForceLimitPkgRecord convert to ForceLimitPkgDcsInfo");

        this.adId = MemoryInfoUtils.generateRequestId();
        this.uid = mem.uid;
        this.userId = mem.userId;
        // leakType takes mem.checkCount, not a separate leak field.
        this.leakType = mem.checkCount;
        this.pkg = mem.processName;
        this.procCnt = mem.recordsByUserId.size();
        this.died = false;

        // createTime and lastUpdateTime use wall-clock millis, while confirmTime uses
        // elapsedRealtime since boot, so the two kinds of values cannot be compared directly.
        this.createTime = System.currentTimeMillis();
        this.confirmTime = SystemClock.elapsedRealtime();
        this.lastUpdateTime = this.createTime;

        // Each counter starts at 1 only for the matching (detectCount, eventType) pair and at 0
        // otherwise, using the same rules as mergeRecord.
        this.fgAbTipsCnt = ((mem.detectCount == 2)
                && (eventType == 1)) ? 1 : 0;
        this.fgAbKillTipsCnt = ((mem.detectCount == 2)
                && (eventType == 2)) ? 1 : 0;
        this.fgAbUninstallTipsCnt = ((mem.detectCount == 2)
                && (eventType == 3)) ? 1 : 0;

        this.bgPerAbTipsCnt = (((mem.detectCount == 1)
                || (mem.detectCount == 0))
                && (eventType == 1)) ? 1 : 0;
        this.bgPerAbKillTipsCnt = (((mem.detectCount == 1)
                || (mem.detectCount == 0))
                && (eventType == 2)) ? 1 : 0;
        this.bgPerAbUninstallTipsCnt = (((mem.detectCount == 1)
                || (mem.detectCount == 0))
                && (eventType == 3)) ? 1 : 0;

        this.bgImperAbKillCnt = (mem.detectCount == 0)
                && (eventType == 4) ? 1 : 0;

        // Must run before the copies below, which make the last strings equal to the first ones
        // until the first merge.
        buildFirstMemInfo(mem);
        this.lastAbPkgMemInfo = this.firstAbPkgMemInfo;
        this.lastAbProcMemInfo = this.firstAbProcMemInfo;

        this.procMemRecords.putAll(mem.recordsByUserId);

        this.firstAbAvailMem = MemoryUtil.getAvailableMemoryMb();
        this.lastAbAvailMem = this.firstAbAvailMem;
        // Reassigned after the memory query, so confirmTime is the later of the two
        // elapsedRealtime readings.
        this.confirmTime = SystemClock.elapsedRealtime();
    }

    /**
     * Converts this record to ContentValues keyed by column name.
     */
    public ContentValues toContentValues() {
        Logger.debugAssert("ForceLimitPkgDcsInfo", "ForceLimitPkgDcsInfo toContentValues");
        ContentValues ab_id_attr = new ContentValues();
        ab_id_attr.put("ab_id", adId);
        ab_id_attr.put("leak_type", leakType);
        ab_id_attr.put("uid", uid);
        ab_id_attr.put("pkg", pkg);
        ab_id_attr.put("ab_procs_cnt", procCnt);
        // The boolean is stored as 1 or 0.
        ab_id_attr.put("is_died", died ? 1 : 0);
        ab_id_attr.put("fg_ab_tips_cnt", fgAbTipsCnt);
        ab_id_attr.put("fg_ab_kill_tips_cnt", fgAbKillTipsCnt);
        ab_id_attr.put("fg_ab_uninstall_tips_cnt", fgAbUninstallTipsCnt);
        ab_id_attr.put("bg_perceptible_ab_tips_cnt", bgPerAbTipsCnt);
        ab_id_attr.put("bg_perceptible_ab_kill_tips_cnt", bgPerAbKillTipsCnt);
        ab_id_attr.put("bg_perceptible_ab_uninstall_tips_cnt", bgPerAbUninstallTipsCnt);
        ab_id_attr.put("bg_imperceptible_ab_kill_cnt", bgImperAbKillCnt);
        ab_id_attr.put("create_time", createTime);
        ab_id_attr.put("last_update_time", lastUpdateTime);
        ab_id_attr.put("first_ab_available_memory", firstAbAvailMem);
        ab_id_attr.put("last_ab_available_memory", lastAbAvailMem);
        ab_id_attr.put("first_ab_memory_into", firstAbPkgMemInfo);
        ab_id_attr.put("last_ab_memory_into", lastAbPkgMemInfo);
        ab_id_attr.put("first_procs_ab_memory_into", firstAbProcMemInfo);
        ab_id_attr.put("last_procs_ab_memory_into", lastAbProcMemInfo);
        ab_id_attr.put("confirm_time", confirmTime);
        return ab_id_attr;
    }

    @Override
    public String toString() {
        // Only createTime and lastUpdateTime are formatted; confirmTime is printed as raw elapsed
        // millis.
        return CommonUtils.formatTime(this.createTime)
                + ", ad_id=" + this.adId
                + ", leak_type=" + this.leakType
                + ", uid=" + this.uid
                + ", pkg=" + this.pkg
                + ", died=" + this.died
                + ", proc_cnt=" + this.procCnt
                + ", fgAbTipsCnt=" + this.fgAbTipsCnt
                + ", fgAbKillTipsCnt=" + this.fgAbKillTipsCnt
                + ", fgAbUninstallTipsCnt=" + this.fgAbUninstallTipsCnt
                + ", bgPerAbTipsCnt=" + this.bgPerAbTipsCnt
                + ", bgPerAbKillTipsCnt=" + this.bgPerAbKillTipsCnt
                + ", bgPerAbUninstallTipsCnt=" + this.bgPerAbUninstallTipsCnt
                + ", bgImperAbKillCnt=" + this.bgImperAbKillCnt
                + ", firstAbPkgMemInfo[rss-pss-ion-gpu]=" + this.firstAbPkgMemInfo
                + ", lastAbPkgMemInfo[rss-pss-ion-gpu]=" + this.lastAbPkgMemInfo
                + ", lastUpdateTime=" + CommonUtils.formatTime(this.lastUpdateTime)
                + ", firstAbAvailMem=" + this.firstAbAvailMem
                + ", lastAbAvailMem=" + this.lastAbAvailMem
                + ", firstAbProcMemInfo[rss-pss-ion-gpu]=" + this.firstAbProcMemInfo
                + ", lastAbProcMemInfo[rss-pss-ion-gpu]=" + this.lastAbProcMemInfo
                + ", confirmTime=" + this.confirmTime;
    }
}
