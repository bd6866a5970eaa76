/*
 * An unchecked exception that can be built from a message, from a cause, or from both.
 */
package app.error;

public class UnzipException extends RuntimeException {
    public UnzipException(String message) {
        super(message);
    }
    public UnzipException(String message, Throwable cause) {
        super(message, cause);
    }
    public UnzipException(Throwable cause) {
        super(cause);
    }
}
