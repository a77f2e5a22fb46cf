// Stand-in for the host platform's collection helper (kd.bos); for running this plug-in outside its host.
package kd.bos.util;

import java.util.Collection;

/**
 * Collection checks.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
