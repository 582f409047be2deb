package app.evdavia;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.util.ArraySet;

import com.oplus.app.athena.AbnormalMemoryInfo;

import abnormal.memory.JailStatus;

import app.helper.NativeMethodWrapper;
import app.process.ProcessInfoTracker;
import app.util.CollectionUtils;
import app.util2.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Maps each report to the running processes of the same user whose package equals the report's
 * label, giving one record per pid. A report whose label matches a rule uses that rule's strategy;
 * otherwise, if its uid is an application uid, it falls back to strategy 1. The list of running
 * processes is fetched at most once per successful parse call and is shared by all reports.
 */
public class RunningAppParser extends AbnormalMemoryParser {
    public RunningAppParser(Context context, int type) {
        super(type);
    }

    private static void addProcess(Set<AbnormalProcess> list, ActivityManager.RunningAppProcessInfo ap, AbnormalMemoryInfo info, int type) {
        // If an earlier report already produced a record for this pid, this report joins that
        // record, which keeps its first strategy.
        AbnormalProcess record = findByPid(list, ap.pid);
        if (record == null) {
            list.add(AbnormalProcess.create(ap.pid, ap.uid, ap.processName, type, ProcessInfoTracker.getInstance().toDetail(ap), info));
        } else {
            record.addInfo(info);
        }
    }

    private static boolean matchRunningApp(AbnormalMemoryInfo info, ActivityManager.RunningAppProcessInfo x) {
        return isSameApp(x, info);
    }

    private static void addProcessForRule(Set list, AbnormalMemoryInfo info, ParseRule rule, ActivityManager.RunningAppProcessInfo x) {
        addProcess(list, x, info, rule.strategy);
    }

    private static boolean matchUidApp(AbnormalMemoryInfo info, ActivityManager.RunningAppProcessInfo x) {
        return isSameApp(x, info);
    }

    private static void addProcessForUid(Set list, AbnormalMemoryInfo info, ActivityManager.RunningAppProcessInfo x) {
        // The uid fallback always routes to strategy 1.
        addProcess(list, x, info, 1);
    }

    private static boolean isSameApp(ActivityManager.RunningAppProcessInfo ai, AbnormalMemoryInfo info) {
        // The user id is derived from the process uid and compared with info.mUserId. The package
        // is then compared with the label, so a report for user 0 does not match the same package
        // running as user 10.
        return NativeMethodWrapper.getUserId(ai.uid) == info.mUserId && ProcessInfoTracker.getProcessPackage(ai).equals(info.mLabel);
    }

    @Override
    public List<AbnormalProcess> parse() {
        // A null value means the list has not been fetched yet. It stays null after a failed
        // fetch, so the next report tries again.
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = null;
        ArraySet<AbnormalProcess> result = new ArraySet<>();
        for (AbnormalMemoryInfo info : infos) {
            boolean canParse = false;
            boolean hasPid = false;
            for (ParseRule rule : rules) {
                if (rule.label.equals(info.mLabel)) {
                    if (runningAppProcesses == null) {
                        runningAppProcesses = ProcessInfoTracker.getRunningProcesses2();
                        if (runningAppProcesses == null) {
                            Logger.warn(TAG, "running app list is null");
                            // This break leaves only the rule loop, with canParse still false, so
                            // the uid fallback below may try the fetch once more.
                            break;
                        }
                    }
                    List<ActivityManager.RunningAppProcessInfo> matchedProcesses = runningAppProcesses.stream().filter(x -> matchRunningApp(info, x)).collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(matchedProcesses)) {
                        matchedProcesses.forEach(x -> addProcessForRule(result, info, rule, x));
                        hasPid = true;
                    }
                    // canParse is set even when no process matched. Such a report only gets the
                    // warning below and keeps its status.
                    canParse = true;
                    break;
                }
            }
            // The fallback applies only to reports with no matching rule and a uid of at least
            // FIRST_APPLICATION_UID. A report from uid 1000 with no rule is therefore marked
            // SKIP_NONE_CONFIG.
            if (!canParse && info.mUid >= Process.FIRST_APPLICATION_UID) {
                if (runningAppProcesses == null) {
                    runningAppProcesses = ProcessInfoTracker.getRunningProcesses2();
                    if (runningAppProcesses == null) {
                        Logger.warn(TAG, "running app list is null");
                        // This break leaves the loop over reports, so the remaining reports are
                        // not parsed and their status is not set.
                        break;
                    }
                }
                List<ActivityManager.RunningAppProcessInfo> matchedProcesses = runningAppProcesses.stream().filter((x) -> matchUidApp(info, x)).collect(Collectors.toList());
                if (!matchedProcesses.isEmpty()) {
                    matchedProcesses.forEach((x) -> addProcessForUid(result, info, x));
                    hasPid = true;
                }
                canParse = true;
            }
            if (!canParse) {
                Logger.warn(TAG, "can not parse " + info.toString());
                info.mAbStatus = JailStatus.SKIP_NONE_CONFIG.getCode();
            } else {
                if (!hasPid) {
                    Logger.warn(TAG, "no process match with " + info.toString());
                }
            }
        }
        return new ArrayList<>(result);
    }
    private static final String TAG = "AbnormalMemoryAction";
}
