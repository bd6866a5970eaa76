package app.res.plist;

/**
 * A property list file that cannot be read: not XML, not a plist, or an element of a kind the
 * reader does not know. Unchecked.
 */
public class PlistException extends RuntimeException {

    public PlistException(String message) {
        super(message);
    }

    public PlistException(Throwable cause) {
        super(cause);
    }

    public PlistException(String message, Throwable cause) {
        super(message, cause);
    }
}
