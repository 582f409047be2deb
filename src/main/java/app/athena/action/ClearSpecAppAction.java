/*
 * Handles targeted clear requests delivered as Bundles: enqueue posts each request to a handler
 * thread, and handleParams validates the caller, type and reason, then maps the caller to a
 * numeric clear type. It then loads filter config, snapshots running processes and dispatches on
 * the request type. The request either stops a package by uid and user, kills single pids or all
 * processes of a package, or removes tasks. Single values come from Bundle keys, while a "list"
 * key carries pipe-delimited spec strings that the parse methods turn into spec objects. The
 * process kills go through killProcess, which checks app-care levels and then the static and
 * dynamic filter lists before killing or force-stopping and recording the result. The clear and
 * keep records and both filter lists live in fields for one request at a time; they are created in
 * handleParams and nulled by resetState.
 */
package app.athena.action;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;

import com.oplus.app.athena.ClearRecord;
import com.oplus.app.athena.KeepRecord;
import com.oplus.app.athena.ProcDetailInfo;
import com.oplus.athena.systemservice.transact.AthenaAmManagerProxy;
import com.oplus.athena.systemservice.transact.AthenaCallbackManager;

import app.cleaner.ClearSystemService;
import athena.core.AthenaContext;
import app.filter.ProcessFilter;
import handler.HandlerHolder;
import app.helper.NativeMethodWrapper;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import app.util2.Logger;
import memory.MemoryUtil;
import evrito.ProcessEntry;
import app.clear.StartupFilterManager;
import app.dcs.SpecialClearStatistics;
import app.util.CollectionUtils;
import app.util.CommonUtils;

public class ClearSpecAppAction extends BaseProcessKiller {

    /**
     * Static filter list from createStaticList, assigned only when loadClearConfig succeeds for
     * the current clear type; while null, killProcess skips the shouldSkip check entirely.
     */
    private ProcessFilterRules appCareConfig;
    /**
     * Dynamic filter list from createDynamicList, paired with appCareConfig; killProcess applies
     * shouldSkip only when both lists are non-null.
     */
    private ProcClearPolicy welneNia;
    /**
     * Keep record for the request being handled; created in handleParams, read directly by several
     * kill helpers, and nulled by resetState.
     */
    private KeepRecord keepRecord;
    /**
     * Clear record for the request being handled; the helpers pass this field to killProcess, so
     * it must be set before any kill runs.
     */
    private ClearRecord clearRecord;
    /**
     * Context captured once at construction; used for force stops and as the last fallback when
     * resolving a user id.
     */
    private final Context context2;
    /**
     * Handler on the shared looper; every request runs on it, so the per-request fields are only
     * touched by one request at a time.
     */
    private final Handler handler;

    // Spec string format: "pid|procName"
    private static class PidKillSpec {
        public int pid;
        public String procName;

        public PidKillSpec() {
        }

        public String toSpecString() {
            StringBuilder sb = new StringBuilder();
            sb.append(this.pid);
            sb.append("|");
            sb.append(this.procName);
            return sb.toString();
        }

        @Override
        public String toString() {
            return toSpecString();
        }
    }

    // Spec string format: "uid|userId|pkgName|activityName"
    private static class UidKillSpec {
        public int uid;
        public int userId;
        public String pkgName;
        public String activityName = "null";

        UidKillSpec() {
        }

        String toSpecString() {
            return uid + "|" + userId + "|" + pkgName + "|" + activityName;
        }

        @Override
        public String toString() {
            return toSpecString();
        }
    }

    // Spec string format: "taskId|uid|userId|pkgName|activityName|stopPackage(0/1)"
    private static class TaskKillSpec {
        public int taskId;
        public String pkgName;
        public boolean stopPackage = false;
        public int uid = -1;
        public int userId;
        public String activityName = "null";

        public TaskKillSpec() {
        }

        public String toSpecString() {
            return taskId + "|" + uid + "|" + userId + "|" + pkgName + "|" + activityName + "|" + (stopPackage ? 1 : 0);
        }

        @Override
        public String toString() {
            return toSpecString();
        }
    }


    /**
     * Starts with all per-request fields null and reads the context from AthenaContext, so that
     * context must be set up before this object is built.
     */
    public ClearSpecAppAction() {
        super("ClearSpecAppAction");
        appCareConfig = null;
        welneNia = null;
        clearRecord = null;
        keepRecord = null;
        context2 = AthenaContext.peekInstance().getContext();
        handler = new Handler(HandlerHolder.getInstance().getLooper());
    }

