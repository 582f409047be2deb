/*
 * Describes one process memory record: pid, name, label, ratio, level, foreground flag and a
 * timestamp. It renders the record as padded columns or as a pipe-separated line.
 */
package app.memory2;

import app.util.CommonUtils;

public class MemEntry {
    public String procName = null;
    public String label = null;
    public long timeMillis = 0L;
    public float ratio = 0f;
    public int pid = -1;
    public int level = 0;
    public boolean foreground = false;

    public MemEntry(int pid, String procName, int level) {
        this.procName = procName;
        this.pid = pid;
        this.level = level;
    }

    public MemEntry() {
    }

    /**
     * Right-pads the name to 50 characters, left-pads ratio to 8, pid to 10, and level and
     * foreground to 5, with two spaces between columns. Foreground prints as 1 or 0.
     */
    public String format(){
        StringBuilder sb = new StringBuilder();
        sb.append(CommonUtils.padStringRight(procName,50));
        sb.append("  ");
        sb.append(CommonUtils.padStringLeft(String.valueOf(ratio),8));
        sb.append("  ");
        sb.append(CommonUtils.padLongLeft(pid,10));
        sb.append("  ");
        sb.append(CommonUtils.padLongLeft(level,5));
        sb.append("  ");
        sb.append(CommonUtils.padLongLeft(foreground?1L:0L,5));
        sb.append("  ");
        // Unlike toString, this formats the timestamp even when it is 0.
        sb.append(CommonUtils.formatTimeEnUs("yyyy-MM-dd HH:mm:ss",timeMillis));
        sb.append("  ");
        sb.append(label);
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String timeStr = "0";
        // A timestamp of zero or less prints as the literal "0" instead of a formatted date.
        if(timeMillis > 0L){
            timeStr = CommonUtils.formatTimeEnUs("yyyy-MM-dd HH:mm:ss",timeMillis);
        }
        sb.append(pid).append("|");
        sb.append(procName).append("|");
        sb.append(label).append("|");
        sb.append(ratio).append("|");
        sb.append(level).append("|");
        sb.append(foreground?1:0).append("|");
        sb.append(timeStr);
        return sb.toString();
    }
}
