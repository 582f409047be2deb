/*
 * Computes the MD5 of a string's bytes in the platform default charset and renders bytes as
 * lowercase hex, two characters per byte. md5 returns null when the digest fails, including a null
 * input, because the exception is swallowed.
 */
package web;

import android.annotation.SuppressLint;

import java.security.MessageDigest;

/**
 * hash工具类
 */
@SuppressLint("UnsafeHashAlgorithmDetector")
public class HashUtil {

    private final static String[] HEX_DIGITS = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };

    /**
     * md5哈希
     */
    @SuppressLint("UnsafeHashAlgorithmDetector")
    public static String md5(String str) {
        String result = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            result = toHex(digest.digest(str.getBytes()));
        } catch (Exception ignored) {
        }
        return result;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (int offset = 0; offset < bytes.length; offset++) {
            byte b = bytes[offset];
            result.append(byteToHex(b));
        }
        return result.toString();
    }

    /**
     * Maps the signed byte to 0..255, then splits it into two nibbles: byte -1 becomes 255, giving
     * 15 and 15, "ff"; byte 10 gives "0a".
     */
    private static String byteToHex(byte b) {
        int n = b;
        if (n < 0) {
            n += 256;
        }
        int d1 = n / 16;
        int d2 = n % 16;
        return HEX_DIGITS[d1] + HEX_DIGITS[d2];
    }
}
