/*
 * Relays commands between a remote server and an NFC smart card over a WebSocket. Once the socket
 * opens, the card is connected. Each text message from the server is hex-decoded and sent to the
 * card, and the card's answer goes back hex-encoded. The status word of the latest answer is kept
 * in cardStatus and passed with every result. Results reach the CardCallback through
 * closeConnection or notifyListener, and the status and closed fields keep a close that follows an
 * error or an earlier result from reporting again.
 */
package eticket.model;

import app.util.LogHelper;
import app.nfc.smartcard.SmartCardReader;
import de.sydetra.s_chip.common.util.codec.HexCodec;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class EticketSocketClient extends WebSocketClient {

    /**
     * Starts as OK, so a failure before any card answer reports OK as the card error code.
     */
    public CardErrorCode cardStatus = CardErrorCode.OK;

    public final CardCallback listener;

    /**
     * Stays null until a result has been recorded or an error seen; onClose uses null to decide
     * whether the listener still needs a result.
     */
    public ConnectionStatus status;

    public String logTag = EticketSocketClient.class.getName();

    /**
     * Shared by every client as the protocol draft passed to WebSocketClient.
     */
    public static Draft socketFactory = new Draft_6455();

    public int retryCount = 0;

    public final SmartCardReader cardReader;
    /**
     * Set only once onClose has run; after that, closeConnection and notifyListener no longer call
     * the listener.
     */
    public boolean closed;
    public boolean connecting;
    /** Commands relayed to the card so far. */
    public int commandCount;

    /**
     * Reports CONNECTED with progress 0 to the listener as soon as the object is built, before any
     * connection attempt.
     */
    public EticketSocketClient(URI serverUri, CardCallback listener, SmartCardReader cardReader) {
        super(serverUri, socketFactory);
        this.listener = listener;
        this.cardReader = cardReader;

        this.listener.onCardProgress(ConnectionStatus.CONNECTED, 0);

        retryCount = 0;
    }

    /**
     * Reports only when isShowListener is set and onClose has not yet finished. It then records
     * the result in status and closes the socket; status is set even when the listener is skipped.
     */
    public final void closeConnection(boolean success, final ConnectionStatus result, boolean isShowListener, CardErrorCode cardErrorCode) {
        LogHelper.startMessage("Close connection: ").append(success ? "ok " : "fail ").append(result).toString();
        if (isShowListener) {
            if (!closed) {
                listener.onCardResult(success, 0, result, cardErrorCode);
            }
        }

        status = result;
        close();
    }

    /**
     * The card is connected once the server is reached; the server then sends its commands.
     */
    @Override
    public void onOpen(ServerHandshake handshake) {
        try {
            cardReader.connect();
        } catch (Exception e) {
            // A card that cannot be connected ends the session, and the status set here stops the
            // following onClose from reporting a second time.
            closeConnection(false, ConnectionStatus.CARD_CONNECTION_ERROR, true, cardStatus);
        }
    }

    /**
     * Each message is a command for the card in hex; the card's answer goes back the same way,
     * and its status word is kept as the card status.
     */
    @Override
    public void onMessage(String message) {
        byte[] response;
        try {
            // The server sends hex text, and the raw answer goes back including its status word.
            response = cardReader.transceive(HexCodec.decode(message));
        } catch (Exception e) {
            closeConnection(false, ConnectionStatus.CARD_WRITE_ERROR, true, cardStatus);
            return;
        }
        // Updated for each answer, so the card error code in the final result belongs to the last
        // relayed command.
        cardStatus = parseStatusWord(response);
        // The progress value is the running count of relayed commands, not a percentage: the third
        // command reports 3.
        listener.onCardProgress(ConnectionStatus.PROCESSING_APDU, ++commandCount);
        send(HexCodec.encode(response));
    }

    /**
     * The server closes normally once it has updated the card; any other close ends the update
     * unfinished. Only the first result reaches the listener.
     */
    @Override
    public void onClose(int code, String reason, boolean remote) {
        // Example: a server close with code 1000 gives SUCCESS, a server close with any other code
        // gives CONN_CLOSED_REMOTE, and a locally started close gives CONN_CLOSED.
        boolean success = remote && code == CloseFrame.NORMAL;
        ConnectionStatus result = success ? ConnectionStatus.SUCCESS : remote ? ConnectionStatus.CONN_CLOSED_REMOTE : ConnectionStatus.CONN_CLOSED;
        closeConnection(success, result, status == null, cardStatus);
        // Set after closeConnection so that the listener call inside it is not blocked.
        closed = true;
    }

    // Maps the trailing status word of a card response to an error code
    public final CardErrorCode parseStatusWord(byte[] responeData) {
        CardErrorCode cardErrorCode = CardErrorCode.UNKNOWN;

        // The status word is the last two bytes of the answer; answers shorter than two bytes give
        // UNKNOWN.
        final int pos = responeData.length;

        if (pos < 2) {
            return cardErrorCode;
        }

        short sw1 = (short) (responeData[pos - 2] << 8 | responeData[pos - 1]);
        String.format("sw1sw2: 0x%04x", sw1);

        // Masking with 0xFF maps the signed bytes to 0 to 255, so comparisons with constants such
        // as 0x90 can match; without it, 0x90 would read as -112.
        short sw1_s = (short) (responeData[pos - 2] & 0xFF);
        short sw2_s = (short) (responeData[pos - 1] & 0xFF);

        // Checks run in order, so 63 00 gives AUTHFAILED, while any other word starting with 0x63
        // falls through to PINPUCINCORRECT.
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
            // Within 0x67 and 0x69, any second byte not listed falls back to AUTHENTICATIONERROR.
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
            // Second bytes not listed here leave the code UNKNOWN. For example, 6A 82 gives
            // FILENOTFOUND, but 6A 81 stays UNKNOWN.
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
    public void onError(Exception ex) {

        notifyListener(false, -9999, ConnectionStatus.NETWORK_ERROR, cardStatus);
        // Setting status after notifying keeps the close that follows from reporting a second
        // result.
        status = ConnectionStatus.NETWORK_ERROR;
    }

    /**
     * Unlike closeConnection, this reports without closing the socket and skips a null listener.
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
