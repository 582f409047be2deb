/*
 * A mutable record of the arguments for one deferred kill. It is stored per pid and later passed
 * field by field to the kill-and-record call.
 */
package com.oplus.athena.systemservice.action.prockill;

public class TerminateInfo {
    public int pid = -1;
    public int uid = -1;
    public String pkgName = null;
    public int userId = 1001;
    public int killReason = -1;
    public int clearType = -1;
    public String processName = null;
    public String label = null;

    public TerminateInfo() {
    }

    /**
     * The parameter order matches the killAndRecord call that replays this record.
     */
    public TerminateInfo(int pid,int uid,String pkgName,int userId,
            int orignKillReason, int clearType,String processName,String label){
        this.pid = pid;
        this.uid = uid;
        this.pkgName = pkgName;
        this.userId = userId;
        this.killReason = orignKillReason;
        this.clearType = clearType;
        this.processName = processName;
        this.label = label;
    }
}
