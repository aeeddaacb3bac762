// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.exception;

/** Platform exception. */
public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }
}
