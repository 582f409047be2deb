/*
 * Holds one repeat entry of an exit record: timestamp, pid, pss and importance. toKeyString writes
 * these fields as slash-separated text and parse reads them back in the same order, so the two
 * round-trip. Equality uses only timestamp and pid.
 */
package app.athena.db;

import android.icu.text.SimpleDateFormat;
import android.text.TextUtils;
import android.util.Log;

import app.util2.Logger;

import java.util.Calendar;
import java.util.Objects;
import java.util.StringTokenizer;

public class ExitRecordItem {

    public long timestamp = 0;
    public int pid = 0;
    public int importance = 1000;
    public int pss = 0;

    /**
     * Returns null only for null or empty text; otherwise it returns an item, even if a token
     * fails. Parsing stops at the first bad token and keeps the earlier fields, so "5000/42/x/7"
     * gives timestamp 5000, pid 42, pss 0 and importance 1000.
     */
    public static ExitRecordItem parse(String str) {
        ExitRecordItem result = null;
        if (TextUtils.isEmpty(str)) {
            return result;
        }
        result = new ExitRecordItem();
        // StringTokenizer returns no empty tokens, so in "5000//7" the 7 lands in pid.
        StringTokenizer tokenizer = new StringTokenizer(str, "/");
        int index = 0;
        try {
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                applyToken(result, index, token);
                ++index;
            }
        } catch (Exception e) {
            Logger.debugAssert("AppExitInfoInner", "parse inner get error token["
                    + index + "]: " + Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * Token position picks the field: 0 is timestamp, 1 pid, 2 pss and 3 importance; extra tokens
     * are ignored. The int casts keep only the low 32 bits.
     */
    private static void applyToken(ExitRecordItem item, int index, String token) {
        switch (index) {
            case 0:
                item.timestamp = parseLongOrZero(token);
                break;
            case 1:
                item.pid = (int)parseLongOrZero(token);
                break;
            case 2:
                item.pss = (int)parseLongOrZero(token);
                break;
            case 3:
                item.importance = (int)parseLongOrZero(token);
                break;
            default:
                break;
        }
    }

    private static long parseLongOrZero(String value) {
        return value != null ? Long.parseLong(value) : 0;
    }

    public ExitRecordItem() {

    }

    public ExitRecordItem(ExitInfoRecord record) {
        timestamp = record.timestamp;
        pid = record.pid;
        importance = record.importance;
        pss = record.pss;
    }

    public String toKeyString() {
        return timestamp + "/" + pid + "/" + pss + "/" + importance;
    }

    public String toDisplayString(SimpleDateFormat timeFormatter) {
        if (timeFormatter == null) {
            return null;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        return timeFormatter.format(cal.getTime()) + "/" + pid + "/" + pss + "/" + importance;
    }


    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // pss and importance are ignored, so items with the same timestamp and pid are equal and a
        // hash set keeps only one of them; hashCode uses the same two fields.
        if (obj != null && (obj instanceof ExitRecordItem)) {
            ExitRecordItem item = (ExitRecordItem)obj;
            result = (timestamp == item.timestamp) && (pid == item.pid);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return pid * 31 + Objects.hashCode(timestamp);
    }
}
