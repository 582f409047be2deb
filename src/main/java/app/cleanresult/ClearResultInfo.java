/*
 * Captures one clean pass's outcome from a ClearRecord and flattens it into a Bundle: the clear
 * type, memory before and reclaimed, optional memory-guard parameters, and the killed and kept
 * process lists. The constructor copies the record's scalar fields and keeps the caller's lists as
 * they are. toBundle nests the guard parameters and each process info's own toBundle output under
 * fixed keys.
 */
package app.cleanresult;

import android.os.Bundle;

import app.athena.record.AthenaRecordBase;

import com.oplus.app.athena.ClearRecord;
import com.oplus.athena.systemservice.notify.info.clean.AthenaProcKeepInfo;
import com.oplus.athena.systemservice.notify.info.clean.AthenaProcKillInfo;

import java.util.ArrayList;
import java.util.List;

import app.util.CollectionUtils;

public class ClearResultInfo implements AthenaRecordBase {
    /**
     * The -1 defaults never survive construction, because the only constructor overwrites all
     * three scalars from the record.
     */
    public int clearType = -1;
    public List<AthenaProcKeepInfo> keepInfos = new ArrayList();
    public List<AthenaProcKillInfo> killInfos = new ArrayList();
    public ClearRecord.MemGuardParam memGuardParam;
    public long preMemSizeMb = -1;
    public long reclaimMemSizeMb = -1;

    public ClearResultInfo(ClearRecord clearRecord,
                           List<AthenaProcKillInfo> killList,
                           List<AthenaProcKeepInfo> keepList) {
        // The given lists replace the initial empty ArrayLists by reference, so the caller's list
        // objects are the ones serialized later.
        killInfos = killList;
        keepInfos = keepList;
        clearType = clearRecord.mClearType;
        preMemSizeMb = clearRecord.mPreMemSizeMB;
        reclaimMemSizeMb = clearRecord.mReclaimMemSizeMB;
        memGuardParam = clearRecord.mMemGuardParam;
    }

    /**
     * Each info serializes itself, and forEach appends in list order, so kill_info keeps the order
     * of killInfos.
     */
    private static void addKillInfo(ArrayList<Bundle> list, AthenaProcKillInfo info) {
        list.add(info.toBundle());
    }

    private static void addKeepInfo(ArrayList<Bundle> list, AthenaProcKeepInfo info) {
        list.add(info.toBundle());
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("clear_type", clearType);
        bundle.putLong("pre_mem", preMemSizeMb);
        bundle.putLong("reclaim_mem", reclaimMemSizeMb);
        // Without guard parameters the mem_guard_param key is left out rather than stored as null.
        if (memGuardParam != null) {
            Bundle guardBundle = new Bundle();
            guardBundle.putLong("trigger_mem", memGuardParam.mTriggerMemory);
            guardBundle.putLong("pur_mem", memGuardParam.mPurposeMemory);
            guardBundle.putInt("max_release_count", memGuardParam.mMaxReleaseCount);
            guardBundle.putInt("adj_threshold", memGuardParam.mAdjThreshold);
            guardBundle.putInt("appcare_threshold",
                    memGuardParam.mAppcareThreshold);
            bundle.putParcelable("mem_guard_param", guardBundle);
        }
        // When CollectionUtils.isEmpty reports the kill list empty, no kill_info key is written at
        // all rather than an empty array; keep_info below follows the same rule.
        if (!CollectionUtils.isEmpty(killInfos)) {
            ArrayList<Bundle> killInfoBundles = new ArrayList();
            killInfos.forEach(info -> addKillInfo(killInfoBundles, info));
            bundle.putParcelableArrayList("kill_info", killInfoBundles);
        }
        if (!CollectionUtils.isEmpty(keepInfos)) {
            ArrayList<Bundle> keepInfoBundles = new ArrayList();
            keepInfos.forEach(info -> addKeepInfo(keepInfoBundles, info));
            bundle.putParcelableArrayList("keep_info", keepInfoBundles);
        }
        return bundle;
    }
}
