/*
 * Holds one app's limit history in memory and converts its timestamp lists to and from the
 * dash-joined text stored in the database. joinTimes builds that text with the newest time last,
 * and toString renders every timestamp as a local date-time for logging.
 */
package app.athena.db;

import app.util.CollectionUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 限制应用历史记录，对应一个应用，包含所有历史情况
 */
public class HistoryRecord {

    public String pkg; // 包名

    public int userId; // 用户id

    /**
     * 最后限制时间
     */
    public long lastTip;

    /**
     * 最后卸载提示时间
     */
    public long lastUninstallTip = 0;

    /**
     * 历史所有限制时间
     */
    public List<Long> tipHistory;

    /**
     * 历史所有强制限制时间
     */
    public List<Long> fkHistory;

    public HistoryRecord() {
    }

    /**
     * uid 不保存到记录中
     */
    public HistoryRecord(String pkg, int uid, int userId) {
        this.pkg = pkg;
        this.userId = userId;
    }

    /**
     * 新增一个限制时间，添加到记录最后
     */
    public static String joinTimes(long newTime, List<Long> timeList) {
        StringBuilder timeBuilder = new StringBuilder();// 字符串拼接
        // A null or empty history yields just the new time; e.g. 300 gives "300".
        if (CollectionUtils.isEmpty(timeList)) {
            timeBuilder.append(String.valueOf(newTime));
        } else {
            // Each old time is followed by a dash, so the new time closes the string with no
            // trailing separator: [100, 200] with 300 gives "100-200-300". The list is never
            // trimmed here, so the text grows with every save.
            timeList.forEach(time -> appendTime(timeBuilder, time));
            // 把最新的限制时间放到最后
            timeBuilder.append(String.valueOf(newTime));
        }
        return timeBuilder.toString();
    }

    /**
     * 添加一个时间
     */
    private static void appendTime(StringBuilder builder, Long time) {
        builder.append(time);
        builder.append("-");
    }

    @Override
    public String toString() {
        StringBuilder recordBuilder = new StringBuilder();
        // The formatter and calendar are created on each call, using the device's default locale
        // and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
                Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastTip);
        Date date = calendar.getTime();
        calendar.setTimeInMillis(lastUninstallTip);
        Date uninstallDate = calendar.getTime();
        // Zero or negative times print as a slash instead of a date near the epoch.
        recordBuilder.append(" pkg=").append(pkg)
                .append(" userId=").append(userId)
                .append(" lastTip=").append(lastTip > 0 ? formatter.format(date) : "/")
                .append(" lastUninstallTip=")
                .append(lastUninstallTip > 0 ? formatter.format(uninstallDate) : "/")
                .append(" tipList=[");
        if (tipHistory != null) {
            for (int i = 0; i < tipHistory.size(); i++) {
                if (i != 0) {
                    recordBuilder.append(",");
                }
                // One calendar is reused for every entry; each format call reads it right after
                // its time is set.
                calendar.setTimeInMillis(tipHistory.get(i));
                recordBuilder.append(formatter.format(calendar.getTime()));
            }
        }
        recordBuilder.append("] tipFkList=[");
        if (fkHistory != null) {
            for (int i = 0; i < fkHistory.size(); i++) {
                if (i != 0) {
                    recordBuilder.append(",");
                }
                calendar.setTimeInMillis(fkHistory.get(i));
                recordBuilder.append(formatter.format(calendar.getTime()));
            }
        }
        recordBuilder.append("]");
        return recordBuilder.toString();
    }
}
