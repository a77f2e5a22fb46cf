/*
 * Checks emptiness by type in a fixed order and returns false for any type it does not know, such
 * as a number zero.
 */
package kd.taxc.tctrc.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 判空
 */
public class EmptyCheckUtils {

    /**
     * null, a blank text, an empty collection, map or array are empty.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // trim drops leading and trailing characters up to the space code, so text holding
            // only tabs counts as empty too.
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            // Reflection covers primitive arrays as well as object arrays.
            return Array.getLength(obj) == 0;
        }
        return false;
    }
}
