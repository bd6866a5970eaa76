package app.nfc.smartcard;

/**
 * Something went wrong with NFC communication
 */
public class SmartCardException extends Exception {
    /**
     * SmartCardReader wraps each IsoDep IOException in this and keeps it as the cause.
     */
    public SmartCardException(String s, Throwable e) {
        super(s, e);
    }
}
