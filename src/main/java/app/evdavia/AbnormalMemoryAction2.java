/*
 * Kills queued processes whose strategy equals type, with all kills, records and reports going
 * through the AbnormalMemoryAction it is given. Entries with a ProcDetailInfo are treated as Java
 * processes and filtered first; entries with only a positive pid are treated as native and killed
 * directly. Each handled entry's infos get KILL or a skip status, and a delayed follow-up posted
 * on the Handler re-reads available memory using the same ClearRecord and KeepRecord.
 */
package app.evdavia;

import android.content.Context;
import android.os.Handler;

import com.oplus.app.athena.ClearRecord;
import com.oplus.app.athena.KeepRecord;
import com.oplus.app.athena.ProcDetailInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import abnormal.memory.JailStatus;
import app.athena.action.AbnormalMemoryAction;
import app.athena.action.ProcClearPolicy;
import app.athena.action.ProcessFilterRules;
import app.clear.ClearConfigHelper;
import app.clear.MemConfig;
import app.dcs.SpecialClearStatistics;
import app.helper.NativeMethodWrapper;
import memory.MemoryUtil;
import app.util2.AppLists;
import app.util2.Logger;

public class AbnormalMemoryAction2 extends AbnormalAction {

    private Handler handler;
    private ProcessFilterRules filterRules;
    private ProcClearPolicy clearPolicy;

    private AbnormalMemoryAction action;

    public AbnormalMemoryAction2(Context context, Handler h, AbnormalMemoryAction action,
            int type, ProcessFilterRules filterRules, ProcClearPolicy policy) {
        super(type);
        this.handler = h;
        this.action = action;
        this.filterRules = filterRules;
        this.clearPolicy = policy;
    }

    // Maps a keep type from KeepRecord to the status code of a skipped process
    private int skipReason(final int keepType) {
        // Types 0 and 15 are the keys execute puts its foreground skip list under; 6 and 37 both
        // give SKIP_WHITELIST, and any unlisted type, for example 5, gives SKIP_OTHER.
        switch (keepType) {
            case 0:
            case 15:
                return JailStatus.SKIP_FOREGROUND.getCode();
            case 26:
                return JailStatus.SKIP_RECENT.getCode();
            case 6:
                return JailStatus.SKIP_WHITELIST.getCode();
            case 2:
                return JailStatus.SKIP_AUDIO.getCode();
            case 37:
                return JailStatus.SKIP_WHITELIST.getCode();
            default:
                return JailStatus.SKIP_OTHER.getCode();
        }
    }

    /**
     * Runs on the Handler after the delay and kills nothing: it hands the memory available now,
     * with the record built from prevMem, to computeReclaimed, then notifies with both records.
     */
    private void executeKill(ClearRecord record, KeepRecord keep, final int totalCall, final long prevMem) {
        final long currentMem = MemoryUtil.getAvailableMemoryMb();
        this.action.computeReclaimed(record, currentMem);
        this.action.notifyRecordsChanged(0, record, keep);

        // Statistics go out only if at least one kill was issued; a null SpecialClearStatistics
        // instance is logged and the upload skipped.
        if (totalCall != 0) {
            Logger.debugAssert("AbnormalMemoryAction", "total call " + totalCall + " count to kill");
            SpecialClearStatistics dcs = SpecialClearStatistics.getInstance();
            if (dcs != null) {
               dcs.uploadAbnormalReleaseMem(prevMem, currentMem);
               dcs.onClearRecord(this.action, record);
            } else {
                Logger.warn("AbnormalMemoryAction", "dcs statistics is null");
            }
        }
    }

    private void scheduleRecheck(ClearRecord record, KeepRecord keep, final long prevMem, final int totalCall) {
        // The delay preference is in seconds, default 2; 1000L makes the product a long, so 2
        // becomes 2000 ms without int overflow.
        int delaySec = ClearConfigHelper.getInstance().getPrefInt("abnormal_memory_recheck_delay_second", 2);
        this.handler.postDelayed(() -> executeKill(record, keep, totalCall, prevMem), delaySec * 1000L);
    }

