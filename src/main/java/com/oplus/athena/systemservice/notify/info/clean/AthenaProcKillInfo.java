/*
 * Holds one killed process as plain public fields, filled by create from a ProcDetailInfo and the
 * caller's time, reason and care pair. toBundle writes them all under fixed keys, and toString
 * gives a short form for logs.
 */
package com.oplus.athena.systemservice.notify.info.clean;

import android.os.Bundle;
import android.util.Pair;

import com.oplus.app.athena.ProcDetailInfo;

import java.util.ArrayList;

import app.athena.record.AthenaRecordBase;

/**
 * One killed (reason 1) or force-stopped (reason 2) process of a clear round. The app-care pair is
 * (care value, max care value); -1 when the record had none.
 */
public class AthenaProcKillInfo implements AthenaRecordBase {
    public int pid;
    public int uid;
    public int userId;
    public int adj;
    public String pkgName;
    public String procName;
    public ArrayList<String> pkgList = new ArrayList<>();
    public long rss;
    public long anon;
    public long time;
    public int reason;
    public int appCare = -1;
    public int appCareMax = -1;

    /**
     * With a null detail only time, reason and the care values get set; the process fields keep
     * their defaults (0, null, an empty pkgList). With a pair of (null, 5), appCare stays -1 and
     * appCareMax becomes 5.
     */
    public static AthenaProcKillInfo create(ProcDetailInfo detail, long time, int reason, Pair<Integer, Integer> appCare) {
        AthenaProcKillInfo info = new AthenaProcKillInfo();
        if (detail != null) {
            info.pid = detail.pid;
            info.uid = detail.uid;
            info.userId = detail.userId;
            info.adj = detail.adj;
            info.pkgName = detail.pkgName;
            info.procName = detail.procName;
            if (detail.pkgList != null) {
                // The names go into this record's own list, so later changes to detail.pkgList do
                // not reach it.
                info.pkgList.addAll(detail.pkgList);
            }
            info.rss = detail.rss;
            info.anon = detail.anon;
        }
        info.time = time;
        info.reason = reason;
        if (appCare != null) {
            // The null check comes before unboxing, which would throw a NullPointerException on a
            // null side.
            info.appCare = appCare.first == null ? -1 : appCare.first;
            info.appCareMax = appCare.second == null ? -1 : appCare.second;
        }
        return info;
    }

    @Override
    public Bundle toBundle() {
        // The keys match the kept-process record exactly, such as user_id, pkg_list and
        // app_care_max, so a reader must use these names to get the fields back.
        Bundle bundle = new Bundle();
        bundle.putInt("pid", pid);
        bundle.putInt("uid", uid);
        bundle.putInt("user_id", userId);
        bundle.putInt("adj", adj);
        bundle.putString("pkg_name", pkgName);
        bundle.putString("proc_name", procName);
        bundle.putStringArrayList("pkg_list", pkgList);
        bundle.putLong("rss", rss);
        bundle.putLong("anon", anon);
        bundle.putLong("time", time);
        bundle.putInt("reason", reason);
        bundle.putInt("app_care", appCare);
        bundle.putInt("app_care_max", appCareMax);
        return bundle;
    }

    @Override
    public String toString() {
        return "AthenaProcKillInfo{" + pkgName + "/" + procName + " pid=" + pid + " uid=" + uid + " reason=" + reason + "}";
    }
}
