/*
 * Carries out process and package kills and logs each with a reason string, plus related system
 * actions: marking packages stopped, setting a thread value through OplusUIFirstManager, and
 * stopping background users. killProcess signals the process at once but hands the process-group
 * kill to KillHandler on the background thread, then records the kill with RecentKillRecorder,
 * which AppDependHelper.getRecentKillDepends later reads. Sub-reasons travel as 2000 plus the
 * sub-reason both in doForceStop's report and in recordKillReason's notice to the activity
 * manager.
 */
package app.cleaner;

import android.app.ActivityManager;
import android.app.AppGlobals;
import android.app.IActivityManager;
import android.app.OplusActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.Trace;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.EventLog;
import android.util.Singleton;

import com.oplus.athena.systemservice.action.prockill.RecentKillRecorder;
import com.oplus.multiuser.OplusMultiUserManager;
import com.oplus.uifirst.OplusUIFirstManager;

import app.helper.NativeMethodWrapper;
import app.process.ProcessInfoTracker;
import app.util2.Logger;

import com.android.internal.os.BackgroundThread;

public class ClearSystemService {
    private static final String TAG = "OplusClearSystemService ";

    /**
     * Set once at class load to this process's own pid; setUxThread sets thread values under it.
     */
    public static final int pid = Process.myPid();

    /**
     * android.util.Singleton creates the manager on the first get() and hands back that same
     * instance afterwards.
     */
    private static Singleton<OplusActivityManager> activityManager = new Singleton<OplusActivityManager>() {
        @Override
        protected OplusActivityManager create() {
            return new OplusActivityManager();
        }
    };

    /**
     * Passes isForceStop false, so this path reports the package to ProcessInfoTracker rather than
     * force-stopping it.
     */
    public static void forceStop(Context context, String pkgName, int userId, int reason, int subReason, String act, String desc) {
        doForceStop(context, pkgName, userId, reason, subReason, act, desc, false);
    }

    public static void doForceStop(Context context, String pkgName, int userId, int reason, int subReason, String act, String desc, boolean isForceStop) {
        if (context == null) {
            Logger.warn(TAG, "context is null, not to force stop");
            return;
        }
        if (TextUtils.isEmpty(pkgName)) {
            Logger.warn(TAG, "package name is null, not to force stop");
            return;
        }
        if (userId < 0) {
            Logger.warn(TAG, "userId " + userId + " is invalid");
            return;
        }
        try {
            if (isForceStop) {
                ProcessInfoTracker.forceStopPackage(pkgName, userId);
            } else {
                // The report carries 2000 plus the sub-reason and the sub-reason as text:
                // subReason 7 gives 2007 and "7".
                ProcessInfoTracker.reportProcess(pkgName, userId, 13, 2000 + subReason, subReason + "", act);
            }
        } catch (Exception e) {
            Logger.errorThrowable(TAG, "forceStop " + userId + "," + pkgName + " get error ", e);
            // Returning here means the F log line is written only when the stop or report went
            // through.
            return;
        }

        StringBuilder reasonInfo = new StringBuilder();
        reasonInfo.append("o-kill(").append(reason).append(")");
        // The sub-reason is shown only when it differs: reason 3, subReason 7, act "a", desc "d"
        // build "o-kill(3)(7) a with d", while reason 3 with subReason 3 gives "o-kill(3)".
        if (subReason != reason) {
            reasonInfo.append("(").append(subReason).append(")");
        }

        if (!TextUtils.isEmpty(act)) {
            reasonInfo.append(" ").append(act);
        }
        if (!TextUtils.isEmpty(desc)) {
            reasonInfo.append(" with ").append(desc);
        }

        Logger.info(TAG, "F [" + userId + "," + pkgName + ", reason: " + reason + " " + reasonInfo.toString() + "]");
    }

    public static boolean killProcess(int pid, int uid, String processName, int adj, int reason, int subReason, String act, String desc) {
        if (pid <= 0) {
            return false;
        }
        // A pid that is no longer its own thread-group leader is taken as reused, and nothing is
        // killed, logged or recorded.
        if (Process.getThreadGroupLeader(pid) != pid) {
            Logger.warn(TAG,pid + " is reused by others, skip kill " + pid + "," + processName);
            return false;
        } else {
            Process.killProcess(pid);
        }

        // The group kill is queued, so it may still be pending when this method returns true.
        killProcessGroup(uid, pid);

        StringBuilder reasonInfo = new StringBuilder();
        reasonInfo.append("o-kill(").append(reason).append(")");
        if (subReason != reason) {
            reasonInfo.append("(").append(subReason).append(")");
        }

        if (!TextUtils.isEmpty(act)) {
            reasonInfo.append(" ").append(act);
        }
        if (!TextUtils.isEmpty(desc)) {
            reasonInfo.append(" with ").append(desc);
        }
        String reasonText = reasonInfo.toString();
        int userId = UserHandle.getUserId(uid);
        Logger.info(TAG, "K [" + userId + "," + pid + "," + uid + "," + processName + "," + adj + ", reason: " + reason + " " + reasonText + "]");
        // Event tag 30023 gets the same user, pid, name, adj and reason text as the K log line.
        EventLog.writeEvent(30023, userId, pid, processName, adj, reasonText);
        // Kept with the app then on top, for that app's recent-kill dependencies; the package is
        // the process name before any ':' suffix.
        RecentKillRecorder.getInstance().recordKill(processName == null ? null : processName.split(":")[0], uid);
        return true;
    }

