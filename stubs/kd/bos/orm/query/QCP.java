// Stand-in for the host platform's filter operators (kd.bos); in-memory, for running this plug-in outside its host.
package kd.bos.orm.query;

/**
 * Comparison operators of QFilter.
 */
public class QCP {

    public static final String equals = "=";

    public static final String in = "in";

    public static final String large_equals = ">=";

    public static final String less_equals = "<=";
}
