/*
 * Masks the middle third of a string with '*' for logging, keeping both ends readable.
 */
package dexopt;

import android.text.TextUtils;

public class StringMasker {
    /** 规则：中间三分之一替换为*，长度不足3的字符串全部替换为* */
    public static String mask(String str) {
        String result = "";
        if (TextUtils.isEmpty(str)) {
            return result;
        }
        // Example: "com.app" has length 7, so start is 2 and end is 4, giving "co**app". Lengths 1
        // and 2 give start 0 and become all '*', and null or empty input gives "".
        int start = str.length() / 3;
        if (start == 0) {
            return str.replaceAll(".", "*");
        }

        StringBuilder stringBuilder = new StringBuilder(str);
        int end = start * 2;
        String segment = str.substring(start, end);
        segment = segment.replaceAll(".", "*");
        stringBuilder.replace(start, end, segment);
        result = stringBuilder.toString();
        return result;
    }
}
