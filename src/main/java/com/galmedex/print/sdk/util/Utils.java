/*
 * Static helpers for debug logging and uppercase hex formatting of bytes.
 */
package com.galmedex.print.sdk.util;

public class Utils {

    /**
     * 写入 Android 日志
     */
    public static void Log(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    /**
     * 每个字节两位大写16进制，无分隔符，例如 {0x12, 0x1E} 为 "121E"
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF keeps negative bytes from sign-extending: (byte) 0x80 gives "80",
            // not "FFFFFF80".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