    /**
     * A null Bundle is rejected on the caller's thread. Otherwise the work is posted, so the
     * caller returns at once and requests are handled in the order they were posted.
     */
    public void enqueue(Bundle Bundle) {
        if (Bundle == null) {
            Logger.warn("ClearSpecAppAction", "bundle is null");
            return;
        }
        handler.post(
                () -> handleBundle(Bundle));
    }

    private void handleBundle(Bundle Bundle) {
        handleParams(Bundle);
    }

    /**
     * Runs on the handler thread. The order is validate, resolve the clear type, log, check the
     * reason, create records, load config, snapshot processes, kill, then report and reset. Any
     * early return happens before records are created, so nothing is reported for a rejected
     * request.
     */
    private void handleParams(Bundle Bundle) {
        if (Bundle == null) {
            Logger.warn("ClearSpecAppAction", "params is null");
            return;
        }
        // Caller package and a positive type are both required; a missing type reads as 0 and is
        // rejected.
        String string = Bundle.getString("caller_package", "");
        int i2 = Bundle.getInt("type", 0);
        if (TextUtils.isEmpty(string) || i2 <= 0) {
            Logger.warn("ClearSpecAppAction", "empty caller or invalid type[" + i2 + "]");
            return;
        }
        String string2 = Bundle.getString("reason", "unknown");
        // The clear type is resolved before the swipe-up special case, so an unrecognised caller
        // is rejected even when it sends type 13.
        int resolveClearType = resolveClearType(string, string2);
        if (resolveClearType == 59) {
            Logger.warn("ClearSpecAppAction", "Unable to mark specific clear type, caller: " + string);
            return;
        } else if (i2 == 13 && string.equals("com.oplus.recents")) {
            SwipeUpClearAction.getInstance().clearSwipeUpList(Bundle);
            return;
        } else {
            int pid = Bundle.getInt("pid", -1);
            int i3 = Bundle.getInt("uid", -1);
            int i4 = Bundle.getInt("user_id", -1);
            // When no user id is given, it is derived from a positive uid through UserHandle. For
            // example, uid 1010123 gives user 10, because Android uids are grouped per user in
            // blocks of 100000. Without a positive uid, the user stays -1.
            if (i4 < 0) {
                if (i3 <= 0) {
                    i4 = -1;
                } else {
                    i4 = UserHandle.getUserId(i3);
                }
            }
            int i5 = Bundle.getInt("task_id", -1);
            boolean z = Bundle.getBoolean("check_stop", false);
            String string3 = Bundle.getString("p_name", "");
            String string4 = Bundle.getString("activity_name", "");
            // Whenever a list is present, every type branch below uses it instead of the single
            // pid, uid or task fields.
            ArrayList<String> stringArrayList = Bundle.getStringArrayList("list");
            if (stringArrayList != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("start action: type=[");
                sb.append(i2);
                sb.append("], list=");
                sb.append(stringArrayList.toString());
                sb.append(", caller=[");
                sb.append(string);
                sb.append("], reason = ");
                sb.append(string2);
                Logger.info("ClearSpecAppAction", sb.toString());
            } else {
                StringBuilder sb2 = new StringBuilder();
                sb2.append("start action: type=[");
                sb2.append(i2);
                sb2.append("], pid=[");
                sb2.append(pid);
                sb2.append("], uid=[");
                sb2.append(i3);
                sb2.append("], userId=[");
                sb2.append(i4);
                sb2.append("], taskId=[");
                sb2.append(i5);
                sb2.append("], check=[");
                sb2.append(z);
                sb2.append("], pName=[");
                sb2.append(string3);
                sb2.append("], aName=[");
                sb2.append(string4);
                sb2.append("], caller: ");
                sb2.append(string);
                sb2.append(", reason: ");
                sb2.append(string2);
                Logger.info("ClearSpecAppAction", sb2.toString());
            }
            // The reason is checked after logging, so rejected requests still leave a start line
            // in the log. A missing reason reads as "unknown" and stops the request here.
            if ("unknown".equals(string2) || TextUtils.isEmpty(string2)) {
                Logger.error("ClearSpecAppAction", "reason is unknown, not to clear");
                return;
            }
            // Fresh records are made for every request and tagged with the resolved clear type;
            // the start time is marked before config loading so the timing covers the whole
            // action.
            clearRecord = new ClearRecord("ClearSpecAppAction", resolveClearType);
            keepRecord = new KeepRecord("ClearSpecAppAction", resolveClearType);
            clearRecord.markTime(ClearRecord.TimingEvent.CLEAR_ACTION_START);
            // If loading the config fails, the lists keep the null left by the previous
            // resetState, and killProcess falls back to app-care checks only.
            if (loadClearConfig("clear_spec_app", resolveClearType)) {
                appCareConfig = createStaticList();
                welneNia = createDynamicList();
            }
            // The running-process snapshot must be taken before dispatch, because getProcessesOf
            // and getEntry in the kill helpers read from this cache.
            updateProcessCache(getRunningProcesses());
            clearRecord.markTime(ClearRecord.TimingEvent.EXECUTE_KILL_START);
            // Types 11 and 13 differ only in the boolean passed on. Type 11 decides a kill type
            // per process through StartupFilterManager, while type 13 force-stops the package as
            // one unit.
            switch (i2) {
                case 11:
                    if (stringArrayList != null) {
                        killByList(clearRecord, keepRecord, stringArrayList, true, resolveClearType, string2);
                    } else {
                        killByUid(clearRecord, keepRecord, i3, i4, string3, true, resolveClearType, string2);
                    }
                    break;
                // Type 12 prefers the list, then a single positive pid, then every cached process
                // of the named package.
                case 12:
                    if (stringArrayList != null) {
                        killPids(clearRecord, stringArrayList, resolveClearType, string2);
                    } else if (pid > 0) {
                        killPid(clearRecord, pid, i3, string3, resolveClearType, string2);
                    } else {
                        killAllProcesses(clearRecord, i3, i4, string3, resolveClearType, string2);
                    }
                    break;
                // Type 13 (uid or list, stopped as one package) only reaches here from callers
                // other than recents, which were handed off earlier.
                case 13:
                    if (stringArrayList != null) {
                        killByList(clearRecord, keepRecord, stringArrayList, false, resolveClearType, string2);
                    } else {
                        killByUid(clearRecord, keepRecord, i3, i4, string3, false, resolveClearType, string2);
                    }
                    break;
                // Type 14 removes tasks through ClearSystemService and only kills a package when a
                // list entry sets its stop flag.
                case 14:
                    if (stringArrayList != null) {
                        killTasks(stringArrayList, resolveClearType, string2);
                    } else {
                        killTask(i5, string3, string4, resolveClearType, string2);
                    }
                    break;
                default:
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append("invalid type: ");
                    sb3.append(i2);
                    Logger.warn("ClearSpecAppAction", sb3.toString());
                    break;
            }
            clearRecord.markTime(ClearRecord.TimingEvent.CLOSE_OUT_WORK_START);
            clearRecord.markTime(ClearRecord.TimingEvent.CLEAR_ACTION_COMPLETE);
            // Reclaimed memory is computed against the free memory read now, after all kills have
            // been issued.
            computeReclaimed(clearRecord, MemoryUtil.getAvailableMemoryMb());
            // reportAndFinish also clears the process cache, and resetState then drops the records
            // and lists, so the next request starts from nothing.
            reportAndFinish(clearRecord, keepRecord, resolveClearType);
            resetState();
        }
    }

