// Stand-in for the device's OplusPackageFreezeData (one running process as the vendor activity manager reports it): a plain value.
package com.oplus.util;

import java.util.ArrayList;
import java.util.List;

public class OplusPackageFreezeData {
    private final int pid;
    private final int uid;
    private final int userId;
    private final String processName;
    private final List<String> packageList;
    private final int curAdj;

    public OplusPackageFreezeData(int pid, int uid, int userId, String processName, List<String> packageList, int curAdj) {
        this.pid = pid;
        this.uid = uid;
        this.userId = userId;
        this.processName = processName;
        this.packageList = packageList == null ? new ArrayList<>() : packageList;
        this.curAdj = curAdj;
    }

    public int getPid() {
        return pid;
    }

    public int getUid() {
        return uid;
    }

    public int getUserId() {
        return userId;
    }

    public String getProcessName() {
        return processName;
    }

    public List<String> getPackageList() {
        return packageList;
    }

    public int getCurAdj() {
        return curAdj;
    }

    @Override
    public String toString() {
        return "OplusPackageFreezeData{pid=" + pid + ", uid=" + uid + ", proc=" + processName + ", pkgs=" + packageList + ", adj=" + curAdj + "}";
    }
}
