// Replacement of the tax base module's string utility (kd.taxc.bdtaxr), working over the stand-in store.
package kd.taxc.bdtaxr.common.utils.string;

/**
 * String comparison.
 */
public class StringUtil {

    /**
     * Null-safe equality; two nulls are equal.
     */
    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }
}
