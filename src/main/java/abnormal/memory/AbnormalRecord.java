/*
 * Base data for one abnormal-memory episode: an id, leak flags, a status code, timings, counters
 * and an AbnormalTrace. Subclasses supply the Bundle and AbnormalMemoryInfo views. The predicates
 * here derive alive, delayed, skipped and finished states from the status code alone, and
 * applyDumpStatus appends dump results from an incoming Bundle onto the shared trace.
 */
package abnormal.memory;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.oplus.app.athena.AbnormalMemoryInfo;

import java.util.ArrayList;

import app.memory2.ExtMemUsage;
import app.util.CollectionUtils;
import app.util.CommonUtils;
import elbelia.debugger.AbnormalTrace;

public abstract class AbnormalRecord extends ExtMemUsage {
    public long abId = 0;
    public long leakType = 0;
    public long abFlag = LeakType.NONE.getBit();
    public boolean becameNormal = false;
    public short reportCount = 0;
    public short becameNormalCount = 0;
    /**
     * createTime uses the wall clock, while confirmTime uses elapsedRealtime, so the two fields
     * cannot be compared directly.
     */
    public long createTime = 0;
    public long confirmTime = 0;
    public int normalDuration = 0;
    public int abnormalDuration = 0;
    /**
     * Compared with SystemClock.uptimeMillis() in isDelayHandling, so it must be set on the uptime
     * clock, not on elapsedRealtime.
     */
    public long delayRestoreDeadline = 0;
    public int status = JailStatus.NONE.getCode();
    public String confirmMemInfo = null;
    public String note = null;
    public AbnormalTrace trace = new AbnormalTrace();

    public AbnormalRecord(long id) {
        abId = id;
        createTime = System.currentTimeMillis();
        confirmTime = SystemClock.elapsedRealtime();
    }

    public abstract Bundle toBundle();
    public abstract AbnormalMemoryInfo toAbnormalMemoryInfo();

    /**
     * A new record starts at NONE, so it counts as not alive until its status is changed to
     * something other than KILL.
     */
    public boolean isAlive() {
        return status != JailStatus.KILL.getCode() && status != JailStatus.NONE.getCode();
    }

    public boolean isDelayHandling() {
        return status == JailStatus.DUMP_LOG.getCode() && SystemClock.uptimeMillis() < delayRestoreDeadline;
    }

    public boolean isSkipped() {
        return status == JailStatus.SKIP_AUDIO.getCode() || status == JailStatus.SKIP_FOREGROUND.getCode() || status == JailStatus.SKIP_RECENT.getCode() || status == JailStatus.SKIP_NONE_CONFIG.getCode() || status == JailStatus.SKIP_WHITELIST.getCode() || status == JailStatus.SKIP_OTHER.getCode();
    }

    /**
     * A non-empty dump_status overrides debug_status, and an empty string counts as absent; if
     * both are absent, string concatenation writes "(null)" after the time.
     */
    public void applyDumpStatus(Bundle bundle) {
        String dumpDebuggerStatus = bundle.getString("debug_status", null);
        if (TextUtils.isEmpty(dumpDebuggerStatus)) {
            dumpDebuggerStatus = null;
        }
        String dumpPssProcStatus =  bundle.getString("dump_status", null);
        if (!TextUtils.isEmpty(dumpPssProcStatus)) {
            dumpDebuggerStatus = dumpPssProcStatus;
        }
        // A non-zero time_stamp in the bundle only triggers the entry; the time written is the
        // current wall-clock time in ddHHmmss form, and successive entries are joined by "-".
        if (bundle.getLong("time_stamp", 0) != 0) {
            if (TextUtils.isEmpty(trace.timeStamps)) {
                trace.timeStamps = CommonUtils.formatTimeEnUs("ddHHmmss", System.currentTimeMillis()) + "(" + dumpDebuggerStatus + ")";
            } else {
                trace.timeStamps += ("-" + CommonUtils.formatTimeEnUs("ddHHmmss", System.currentTimeMillis())) + "(" + dumpDebuggerStatus + ")";
            }
        }
        // Entries in one list are joined by "#" and successive lists by "-", e.g. [a, b] then [c]
        // gives "a#b-c".
        ArrayList<String> timeoutList = bundle.getStringArrayList("timeout_list");
        if (!CollectionUtils.isEmpty(timeoutList)) {
            if (TextUtils.isEmpty(trace.timeoutList)) {
                trace.timeoutList = String.join("#", timeoutList);
            } else {
                trace.timeoutList += ("-" + String.join("#", timeoutList));
            }
        }
    }

    /**
     * isDelayHandling is true only for DUMP_LOG before its deadline, so the final term is true for
     * every other status and the result is false only inside that window.
     */
    public boolean isFinished() {
        return status == JailStatus.CONFIRM.getCode() || status == JailStatus.DUMP_DONE.getCode()
                || status == JailStatus.SKIP_AUDIO.getCode() || status == JailStatus.SKIP_FOREGROUND.getCode()
                || status == JailStatus.SKIP_RECENT.getCode() || status == JailStatus.SKIP_NONE_CONFIG.getCode()
                || status == JailStatus.SKIP_WHITELIST.getCode() || status == JailStatus.SKIP_OTHER.getCode()
                || !isDelayHandling();
    }
}
