// Stand-in for the host platform's exception helper (kd.bos); for running this plug-in outside its host.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception texts.
 */
public class ExceptionUtils {

    /**
     * The exception's full stack trace as text.
     */
    public static String getExceptionStackTraceMessage(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
