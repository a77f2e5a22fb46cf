// Stand-in for the host platform's ORM collection helper (kd.bos); for running this plug-in outside its host.
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

/**
 * Collection checks.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
