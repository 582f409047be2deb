package app.memory2;

import app.util.CommonUtils;

/**
 * The high-memory watermark the server gave one app: its memory score in MB, the version the
 * score was asked for and when it arrived. An app the server has not answered for keeps score 0.
 */
public class AppHmwmInfo {
    public String pkgName;
    /**
     * Score 0, a null version and time 0 mark an app the server has not answered yet.
     */
    public int memScore = 0;
    public String version = null;
    public long updateTime = 0L;

    public AppHmwmInfo(String pkgName) {
        this.pkgName = pkgName;
    }

    @Override
    public String toString() {
        // Time 0 prints as "0" rather than being formatted as a date.
        String time = updateTime > 0L ? CommonUtils.formatTimeEnUs("yyyy-MM-dd HH:mm:ss", updateTime) : "0";
        return "hmwm=" + memScore + " version=" + version + " update_time=" + time;
    }
}
