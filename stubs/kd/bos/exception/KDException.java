// Stand-in for the host platform's base exception (kd.bos); for running this plug-in outside its host.
package kd.bos.exception;

/**
 * The platform's unchecked exception.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }
}
