/*
 * Wraps a CardCallback so that progress and results stop reaching it once cancelled is set, while
 * a result still closes the smart card reader. The reader must be assigned before any result
 * arrives, because onCardResult closes it without a null check.
 */
package eticket.model;

import android.nfc.Tag;

import app.nfc.smartcard.SmartCardException;
import app.nfc.smartcard.SmartCardReader;

/**
 * Decorator for the {@link CardCallback} and socket.
 */
public class CancellableListener implements CardCallback {
    public final CardCallback delegate;
    public boolean cancelled;
    public final Tag tag;
    public final String label;
    public SmartCardReader reader;
    public EticketSocketClient socket;

    public CancellableListener(Tag tag, CardCallback delegate, String label) {
        this.tag = tag;
        this.delegate = delegate;
        this.label = label;
    }

    /**
     * Closes the reader before forwarding, even when cancelled. A close failure is ignored, so the
     * result is still forwarded.
     */
    @Override
    public void onCardResult(boolean success, int cardDataResult, ConnectionStatus status, CardErrorCode cardErrorCode) {
        try {
            reader.close();
        } catch (SmartCardException ignore) {

        }
        if (!this.cancelled)
            delegate.onCardResult(success, cardDataResult, status, cardErrorCode);
    }

    @Override
    public void onCardProgress(ConnectionStatus status, int percentage) {
        if (!this.cancelled)
            delegate.onCardProgress(status, percentage);
    }
}
