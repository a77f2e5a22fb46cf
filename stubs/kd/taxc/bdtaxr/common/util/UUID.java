// Replacement of the tax base module's UUID utility (kd.taxc.bdtaxr), working over the stand-in store.
package kd.taxc.bdtaxr.common.util;

/**
 * Random unique keys as text.
 */
public class UUID {

    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString();
    }
}
