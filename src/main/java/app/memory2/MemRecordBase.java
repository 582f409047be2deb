package app.memory2;

import android.os.SystemClock;

import abnormal.memory.LeakType;

/**
 * Common state for monitors: abFlag starts as the NONE bit, and createdRealtime is fixed at
 * construction on the elapsed-realtime clock.
 */
public abstract class MemRecordBase {
    public long abId = 0;
    public long leakType = 0L;
    public long abFlag = LeakType.NONE.getBit();
    public short reportCount = 0;
    public long createdRealtime = 0L;
    public long activeSinceRealtime = 0L;
    public short level = 0;

    public MemRecordBase(){
        createdRealtime = SystemClock.elapsedRealtime();
    }
}
