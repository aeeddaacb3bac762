// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.exception;

/** Business exception: its message is shown to the user. */
public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
