/*
 * Holds one restart event of a process: its package, process, caller, component, restart type and
 * timestamp. Records sort by timestamp alone, so a PriorityQueue of them keeps the earliest at its
 * head. Equality and hashing use all six fields. toKey leaves the time out, so restarts that
 * differ only in when they happened share one statistics bucket.
 */
package com.oplus.athena.client.report.startup;

import android.text.TextUtils;

import java.util.Objects;

public class RestartRecord implements Comparable<RestartRecord> {
    private String pkgName = null;
    private String procName = null;
    private String caller = null;
    private String component = null;
    private String type = null;
    /**
     * Stays -1 when the timestamp could not be parsed as a number.
     */
    private long time = -1L;

    public RestartRecord(String pkgName, String procName, String caller, String component, String type, long time) {
        this.pkgName = pkgName;
        this.procName = procName;
        this.caller = caller;
        this.component = component;
        this.type = type;
        this.time = time;
    }

    public static RestartRecord create(String pkgName, String procName, String caller, String component, String type, long time) {
        return new RestartRecord(pkgName, procName, caller, component, type, time);
    }

    @Override
    public int compareTo(RestartRecord o) {
        // Long.compare avoids the overflow that subtracting two long times could cause.
        return Long.compare(this.time, o.time);
    }

    public String getCaller() {
        return caller;
    }

    /**
     * Joins the five fields with '|', for example "com.a|com.a:push|com.b|.Svc|service"; a null
     * field becomes the text "null". StartupStats splits this key on '|' back into five fields
     * when uploading.
     */
    public String toKey() {
        return pkgName + '|' + procName + '|' + caller + '|' + component + '|' + type;
    }

    public long getTime() {
        return time;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (this == obj) return true;
        if (obj.getClass() != RestartRecord.class)
            return false;
        RestartRecord other = (RestartRecord) obj;
        // TextUtils.equals treats two null fields as equal, so records with the same missing
        // fields still compare equal.
        return TextUtils.equals(pkgName, other.pkgName) &&
                TextUtils.equals(procName, other.procName) &&
                TextUtils.equals(caller, other.getCaller()) &&
                TextUtils.equals(component, other.component) &&
                TextUtils.equals(type, other.type) &&
                time == other.time;
    }

    @Override
    public int hashCode() {
        return Objects.hash(pkgName, procName, caller, component, type, time);
    }

    @Override
    public String toString() {
        return '[' + pkgName + '-' + procName + '-' + caller + '-' + component + '-' + type + '-' + time + ']';
    }
}
