package com.oplus.athena.systemservice.action.prockill;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import app.helper.DependUtils;
import process.info.AppCareInfo;

/**
 * Remembers the apps the clear service killed lately, each with the package that was on top when
 * it went, so that the apps a top app was using can be kept with it (AppDependHelper
 * getRecentKillDepends, state 21 of the top-related group).
 */
public class RecentKillRecorder {
    private static final int MAX_RECORDS = 64;

    private final ArrayDeque<KillRecord> records = new ArrayDeque<>();

    private static class InstanceHolder {
        private static final RecentKillRecorder INSTANCE = new RecentKillRecorder();
    }

    public static RecentKillRecorder getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /** Newest first; the oldest record goes once MAX_RECORDS are kept. */
    public void recordKill(String packageName, int uid) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        // The top package is read at kill time, so the record ties the kill to whatever was on top
        // then, which may be null.
        KillRecord record = new KillRecord(AppCareInfo.of(packageName, uid), DependUtils.getTopActivityPackage(),
                SystemClock.elapsedRealtime());
        synchronized (records) {
            records.addFirst(record);
            // A while loop, though one add can exceed the limit by at most one.
            while (records.size() > MAX_RECORDS) {
                records.removeLast();
            }
        }
    }

    /**
     * The apps killed at or after sinceElapsed while topPkg was on top, newest first, each once;
     * topPkg itself is left out.
     */
    public List<AppCareInfo> queryRecentKills(String topPkg, long sinceElapsed) {
        List<AppCareInfo> result = new ArrayList<>();
        // An empty or null top package gives an empty list.
        if (TextUtils.isEmpty(topPkg)) {
            return result;
        }
        synchronized (records) {
            for (KillRecord record : records) {
                // Records are newest first with elapsedRealtime times, so the first one older than
                // sinceElapsed ends the walk; all after it are older.
                if (record.time < sinceElapsed) {
                    break;
                }
                // A record whose top package is null never matches.
                if (topPkg.equals(record.topPkg) && !topPkg.equals(record.app.getPackageName())
                        && !result.contains(record.app)) {
                    result.add(record.app);
                }
            }
        }
        return result;
    }

    private static class KillRecord {
        final AppCareInfo app;
        final String topPkg;
        final long time;

        KillRecord(AppCareInfo app, String topPkg, long time) {
            this.app = app;
            this.topPkg = topPkg;
            this.time = time;
        }
    }
}