    @Override
    public void execute() {
        long prevMem = MemoryUtil.getAvailableMemoryMb();
        ClearRecord record = new ClearRecord("AbnormalMemoryAction", 70, prevMem);
        KeepRecord keep = new KeepRecord("AbnormalMemoryAction", 70);

        List<String> skipFgPkg = MemConfig.getInstance().getStringListInto("abnormal_kill_skip_fg", AppLists.systemUiPackages);
        Map<Integer, List<String>> foregroundMap = new HashMap<>();
        // Keys 0 and 15 are the keep types skipReason maps to SKIP_FOREGROUND, and both share one
        // package list from the abnormal_kill_skip_fg setting.
        foregroundMap.put(0, skipFgPkg);
        foregroundMap.put(15, skipFgPkg);

        int totalCall = 0;
        for (AbnormalProcess proc : operations) {
            // Entries of another strategy are logged and left without a status.
            if (proc.strategy != type) {
                Logger.warn("AbnormalMemoryAction", "Aha, Note that the program should not run here to execute " + proc);
                continue;
            }
            if (proc.procInfo != null) {
                Logger.debugAssert("AbnormalMemoryAction", "execute java operation " + proc);
                final boolean byPass = true;
                // Only a false result lets the kill proceed; each kill raises totalCall, which
                // later decides whether statistics are uploaded.
                if (!this.action.shouldSkipWithMap(this.filterRules, this.clearPolicy, keep, proc.procInfo, byPass, foregroundMap)) {
                    totalCall++;
                    this.action.recordClearInfo(record, proc.procInfo, 1, this.action.getBaseLevel());
                    this.action.killProcess(proc.pid, proc.uid, proc.label, 1001, this.action.getBaseLevel(),
                            this.action.getEffectiveLevel(), this.action.buildKey(proc.procInfo), "abnormal memory java process");
                    setAbStatus(proc, JailStatus.KILL.getCode());
                    this.action.reportAbnormalApp(proc.procInfo.pkgName, System.currentTimeMillis(),
                        "mem_abnormal", 70);
                } else {
                    // The keep type comes from the same KeepRecord passed to shouldSkipWithMap,
                    // looked up by package and user.
                    int reason = skipReason(keep.getKeepType(proc.procInfo.pkgName, proc.procInfo.userId));
                    setAbStatus(proc, reason);
                    Logger.debugAssert("AbnormalMemoryAction", "skip to kill " + JailStatus.labelForCode(reason) + ", info=" + proc);
                }
            } else {
                // A native process has no ProcDetailInfo, so one is built from pid and uid, with
                // the label as both names, for recordClearInfo.
                if (proc.pid > 0) {
                    Logger.debugAssert("AbnormalMemoryAction", "execute native operation " + proc);
                    totalCall++;
                    ProcDetailInfo info = new ProcDetailInfo(proc.pid, proc.uid, proc.uid,
                        NativeMethodWrapper.getUserId(proc.uid), -1000, proc.label, proc.label, true,
                        true, null);
                    this.action.recordClearInfo(record, info, 1, this.action.getBaseLevel());
                    // buildKey receives null here, since this branch runs only when procInfo is
                    // null.
                    this.action.killProcess(proc.pid, proc.uid, proc.label, 1001, this.action.getBaseLevel(),
                        this.action.getEffectiveLevel(), this.action.buildKey(proc.procInfo), "abnormal memory native process");
                    setAbStatus(proc, JailStatus.KILL.getCode());
                    if (proc.procInfo != null) {
                        this.action.reportAbnormalApp(proc.procInfo.pkgName, System.currentTimeMillis(),
                            "mem_abnormal", 70);
                    }
                } else {
                    // Entries without ProcDetailInfo and with pid 0 or below, such as those from
                    // createForLabel, keep their previous status.
                    Logger.warn("AbnormalMemoryAction", "unrecognized operation " + proc);
                }
            }
        }
        // Posted even when totalCall is 0, so the records still reach computeReclaimed and
        // notifyRecordsChanged after the delay.
        scheduleRecheck(record, keep, prevMem, totalCall);
    }
}
