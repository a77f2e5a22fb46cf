// Stand-in for the host platform's logger factory (kd.bos); for running this plug-in outside its host.
package kd.bos.logging;

/**
 * Gives the stderr logger of a class.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getSimpleName());
    }
}
