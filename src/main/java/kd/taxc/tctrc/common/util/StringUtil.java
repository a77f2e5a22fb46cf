/*
 * Null-tolerant string checks that count null and the empty string as empty, and compare two
 * strings where either may be null.
 */
package kd.taxc.tctrc.common.util;

/**
 * 字符串工具
 */
public class StringUtil {

    public static boolean isEmpty(String str) {
        // Only null or length 0 counts as empty; a string of spaces is not empty.
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Two nulls are equal.
     */
    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }
}