    /**
     * Passes -1 as the filter value, so recordSkipDetail logs the shorter line without a filter.
     */
    private void recordSkip(KeepRecord keepRecord2, ProcDetailInfo ProcDetailInfo, int i, int i2) {
        recordSkipDetail(keepRecord2, ProcDetailInfo, i, -1, i2);
    }

    /**
     * The keep reason i must not be -1 and the process info must exist, otherwise nothing is
     * recorded. The keep info is recorded before logging, so a record exists even if logging is
     * disabled.
     */
    private void recordSkipDetail(KeepRecord keepRecord2, ProcDetailInfo ProcDetailInfo, int i, int i2, int i3) {
        if (i == -1 || ProcDetailInfo == null) {
            return;
        }
        keepRecord2.recordKeepInfo(ProcDetailInfo, i, null);
        if (i2 > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("skip ");
            sb.append(i);
            sb.append(": ");
            sb.append(ProcDetailInfo.pkgName);
            sb.append(", filter: ");
            sb.append(i2);
            Logger.debugAssert("ClearSpecAppAction", sb.toString());
            return;
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append("skip ");
        sb2.append(i);
        sb2.append(": ");
        sb2.append(ProcDetailInfo.pkgName);
        Logger.debugAssert("ClearSpecAppAction", sb2.toString());
    }

    /**
     * Handles one task. The task id must be positive, and the removal is delegated to
     * ClearSystemService.logRelease with the clear type and reason; no clear or keep record is
     * touched.
     */
    private void killTask(int i, String str, String str2, int i2, String str3) {
        if (i <= 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("can not remove id: ");
            sb.append(i);
            sb.append(", pkg: ");
            sb.append(str);
            sb.append(", activity: ");
            sb.append(str2);
            Logger.warn("ClearSpecAppAction", sb.toString());
            return;
        }
        ClearSystemService.logRelease(i, str, str2, i2, str3);
    }

    /**
     * Each entry is parsed as a six-field task spec. A malformed entry or a non-positive task id
     * returns from the whole method, so entries after it are not processed.
     */
    private void killTasks(ArrayList<String> arrayList, int i, String str) {
        for (String str2 : arrayList) {
            TaskKillSpec parseTaskSpec = parseTaskSpec(str2);
            if (parseTaskSpec == null) {
                Logger.warn("ClearSpecAppAction", "info is null");
                return;
            }
            int i2 = parseTaskSpec.taskId;
            if (i2 <= 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("can not remove id: ");
                sb.append(parseTaskSpec.taskId);
                sb.append(", pkg: ");
                sb.append(parseTaskSpec.pkgName);
                sb.append(", activity: ");
                sb.append(parseTaskSpec.activityName);
                Logger.warn("ClearSpecAppAction", sb.toString());
                return;
            }
            ClearSystemService.logRelease(i2, parseTaskSpec.pkgName, parseTaskSpec.activityName, i, str);
            // A set stop flag also force-stops the task's package (kill type 2) under the same
            // app-care and filter checks as every other kill.
            if (parseTaskSpec.stopPackage) {
                killProcess(new ProcDetailInfo.Builder().uid(parseTaskSpec.uid).userId(parseTaskSpec.userId).pkgName(parseTaskSpec.pkgName).builder(), clearRecord, keepRecord, 2, i, str);
            }
        }
    }

    /**
     * Hands the finished records to the callback manager, the activity manager proxy and the
     * special-clear statistics, then clears the process cache so no stale snapshot outlives the
     * request.
     */
    private void reportAndFinish(ClearRecord cleanRecord, KeepRecord keepRecord2, int i) {
        AthenaCallbackManager.getInstance().reportRecords(cleanRecord, keepRecord2);
        AthenaAmManagerProxy.getInstance().reportClearRecord(0, this, cleanRecord, keepRecord2);
        SpecialClearStatistics.getInstance().onClearRecord(this, cleanRecord);
        clearProcessCache();
    }

    /**
     * Looks up the cached entry for the package and user and reads its cgroup id list. It returns
     * a pair of the matched app-care level and its keep reason, or null when nothing protects the
     * process.
     */
    private Pair<Integer, Integer> findAppCareSkip(int i, String str, int i2) {
        ProcessEntry Entry = getEntry(str, i2);
        if (Entry == null) {
            return null;
        }
        List<Integer> appCareList = Entry.getCgroupIds();
        if (CollectionUtils.isEmpty(appCareList)) {
            return null;
        }
        // Only preload kills honour the protected app-care levels
        Map arrayMap = new ArrayMap();
        // Clear type 50 and 115 to 119 get the same two protected levels: level 1 maps to keep
        // reason 0 and level 5 to keep reason 2. For any other clear type the map stays empty, so
        // the method returns null.
        if (i != 50) {
            switch (i) {
                case 115:
                case 116:
                case 117:
                case 118:
                case 119:
                    arrayMap.put(EvriToAction.getInstance().getAppCareLevel(1), 0);
                    arrayMap.put(EvriToAction.getInstance().getAppCareLevel(5), 2);
                    break;
                default:
                    break;
            }
        } else {
            arrayMap.put(EvriToAction.getInstance().getAppCareLevel(1), 0);
            arrayMap.put(EvriToAction.getInstance().getAppCareLevel(5), 2);
        }
        // The entry's own list order decides which level wins. For example, with clear type 117
        // and a list whose first protected id is level 5, the result is (level 5, 2), and
        // killProcess records keep reason 2.
        for (Integer num : appCareList) {
            int intValue = num;
            if (arrayMap.containsKey(intValue)) {
                StringBuilder sb = new StringBuilder();
                sb.append("skip kill ");
                sb.append(str);
                sb.append("(");
                sb.append(i2);
                sb.append(") for clear_type ");
                sb.append(i);
                sb.append(" with appcare ");
                sb.append(intValue);
                Logger.info("ClearSpecAppAction", sb.toString());
                return Pair.create(intValue, (Integer) arrayMap.get(intValue));
            }
        }
        return null;
    }

    /**
     * Kills the cached processes of a package and user one by one. A new ProcessFilter is passed
     * to StartupFilterManager for each call, and it returns 0 to skip, which is recorded with keep
     * reason 6, or else the kill type to use.
     */
    private void killPackageProcesses(ClearRecord cleanRecord, KeepRecord keepRecord2, int i, int i2, String str, int i3, String str2) {
        if (TextUtils.isEmpty(str)) {
            Logger.warn("ClearSpecAppAction", "pkgName is null");
            return;
        }
        List<ProcDetailInfo> processesOf = getProcessesOf(str, i2);
        if (CollectionUtils.isEmpty(processesOf)) {
            Logger.warn("ClearSpecAppAction", "process detail info is empty");
            return;
        }
        ProcessFilter welneNia2 = new ProcessFilter();
        for (ProcDetailInfo ProcDetailInfo : processesOf) {
            int decideKillTypeDefault = StartupFilterManager.getInstance().decideKillTypeDefault(ProcDetailInfo, welneNia2);
            if (decideKillTypeDefault == 0) {
                Logger.debugAssert("ClearSpecAppAction", "skip process " + ProcDetailInfo.procName);
                recordSkip(keepRecord2, ProcDetailInfo, 6, i3);
            } else {
                killProcess(ProcDetailInfo, clearRecord, this.keepRecord, decideKillTypeDefault, i3, str2);
                // After the first force stop (kill type 2) the loop returns, so the remaining
                // processes of that package are left to that package-wide stop.
                if (decideKillTypeDefault == 2) {
                    return;
                }
            }
        }
    }

    /**
     * Nulls the records and both filter lists; handleParams recreates the records, but the lists
     * come back only if config loads again.
     */
    private void resetState() {
        appCareConfig = null;
        welneNia = null;
        clearRecord = null;
        keepRecord = null;
    }

    /**
     * Needs a package name and either a uid or a user id that is not -1. If z is set, each process
     * gets its own decision; otherwise one force stop is issued for the package and user.
     */
    private void killByUid(ClearRecord cleanRecord, KeepRecord keepRecord2, int i, int i2, String str, boolean z, int i3, String str2) {
        if (TextUtils.isEmpty(str) || (i == -1 && i2 == -1)) {
            StringBuilder sb = new StringBuilder();
            sb.append("invalid stop [");
            sb.append(i);
            sb.append("] [");
            sb.append(i2);
            sb.append("]");
            sb.append(str);
            Logger.warn("ClearSpecAppAction", sb.toString());
            return;
        }
        if (z) {
            killPackageProcesses(cleanRecord, keepRecord2, i, i2, str, i3, str2);
        } else {
            killProcess(new ProcDetailInfo.Builder().uid(i).userId(i2).pkgName(str).builder(), clearRecord, keepRecord, 2, i3, str2);
        }
    }

    /**
     * Checks run in a fixed order: app-care protection first, then the static and dynamic filter
     * lists, then the kill itself. Kill type 1 kills by pid and records it, kill type 2
     * force-stops the package for the user, and any other kill type does nothing. The clear type
     * i2 is passed to ClearSystemService twice.
     */
    private void killProcess(ProcDetailInfo ProcDetailInfo, ClearRecord cleanRecord, KeepRecord keepRecord2, int i, int i2, String str) {
        if (ProcDetailInfo == null) {
            Logger.warn("ClearSpecAppAction", "proc detail info is null");
            return;
        }
        Pair<Integer, Integer> findAppCareSkip = findAppCareSkip(i2, ProcDetailInfo.pkgName, ProcDetailInfo.userId);
        if (findAppCareSkip != null) {
            // The second element of the pair is the keep reason from findAppCareSkip, not the
            // app-care level.
            recordSkip(keepRecord, ProcDetailInfo, ((Integer) findAppCareSkip.second).intValue(), i2);
            return;
        }
        ProcessFilterRules procsMemoryTable = appCareConfig;
        // shouldSkip records its own keep info through keepRecord2, so only a warning is logged
        // here.
        if (procsMemoryTable != null && welneNia != null && shouldSkip(procsMemoryTable, welneNia, keepRecord2, ProcDetailInfo, false)) {
            StringBuilder sb = new StringBuilder();
            sb.append("skip kill ");
            sb.append(ProcDetailInfo);
            Logger.warn("ClearSpecAppAction", sb.toString());
        } else if (i == 1) {
            recordClearInfo(cleanRecord, ProcDetailInfo, 1);
            ClearSystemService.killAndRecord(ProcDetailInfo.pid, ProcDetailInfo.uid, ProcDetailInfo.procName, ProcDetailInfo.adj, i2, i2, buildKey(ProcDetailInfo), str);
        } else if (i == 2) {
            recordClearInfo(cleanRecord, ProcDetailInfo, 2);
            ClearSystemService.forceStop(context2, ProcDetailInfo.pkgName, ProcDetailInfo.userId, i2, i2, buildFileKeyOf(ProcDetailInfo), str);
        }
    }

    /**
     * Kills every cached process of the package by pid. The user id is chosen in order: an
     * explicit id of at least 0, then one derived from a positive uid through NativeMethodWrapper,
     * then the context's own user.
     */
    private void killAllProcesses(ClearRecord cleanRecord, int i, int i2, String str, int i3, String str2) {
        int userId;
        if (TextUtils.isEmpty(str)) {
            Logger.warn("ClearSpecAppAction", "pkgName is null");
            return;
        }
        if (i2 >= 0) {
            userId = i2;
        } else if (i > 0) {
            userId = NativeMethodWrapper.getUserId(i);
        } else {
            userId = context2.getUserId();
        }
        List<ProcDetailInfo> processesOf = getProcessesOf(str, userId);
        if (CollectionUtils.isEmpty(processesOf)) {
            Logger.warn("ClearSpecAppAction", "process detail info list is null");
            return;
        }
        for (ProcDetailInfo ProcDetailInfo : processesOf) {
            killProcess(ProcDetailInfo, clearRecord, this.keepRecord, 1, i3, str2);
        }
    }

    /**
     * Needs a positive pid. The process name also serves as the package name, so the app-care
     * lookup in killProcess searches under that name.
     */
    private void killPid(ClearRecord cleanRecord, int i, int i2, String str, int i3, String str2) {
        if (i <= 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("invalid kill [");
            sb.append(i);
            sb.append("]");
            sb.append(str);
            Logger.warn("ClearSpecAppAction", sb.toString());
            return;
        }
        killProcess(new ProcDetailInfo.Builder().pid(i).uid(i2).procName(str).pkgName(str).builder(), clearRecord, keepRecord, 1, i3, str2);
    }

    /**
     * Malformed entries are logged and skipped, and the loop goes on, unlike killTasks. An entry
     * is rejected when its package is empty, or when its uid is below -1 and its user id is below
     * 0. For example, "-1|-1|pkg|null" passes this check, but "-5|-1|pkg|null" does not.
     */
    private void killByList(ClearRecord cleanRecord, KeepRecord keepRecord2, ArrayList<String> arrayList, boolean z, int i, String str) {
        if (arrayList == null || arrayList.isEmpty()) {
            Logger.warn("ClearSpecAppAction", "data is empty");
            return;
        }
        for (String str2 : arrayList) {
            UidKillSpec parseUidSpec = parseUidSpec(str2);
            if (parseUidSpec == null) {
                Logger.warn("ClearSpecAppAction", "info is null");
            } else if (TextUtils.isEmpty(parseUidSpec.pkgName) || (parseUidSpec.uid < -1 && parseUidSpec.userId < 0)) {
                StringBuilder sb = new StringBuilder();
                sb.append("invalid stop [");
                sb.append(parseUidSpec.uid);
                sb.append("] [");
                sb.append(parseUidSpec.userId);
                sb.append("]");
                sb.append(parseUidSpec.pkgName);
                Logger.warn("ClearSpecAppAction", sb.toString());
            } else if (z) {
                killPackageProcesses(cleanRecord, keepRecord2, parseUidSpec.uid, parseUidSpec.userId, parseUidSpec.pkgName, i, str);
            } else {
                killProcess(new ProcDetailInfo.Builder().uid(parseUidSpec.uid).userId(parseUidSpec.userId).pkgName(parseUidSpec.pkgName).builder(), clearRecord, keepRecord, 2, i, str);
            }
        }
    }

    /**
     * Entries that fail parsing are skipped without a log, and non-positive pids are logged and
     * skipped. No uid is set, and the process name doubles as the package name.
     */
    private void killPids(ClearRecord ClearRecord, ArrayList<String> arrayList, int i, String str) {
        if (arrayList == null || arrayList.isEmpty()) {
            Logger.warn("ClearSpecAppAction", "data is empty");
            return;
        }
        for (String str2 : arrayList) {
            PidKillSpec parsePidSpec = parsePidSpec(str2);
            if (parsePidSpec != null) {
                if (parsePidSpec.pid <= 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("invalid kill [");
                    sb.append(parsePidSpec.pid);
                    sb.append("]");
                    sb.append(parsePidSpec.procName);
                    Logger.warn("ClearSpecAppAction", sb.toString());
                } else {
                    killProcess(new ProcDetailInfo.Builder().pid(parsePidSpec.pid).procName(parsePidSpec.procName).pkgName(parsePidSpec.procName).builder(), clearRecord, keepRecord, 1, i, str);
                }
            }
        }
    }

    /**
     * Splits on a literal pipe, escaped because split takes a regex, and needs exactly two fields
     * with a numeric first one. String.split drops trailing empty strings, so "321|" gives one
     * field and returns null, while "321|proc" gives pid 321.
     */
    private PidKillSpec parsePidSpec(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        String[] split = str.split("\\|");
        if (split.length != 2 || !CommonUtils.isNumeric(split[0])) {
            return null;
        }
        int aInt = Integer.parseInt(split[0]);
        String str2 = split[1];
        PidKillSpec PidKillSpec = new PidKillSpec();
        PidKillSpec.pid = aInt;
        PidKillSpec.procName = str2;
        return PidKillSpec;
    }

    /**
     * Needs exactly four fields with numeric uid and user id. Because trailing empty fields are
     * dropped, the activity must be present, for example "null": "10123|0|pkg|" yields three
     * fields and returns null.
     */
    private UidKillSpec parseUidSpec(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        String[] split = str.split("\\|");
        if (split.length != 4 || !CommonUtils.isNumeric(split[0]) || !CommonUtils.isNumeric(split[1])) {
            return null;
        }
        int aInt = Integer.parseInt(split[0]);
        int aInt2 = Integer.parseInt(split[1]);
        String str2 = split[2];
        String str3 = split[3];
        UidKillSpec UidKillSpec = new UidKillSpec();
        UidKillSpec.uid = aInt;
        UidKillSpec.userId = aInt2;
        UidKillSpec.pkgName = str2;
        if (!TextUtils.isEmpty(str3) && !str3.equals("null")) {
            UidKillSpec.activityName = str3;
        }
        return UidKillSpec;
    }

    /**
     * Needs exactly six fields, with task id, uid, user id and flag numeric; the package and
     * activity may be any text. Any non-zero flag sets stopPackage, so "7|10100|0|pkg|null|2"
     * stops the package as well.
     */
    private TaskKillSpec parseTaskSpec(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        String[] split = str.split("\\|");
        if (split.length != 6 || !CommonUtils.isNumeric(split[0]) || !CommonUtils.isNumeric(split[1]) || !CommonUtils.isNumeric(split[2]) || !CommonUtils.isNumeric(split[5])) {
            return null;
        }
        int aInt = Integer.parseInt(split[0]);
        int aInt2 = Integer.parseInt(split[1]);
        int aInt3 = Integer.parseInt(split[2]);
        String str2 = split[3];
        String str3 = split[4];
        boolean z = true;
        if (Integer.parseInt(split[5]) == 0) {
            z = false;
        }
        TaskKillSpec TaskKillSpec = new TaskKillSpec();
        TaskKillSpec.taskId = aInt;
        TaskKillSpec.uid = aInt2;
        TaskKillSpec.userId = aInt3;
        TaskKillSpec.pkgName = str2;
        if (!TextUtils.isEmpty(str3) && !str3.equals("null")) {
            TaskKillSpec.activityName = str3;
        }
        TaskKillSpec.stopPackage = z;
        return TaskKillSpec;
    }

    /**
     * Does nothing here; requests arrive through enqueue instead.
     */
    @Override
    public void onAction(int i, Bundle bundle) {
    }

    /**
     * Records a cleared process with its kill type; a null record or null info is ignored, so
     * callers need not check first.
     */
    public void recordClearInfo(ClearRecord ClearRecord, ProcDetailInfo ProcDetailInfo, int i) {
        if (ClearRecord == null || ProcDetailInfo == null) {
            return;
        }
        ClearRecord.recordAppClearInfo(ProcDetailInfo, i, null);
    }

    /**
     * Maps the caller string to a clear type by exact match. Only the preload-kill caller also
     * reads the reason: five known reasons give 115 to 119, and any other reason gives 50. An
     * empty or unknown caller gives 59, which handleParams treats as a rejection.
     */
    private int resolveClearType(String str, String str2) {
        if (TextUtils.isEmpty(str)) {
            return 59;
        }
        if (str.equals("com.oplus.recents")) {
            return 40;
        }
        if (str.equals("com.oplus.battery.abnormalapp")) {
            return 48;
        }
        if (str.equals("com.oplus.battery.battempchange")) {
            return 41;
        }
        if (str.equals("com.oplus.battery.assistapp")) {
            return 42;
        }
        if (str.equals("com.oplus.battery.oat")) {
            return 43;
        }
        if (str.equals("com.oplus.battery.hideicon")) {
            return 44;
        }
        if (str.equals("com.oplus.battery.reloadresource")) {
            return 45;
        }
        if (str.equals("com.oplus.battery.cpumanager")) {
            return 46;
        }
        if (str.equals("com.oplus.battery.powersave")) {
            return 47;
        }
        if (str.equals("android.abnormal_cpu_kill")) {
            return 49;
        }
        if (str.equals("android.preload_kill")) {
            if (str2.equals("kill_preload_pkg_longTimeNotUsed")) {
                return 115;
            }
            if (str2.equals("kill_preload_pkg_bindAppTimeOut")) {
                return 116;
            }
            if (str2.equals("kill_preload_pkg_procSlot")) {
                return 117;
            }
            if (str2.equals("kill_preload_pkg_lowMemoryResume")) {
                return 118;
            }
            if (str2.equals("kill_preload_pkg_lowMemoryMonitor")) {
                return 119;
            }
            return 50;
        }
        if (str.equals("android.hans_kill")) {
            return 51;
        }
        if (str.equals("securepay.exit_protected_app_kill")) {
            return 52;
        }
        if (str.equals("com.oplus.daydreamvideo.FORCE_STOP_PROCESS")) {
            return 53;
        }
        if (str.equals("com.heytap.speechassist.user_request_kill_one_app")) {
            return 54;
        }
        if (str.equals("backuprestore.backup_forceStop")) {
            return 55;
        }
        if (str.equals("backuprestore.pc_backup_forceStop")) {
            return 56;
        }
        if (str.equals("backuprestore.restore_forceStop")) {
            return 57;
        }
        if (str.equals("backuprestore.release_resource_forceStop")) {
            return 58;
        }
        if (str.equals("android.theia_UITimeout_kill")) {
            return 100;
        }
        if (str.equals("com.oplus.athena.abmem_force_kill")) {
            return 110;
        }
        if (str.equals("com.oplus.athena.abmem_force_kill_inner")) {
            return 109;
        }
        if (str.equals("themestore.font_switch_kill")) {
            return 111;
        }
        if (str.equals("input.suppressing_untrusted_touch_kill")) {
            return 112;
        }
        if (str.equals("focusmode.float_window_app_kill")) {
            return 113;
        }
        if (str.equals("android.game_abnormal_kill")) {
            return 120;
        }
        if (str.equals("android.oguard")) {
            return 121;
        }
        if (str.equals("ocar.carlife_kill")) {
            return 122;
        }
        if (str.equals("childrenmode.float_window_app_kill")) {
            return 114;
        }
        if (str.equals("com.oplus.battery.hightemperature.manualforcestop")) {
            return 123;
        }
        return 59;
    }
}