    /**
     * Created on first use on BackgroundThread's looper; volatile so a handler set by one thread
     * is seen by others.
     */
    static volatile KillHandler killHandler = null;

    private static void killProcessGroup(int uid, int pid) {
        if (killHandler == null) {
            killHandler = new KillHandler(BackgroundThread.get().getLooper());
        }
        if (killHandler != null) {
            // arg1 carries the uid and arg2 the pid, the order KillHandler reads them back in.
            killHandler.sendMessage(killHandler.obtainMessage(4000, uid, pid));
        } else {
            // 同步kill
            Logger.warn(TAG, "kill process group synchronously");
            Process.killProcessGroup(uid, pid);
        }
    }

    public static void killAndRecord(int pid, int uid, String processName, int adj, int reason, int subReason, String act, String desc) {
        // The kill reason is sent only after killProcess returned true, so skipped pids leave no
        // record.
        if (killProcess(pid, uid, processName, adj, reason, subReason, act, desc)) {
            recordKillReason(pid, uid, subReason, act);
        }
    }

    /**
     * The text is the sub-reason, then "|" and act when act is not null: 7 and "lmk" give "7|lmk",
     * 7 and null give "7". Failures to notify are logged and not thrown.
     */
    public static void recordKillReason(int pid, int uid, int subReason, String act) {
        StringBuilder reason = new StringBuilder();
        reason.append(subReason);
        if (act != null) {
            reason.append("|").append(act);
        }
        OplusActivityManager am = activityManager.get();
        int oplusReason = 2000 + subReason;
        try {
            am.notifyAppKillReason(pid, uid, 13, oplusReason, reason.toString());
        } catch (Exception e) {
            Logger.error(TAG, "failure to record cause of death: " + e.getLocalizedMessage());
        }
    }

    public static void logRelease(int pid, String processName, String act, int reason, String desc) {
        Logger.info(TAG, "R [" + pid + "," + processName + ", act:" + act + ", reason:" + reason + ", subReason:" + desc + "]");
        unlockProcess(pid);
    }

    public static void unlockProcess(int pid) {
        NativeMethodWrapper.removeTask2(pid);
    }

    public static void setPackageStopped(String packageName, int userId) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        try {
            // The stopped flag is set to true for the given user; a failure is logged, not thrown.
            AppGlobals.getPackageManager().setPackageStoppedState(packageName, true, userId);
        } catch (Exception e) {
            Logger.error(TAG, "set package stopped state get error: " + e);
        }
    }

    public static void setUxThread(int tid, boolean add) {
        String val;
        if (add) {
            val = String.valueOf(129);
        } else {
            val = String.valueOf(1);
        }

        // The value is set under this service's own pid from the pid field, not a caller's pid.
        OplusUIFirstManager.getInstance().setUxThreadValue(pid, tid, val);
    }

    public static void stopBackgroundUsers() {
        Logger.info(TAG, "start stop running user");

        try {
            IActivityManager iActivityManager = ActivityManager.getService();
            int[] userIds = iActivityManager.getRunningUserIds();
            for (int userId : userIds) {
                // Users 0 and 999, multi-system users and the current user are kept running; the
                // current user is read again for each id.
                if (userId != 0 && userId != 999 &&
                        !OplusMultiUserManager.getInstance().isMultiSystemUserId(userId) &&
                        NativeMethodWrapper.getCurrentUser() != userId
                ) {
                    // stopUser is called with force false and no callback; an exception here ends
                    // the loop, leaving later users running.
                    iActivityManager.stopUser(userId, false, null);
                    Logger.info(TAG, "stop user: " + userId);
                }
            }
        } catch (Exception e) {
            Logger.info(TAG, "stop user get error: " + e);
        }
    }

    private static final class KillHandler extends Handler {

        public KillHandler(Looper looper) {
            // The third argument makes the handler asynchronous, so its messages are not held back
            // by sync barriers on the background looper.
            super(looper, null, true);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4000:
                    // Tracing wraps only the group kill; any other what value goes to the default
                    // Handler behaviour.
                    Trace.traceBegin(8L, "killProcessGroup,pid:" + msg.arg2 + ",uid:" + msg.arg1);
                    Process.killProcessGroup(msg.arg1, msg.arg2);
                    Trace.traceEnd(8L);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
