/*
 * Plain record of a process's name, pid, uid and persistent flag, all set through the constructor.
 */
package app.memory2;

public class ProcessInfo {
    public int pid = -1;
    public String processName = null;
    public int uid = 0;
    public boolean persistent = false;

    public ProcessInfo(String processName,int pid,int uid,boolean persistent){
        this.processName = processName;
        this.pid = pid;
        this.uid = uid;
        this.persistent = persistent;
    }
}
