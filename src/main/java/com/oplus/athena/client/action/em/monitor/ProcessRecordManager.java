/*
 * Keeps a process-wide cache of ProcessRecord entries, each holding a process's package, process
 * name, system flag and type, keyed by the pair of comm and uid. A record is built either from a
 * ProcDetailInfo the caller supplies or, when only a name is known, from the uid and that name.
 * getRecord looks records up and dumpRecords prints them, and every map access holds the map's own
 * lock.
 */
package com.oplus.athena.client.action.em.monitor;

import com.oplus.app.athena.ProcDetailInfo;

import app.process.ProcessInfoTracker;

import app.util2.Logger;

import containers.Emptyable;

import process.memory.ProcessInfo;

import java.io.PrintWriter;

public class ProcessRecordManager {
    /**
     * procType is a bit mask: records built from a name alone get 2, plus 4 when the uid is below
     * 10000, so a system one ends up with 6. fromNameOnly marks such records.
     */
    public static class ProcessRecord {
        public String pkgName = null;
        public String procName = null;
        public boolean system = false;
        public boolean fromNameOnly = false;
        public int procType = 0;

        @Override
        public String toString() {
            return pkgName + "|" + procName + "|" + system + "|" + fromNameOnly + "|" + procType;
        }
    }

    private final Emptyable<ProcessRecord> recordMap = new Emptyable<>();

    /**
     * The instance is created when getInstance first loads this holder class, and class
     * initialization guarantees there is only one.
     */
    private static class InstanceHolder {
        private final static ProcessRecordManager instance = new ProcessRecordManager();
    }

    public static ProcessRecordManager getInstance() {
        return InstanceHolder.instance;
    }

    private void putRecord(String comm, int uid, ProcessRecord record) {
        synchronized (recordMap) {
            recordMap.put(comm, uid, record);
        }
    }

    private static void printRecord(PrintWriter pw, String comm, Integer uid, ProcessRecord record) {
        pw.println(comm + "\t" + uid + "\t" + record);
    }

    private void mergeProcessInfo(ProcessInfo processInfo, ProcessRecord record) {
        if (record.procName.equals(record.pkgName)) {
            record.procName = record.pkgName;
        }
        if (processInfo.comm.equals(record.pkgName)) {
            processInfo.comm = record.pkgName;
        }
    }

    public void dumpRecords(PrintWriter pw) {
        synchronized (recordMap) {
            recordMap.forEach((comm, uid, record)
                    -> printRecord(pw, comm, uid, record));
        }
    }

    /**
     * Returns null when either argument is null; otherwise it copies the detail fields and caches
     * the record under the process's comm and uid.
     */
    public ProcessRecord createRecord(ProcessInfo processInfo, ProcDetailInfo detailInfo) {
        if (detailInfo == null || processInfo == null) {
            return null;
        }
        ProcessRecord record = new ProcessRecord();
        record.pkgName = detailInfo.pkgName;
        record.procName = detailInfo.procName;
        record.procType = detailInfo.procType;
        record.system = detailInfo.system;
        record.fromNameOnly = false;

        mergeProcessInfo(processInfo, record);

        putRecord(processInfo.comm, processInfo.uid, record);

        return record;
    }

    /**
     * A null name or one containing '<' is logged and replaced by comm. A uid of 10000 or more
     * takes its package from the uid lookup; if that gives null, or the uid is a system one, the
     * package falls back to the process name. Records whose comm starts with vendor. or
     * android.hardwar, or equals main, are returned but not cached.
     */
    public ProcessRecord createRecordByName(ProcessInfo processInfo, String procName) {
        ProcessRecord record = new ProcessRecord();
        if (procName == null || procName.contains("<")) {
            Logger.error("EmMem","get invalid process name: " + procName
                    + ", pid=" + processInfo.pid
                    + ", uid=" + processInfo.uid
                    + ", comm=" + processInfo.comm);
            record.procName = processInfo.comm;
        } else {
            record.procName = procName;
        }
        record.fromNameOnly = true;
        record.procType = 2;
        if (processInfo.uid < 10000) { // system app
            record.system = true;
            record.procType |= 4;
        } else {
            record.system = false;
            record.pkgName = ProcessInfoTracker.getInstance().getPackageNameForUid(processInfo.uid);
        }
        if (record.pkgName == null) {
            record.pkgName = record.procName;
        }

        mergeProcessInfo(processInfo, record);

        if (!processInfo.comm.startsWith("vendor.")
                && !processInfo.comm.startsWith("android.hardwar")
                && !processInfo.comm.equals("main")) {
            putRecord(processInfo.comm, processInfo.uid, record);
        }
        return record;
    }

    public ProcessRecord getRecord(String comm, int uid) {
        synchronized (recordMap) {
            return recordMap.get(comm, uid);
        }
    }

}
