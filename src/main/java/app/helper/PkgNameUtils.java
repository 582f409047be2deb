/*
 * Hashes a package name into a lowercase hex SHA-256 string salted with the OS release version.
 * The same name therefore hashes differently after a release-version change.
 */
package app.helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import app.util2.Logger;

public class PkgNameUtils {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Each byte becomes two lowercase hex digits, high nibble first. Masking with 255 keeps
     * negative bytes positive; for example, byte -81 becomes 175 and then "af".
     */
    private static String toHexString(byte[] bytes) {
        char[] chars = new char[2 * bytes.length];

        for (int j = 0; j < bytes.length; ++j) {
            int b = bytes[j] & 255;
            chars[j * 2] = HEX_DIGITS[b >>> 4];
            chars[j * 2 + 1] = HEX_DIGITS[b & 15];
        }

        return new String(chars);
    }

    /**
     * Returns null or an empty input as is and "" on failure. It hashes the release version,
     * appends that hash in hex to the package name, and hashes again. When the property is unset,
     * the literal "null" is hashed as the version.
     */
    public static String getPackageHash(String packageName) {
        if (packageName == null || "".equals(packageName)) {
            return packageName;
        }
        String systemVersion = NativeMethodWrapper.getSystemProperty("ro.build.version.release", "null");
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            if (messageDigest != null) {
                byte[] version = messageDigest.digest(systemVersion.getBytes(StandardCharsets.UTF_8));
                if (version != null && version.length > 0) {
                    // Reusing the same MessageDigest is fine because digest() resets it after each
                    // call.
                    byte[] encryptPkgNameBytes = messageDigest.digest((packageName + toHexString(version)).getBytes(StandardCharsets.UTF_8));
                    if (encryptPkgNameBytes != null && encryptPkgNameBytes.length > 0) {
                        return toHexString(encryptPkgNameBytes);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("EncodeUtils", "get package hash error:" + e.toString());
        }
        return "";
    }

}
