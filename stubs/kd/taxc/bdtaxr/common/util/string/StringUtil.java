// Replacement of the tax base module's string utility (kd.taxc.bdtaxr), working over the stand-in store.
package kd.taxc.bdtaxr.common.util.string;

/**
 * String checks.
 */
public class StringUtil {

    /**
     * True for null, empty or whitespace only.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
