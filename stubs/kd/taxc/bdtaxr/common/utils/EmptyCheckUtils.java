// Replacement of the tax base module's empty checks (kd.taxc.bdtaxr), working over the stand-in store.
package kd.taxc.bdtaxr.common.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Empty checks for any value.
 */
public class EmptyCheckUtils {

    /**
     * True for null, a blank string, an empty collection or an empty map.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof String) {
            return ((String) obj).trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        return false;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
