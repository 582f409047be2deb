/*
 * Static helpers that read default dialer and messaging packages from system services, and that
 * end processes through AthenaServiceProxy.athenaKill2, logging each kill first.
 * killPackageProcesses drives the flow: it takes a package's tracked processes from
 * ProcessInfoTracker and asks StartupFilterManager for a kill type per process. It then adjusts
 * that type for skipForceStop and must-force-stop packages. Finally it calls killProcess per
 * process or forceStopPackage once, recording an app_abnormal event in DcsStatistics.
 */
package athena.clear;

import android.content.ComponentName;
import android.content.Context;
import android.telecom.TelecomManager;
import android.text.TextUtils;

import com.android.internal.telephony.SmsApplication;
import com.oplus.app.athena.ProcDetailInfo;

import app.clear.StartupFilterManager;

import app.athena.AthenaServiceProxy;

import app.process.ProcessInfoTracker;

import model.ProcessSummary;

import app.filter.ProcessFilter;

import app.memory3.DcsStatistics;

import app.util2.Logger;

import java.util.Iterator;

public class ClearUtils {

    /**
     * Looks up the telecom service by its string name and returns null if that service is
     * unavailable; otherwise returns whatever the manager reports as the default dialer.
     */
    public static String getDefaultDialerPkg(Context context) {
        TelecomManager manager = (TelecomManager) context.getSystemService("telecom");
        if (manager != null) {
            return manager.getDefaultDialerPackage();
        }
        return null;
    }

    /**
     * Returns the package of the default MMS application as resolved by SmsApplication, not a
     * dialer lookup; null when none is resolved.
     */
    public static String getDefaultCallPkg(Context context) {
        ComponentName componentName = SmsApplication.getDefaultMmsApplication(context, false);
        if (componentName != null) {
            return componentName.getPackageName();
        }
        return null;
    }

    public static String getDefaultSmsPkg(Context context) {
        ComponentName componentName = SmsApplication.getDefaultSmsApplication(context, false);
        if (componentName != null) {
            return componentName.getPackageName();
        }
        return null;
    }

    /**
     * reason is only logged. athenaKill2 receives uid before pid, the reverse of this method's
     * parameter order, so keep them straight when changing the call.
     */
    public static void killProcess(int pid, int uid, String procName, int path, String reason) {
        Logger.info("AthenaClearUtils", "K local " + pid + "," + uid + "," + procName + "," + path + " " + reason);
        AthenaServiceProxy.athenaKill2(uid, pid, procName, 1, 0, path);
    }

    /**
     * Each guard logs a warning and returns without killing: null context, empty package name, or
     * uid of zero or less. The context is used only for that null check, and userId and reason
     * only in the log; the kill call passes 0 as pid to address the package as a whole.
     */
    public static void forceStopPackage(Context ctx, String pkgName, int uid, int userId, int path, String reason) {
        if (ctx == null) {
            Logger.warn("AthenaClearUtils", "context is null, not to force stop");
            return;
        }

        if (TextUtils.isEmpty(pkgName)) {
            Logger.warn("AthenaClearUtils", "package name is null, not to force stop");
            return;
        }
        if (uid <= 0) {
            Logger.warn("AthenaClearUtils", "uid " + uid + " is invalid");
            return;
        }

        Logger.info("AthenaClearUtils", "F local " + uid + "," + pkgName + "," + userId + "," + path + " " + reason);
        AthenaServiceProxy.athenaKill2(uid, 0, pkgName, 2, 0, path);
    }

    /**
     * Does nothing for an empty package name or a package with no tracked processes. Kills use the
     * uid argument, while the ProcDetailInfo handed to the filter takes its uid from the tracked
     * summary.
     */
    public static void killPackageProcesses(Context context, int uid, int userId, String pkgName, int path, boolean skipForceStop) {
        if (!TextUtils.isEmpty(pkgName)) {
            ProcessSummary processSummary = ProcessInfoTracker.getInstance().getProcessSummary(pkgName, userId);

            if (processSummary != null && !processSummary.processPids.isEmpty()) {
                String key;
                Integer pid;

                // Keeps the app_abnormal event to one per package when several processes are
                // killed singly.
                boolean sqmReported = false;
                Iterator procNames = processSummary.processPids.keySet().iterator();
                while (procNames.hasNext()) {
                    ProcDetailInfo procInfo;
                    ProcessFilter filter;
                    int killType;

                    key = (String) procNames.next();
                    pid = processSummary.processPids.get(key);
                    // A process name mapped to a null pid is skipped without a decision.
                    if (pid != null) {
                        procInfo = new ProcDetailInfo();
                        procInfo.pid = pid;
                        procInfo.procName = key;
                        procInfo.pkgName = pkgName;
                        procInfo.uid = processSummary.uid;
                        procInfo.userId = userId;
                        procInfo.persist = processSummary.persist;

                        filter = new ProcessFilter();
                        // 0: 不杀, 1: 杀进程, 2: force stop
                        killType = StartupFilterManager.getInstance().decideKillTypeDefault(procInfo, filter);
                        if (skipForceStop && killType == 2) {
                            killType = 1; // 跳过 force stop
                        }
                        // The must-force-stop check runs after the skipForceStop downgrade, so it
                        // wins: with skipForceStop true and a decision of 2, the type drops to 1
                        // and is then raised back to 2 here.
                        if (killType != 2
                                && StartupFilterManager.getInstance().isMustForceStop(pkgName)) {
                            Logger.debugAssert("AthenaClearUtils", "MUST kill by force-stop: " + pkgName);
                            killType = 2;
                        }

                        // Force stop covers the whole package, so the method returns and no
                        // further processes are visited.
                        if (killType == 2) {
                            forceStopPackage(context, pkgName, uid, userId, path, "kill by guardelf");
                            DcsStatistics.getInstance().addEvent(pkgName, System.currentTimeMillis(), "app_abnormal", path);
                            return;
                        }

                        if (killType == 1) {
                            killProcess(pid, uid, key, path, "kill by guardelf");
                            if (!sqmReported) { // 每个应用只上报一次
                                DcsStatistics.getInstance().addEvent(pkgName, System.currentTimeMillis(), "app_abnormal", path);
                                sqmReported = true;
                            }
                        } else if (killType == 0) {
                            Logger.debugAssert("AthenaClearUtils", "skip process " + key);
                        }
                    }
                }

            }
        }
    }

}
