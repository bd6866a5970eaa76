package eticket.model;

import app.util.LogHelper;
import app.nfc.smartcard.SmartCardReader;

import java.net.URI;

/**
 * Reports connection state and card results to a CardCallback. The reader is held for card
 * exchanges during the session.
 */
public class EticketSocketClient extends g.a.c_2 {

    public CardErrorCode cardStatus = CardErrorCode.OK;

    public final CardCallback listener;

    public ConnectionStatus status;

    public String logTag = EticketSocketClient.class.getName();

    /**
     * Static, so every instance shares one factory.
     */
    public static g.a.g.a_2 socketFactory = new g.a.g.c_2();

    public int retryCount = 0;

    public final SmartCardReader cardReader;
    public boolean closed;
    public boolean connecting;

    public EticketSocketClient(URI serverUri, CardCallback listener, SmartCardReader cardReader) {
        super(serverUri, socketFactory);
        this.listener = listener;
        this.cardReader = cardReader;
        serverUri.toString();

        // Called directly from the constructor, so listener must not be null here, even though
        // notifyListener allows null.
        this.listener.onCardProgress(ConnectionStatus.CONNECTED, 0);

        retryCount = 0;
    }

    /**
     * The listener is told only when isShowListener is true and closed is false. status is
     * recorded in every case, and closed is never set here.
     */
    public final void closeConnection(boolean success, final ConnectionStatus result, boolean isShowListener, CardErrorCode cardErrorCode) {
        LogHelper.startMessage("Close connection: ").append(success ? "ok " : "fail ").append(result).toString();
        if (isShowListener) {
            if (!closed) {
                listener.onCardResult(success, 0, result, cardErrorCode);
            }
        }

        status = result;
        if (f != null) {
            f.interrupt();
            h.lock();
            // The lock is released even if the wakeup throws.
            try {
                if (e != null) {
                    e.wakeup();
                }
            } finally {
                h.unlock();
            }
        }
    }

    // Maps the trailing status word of a card response to an error code
    public final CardErrorCode parseStatusWord(byte[] responeData) {
        // Stays UNKNOWN for responses shorter than two bytes and for unmatched words, e.g. 6A 81.
        CardErrorCode cardErrorCode = CardErrorCode.UNKNOWN;

        final int pos = responeData.length;

        if (pos < 2) {
            return cardErrorCode;
        }

        short sw1 = (short) (responeData[pos - 2] << 8 | responeData[pos - 1]);
        String.format("sw1sw2: 0x%04x", sw1);

        // Masking gives 0..255. Without it, a byte 0x90 is -112 and would never equal 0x90.
        short sw1_s = (short) (responeData[pos - 2] & 0xFF);
        short sw2_s = (short) (responeData[pos - 1] & 0xFF);

        // Order matters: exact 63 00 must be tested before the 63 catch-all. That way 63 00 maps
        // to AUTHFAILED and 63 C2 to PINPUCINCORRECT.
        if (sw1_s == 0x90 && sw2_s == 0x00) {
            cardErrorCode = CardErrorCode.OK;

        } else if (sw1_s == 0x6B) {
            cardErrorCode = CardErrorCode.WRONGPARAM;

        } else if (sw1_s == 0x63 && sw2_s == 0x00) {
            cardErrorCode = CardErrorCode.AUTHFAILED;

        } else if (sw1_s == 0x63) {
            cardErrorCode = CardErrorCode.PINPUCINCORRECT;

        } else if (sw1_s == 0x64 && sw2_s == 0x00) {
            cardErrorCode = CardErrorCode.EXECUTIONERROR;

        } else if (sw1_s == 0x65 && sw2_s == 0x81) {
            cardErrorCode = CardErrorCode.MEMORYFAILURE;

        } else if (sw1_s == 0x66 && sw2_s == 0x01) {
            cardErrorCode = CardErrorCode.OUTOFSEQUENCE;

        } else if (sw1_s == 0x67) {
            // Within 67 and 69, unlisted second bytes fall back to AUTHENTICATIONERROR. Within 6A
            // they stay UNKNOWN.
            if (sw2_s == 0x00) {
                cardErrorCode = CardErrorCode.WRONGLENGTH;

            } else if (sw2_s == 0x82) {
                cardErrorCode = CardErrorCode.SECUREMESSAGINGNOTSUPPORTED;

            } else if (sw2_s == 0x83) {
                cardErrorCode = CardErrorCode.FINALCOMMANDEXPECTED;

            } else {
                cardErrorCode = CardErrorCode.AUTHENTICATIONERROR;
            }
        } else if (sw1_s == 0x69) {
            if (sw2_s == 0x82) {
                cardErrorCode = CardErrorCode.SECURITYSTATUSNOTSATISFIED;

            } else if (sw2_s == 0x83) {
                cardErrorCode = CardErrorCode.AUTHENTICATIONMETHODBLOCKED;

            } else if (sw2_s == 0x87) {
                cardErrorCode = CardErrorCode.EXPECTEDSMDATAOBJECTMISSING;

            } else if (sw2_s == 0x88) {
                cardErrorCode = CardErrorCode.SMDATAOBJECTSINCORRECT;

            } else {
                cardErrorCode = CardErrorCode.AUTHENTICATIONERROR;
            }
        } else if (sw1_s == 0x6A) {
            if (sw2_s == 0x80) {
                cardErrorCode = CardErrorCode.INCORRECTPARAMETERS;

            } else if (sw2_s == 0x82) {
                cardErrorCode = CardErrorCode.FILENOTFOUND;

            } else if (sw2_s == 0x84) {
                cardErrorCode = CardErrorCode.NOTENOUGHMEMSPACE;

            } else if (sw2_s == 0x86) {
                cardErrorCode = CardErrorCode.INCORRECTP1P2;

            } else if (sw2_s == 0x88) {
                cardErrorCode = CardErrorCode.REFDATANOTFOUND;
            }
        } else if (sw1_s == 0x6D) {
            cardErrorCode = CardErrorCode.WRONGINSTRUCTIONCODE;

        } else if (sw1_s == 0x6E) {
            cardErrorCode = CardErrorCode.CLANOTSUPPORTED;
        }
        return cardErrorCode;
    }

    @Override
    public void b(Exception ex) {
        ex.getMessage();

        // Every exception here is reported as NETWORK_ERROR with result -9999, together with the
        // last card status.
        notifyListener(false, -9999, ConnectionStatus.NETWORK_ERROR, cardStatus);
    }

    /**
     * Does nothing when listener is null or closed is set.
     */
    public final void notifyListener(boolean b, int cardDataResult, ConnectionStatus status, CardErrorCode errorCode) {
        LogHelper.startMessage("Notify listener: ").append(b ? "ok " : "fail ").append(status).toString();
        if (listener != null) {
            if (!closed) {
                listener.onCardResult(b, cardDataResult, status, errorCode);
            }
        }
    }
}
