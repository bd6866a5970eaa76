/*
 * Wraps the IsoDep view of an NFC tag so that callers connect once, exchange raw request and
 * response bytes with transceive, and then close. connect and transceive rethrow any IOException
 * as a SmartCardException through sneakyThrow, so their signatures declare no checked exception,
 * while close declares it.
 */
package app.nfc.smartcard;

import android.annotation.SuppressLint;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.IOException;

@SuppressLint("NewApi")
public class SmartCardReader {
    public IsoDep isoDep;

    public SmartCardReader( Tag tag ) {
        super();
        // IsoDep.get returns null for a tag without ISO-DEP support, and later calls on isoDep
        // would then throw NullPointerException.
        this.isoDep = IsoDep.get( tag );
    }

    public void connect() {
        try {
            isoDep.connect();
            // The timeout is in milliseconds and is set after a successful connect.
            isoDep.setTimeout(50000);
        } catch (IOException e) {
            // sneakyThrow always throws itself, so this throw statement never runs and only
            // satisfies the compiler.
            throw sneakyThrow(new SmartCardException("Could not connect to smartcard", e));
        }
    }

    public byte[] transceive(byte[] request) {
        try {
            return isoDep.transceive(request);
        } catch (IOException e) {
            throw sneakyThrow(new SmartCardException("Transmission to card failed", e));
        }
    }

    public void close() throws SmartCardException {
        try {
            // The isConnected check makes close a no-op before connect or after an earlier close.
            if (isoDep.isConnected()) {
                isoDep.close();
            }
        } catch (IOException e) {
            throw new SmartCardException("Close Failed.", e);
        }
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
