// Stand-in for the host platform's ORM string helper (kd.bos); for running this plug-in outside its host.
package kd.bos.orm.util;

/**
 * String checks.
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
