/*
 * Exchanges APDU commands with a card through the current NfcTagSession and forwards NFC intents.
 * exchange sends one command. exchangeCommands sends a provider's command list and stores the
 * collected responses in the provider's sequences slot. Both build responses through
 * responseFactory and turn session exceptions into responses coded 994, 996, 997 or 999 with a
 * message, instead of throwing. The static directMode is set by exchangeCommands and read by
 * exchange, so exchange retries according to the session seen by the last exchangeCommands call.
 * As an activity, onResume re-sends its intent as an nfcIsoDep view intent and finishes at once.
 */
package de.sydetra.s_chip.mobile.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.nfc.TagLostException;

import com.miravex.cumo.android.rmv.R;

import de.sydetra.s_chip.mobile.apdu.ApduResponse;
import de.sydetra.s_chip.mobile.apdu.ResponseSequence;
import de.sydetra.s_chip.common.util.codec.HexCodec;

import java.io.IOException;

/**
 * Forwards received NFC intents and exchanges APDU commands with the card of the current NFC session.
 */
public final class ApduReceiver extends Activity {
    static String logTag = "ApduReceiver";

    /**
     * Written only in exchangeCommands from the session's direct flag and read by exchange; it is
     * false until the first exchangeCommands call.
     */
    private static boolean directMode;
    private static int retryCount;

    /**
     * Creates responses and sequences and reads their status words and data for both exchange
     * methods.
     */
    private static final AbstractProvider.ProviderBase.ProtocolBridge responseFactory = new AbstractProvider.ProviderBase.ProtocolBridge();

    /**
     * APDU commands
     */
    final static byte[] selectCommand = HexCodec.decode("00 A4 04 0C 09 D2 76 00 00 25 45 50 02 00".replaceAll(" ", ""));
    /**
     * The spaces only separate bytes for reading and are removed before the hex digits are
     * decoded.
     */
    final static byte[] readRecordC4Command = HexCodec.decode("00 B2 01 C4 00".replaceAll(" ", ""));
    final static byte[] readRecordBCCommand = HexCodec.decode("00 B2 01 BC 00".replaceAll(" ", ""));
    final static byte[] readRecordACCommand = HexCodec.decode("00 B2 01 AC 00".replaceAll(" ", ""));
    final static byte[] readRecordFFA4Command = HexCodec.decode("00 B2 FF A4 00".replaceAll(" ", ""));
    final static byte[] readBinaryCommand = HexCodec.decode("B0 EE 80 05 00".replaceAll(" ", ""));
    final static byte[] getResponseCommand = HexCodec.decode("E0 34 00 00 00".replaceAll(" ", ""));

    /**
     * Sends a single APDU command within the NFC session. Failures are reported as a response with an error status
     * (996 or 999) and a message instead of an exception.
     *
     * @param nfcSession The NFC session providing access to the card.
     * @param apdu       A single APDU command.
     * @return The response sequence holding the single response.
     */
    protected static ResponseSequence exchange(NfcTagSession nfcSession, byte[] apdu, final int sequenceId, final int tag) {
        // A one-element array, so the returned sequence holds exactly one response, either from
        // the card or an error report.
        ApduResponse response[] = new ApduResponse[1];

        try {
            // Direct mode makes a single attempt. A status other than 36864 that carries no data
            // is replaced by a response coded 996 whose data is the message text.
            if (directMode) {
                response[0] = responseFactory.createResponse(tag, nfcSession.transceive(apdu));
                if (responseFactory.getStatusWord(response[0]) != 36864) {
                    byte[] frame = responseFactory.getData(response[0]);
                    if ((frame == null) || (frame.length == 0)) {
                        String reportMsg = "APDUException: " + R.string.msg_nfca_access_error
                                + "; " + HexCodec.encode(frame);
                        response[0] = responseFactory.createResponse(996, reportMsg.getBytes());
                    }
                }
            } else {
                // A failed status is retried once unless it is 27267 (0x6A83); lost connections are retried after a reconnect
                int retry = 2;
                // Trace: retry starts at 2. On a first status other than 36864 and 27267, --retry
                // makes 1 and continue resends. A second failure makes 0 and falls through to the
                // empty-data check. With 27267, --retry still runs first, but the status test
                // stops the resend, so only one attempt is made.
                while (retry != 0) {
                    try {
                        response[0] = responseFactory.createResponse(tag, nfcSession.transceive(apdu));
                        int statusWord = responseFactory.getStatusWord(response[0]);
                        if (statusWord != 36864) {
                            if ((--retry != 0) && (27267 != statusWord))
                                continue;
                            byte[] frame = responseFactory.getData(response[0]);
                            if ((frame == null) || (frame.length == 0)) {
                                String reportMsg = "IAPDUException: " + R.string.msg_nfca_access_error
                                        + "; " + HexCodec.encode(frame);
                                response[0] = responseFactory.createResponse(996, reportMsg.getBytes());
                            }
                        }
                        // Any response that gets here ends the loop, whatever its status.
                        retry = 0;
                    } catch (TagLostException tle) {
                        // A lost tag uses up an attempt. It is rethrown to the outer catch, which
                        // reports 996, if reconnecting fails or no attempt is left.
                        retry--;
                        if (!nfcSession.reconnect() || (retry == 0))
                            throw tle;
                    } catch (IOException iox) {
                        retry--;
                        if (!nfcSession.reconnect() || (retry == 0))
                            throw iox;
                    }
                }
            }
        } catch (IllegalStateException skx) {
            String reportMsg = "IllegalStateException: " + R.string.msg_nfca_access_error
                    + "; " + skx.getMessage();
            response[0] = responseFactory.createResponse(996, reportMsg.getBytes());
        } catch (TagLostException tle) {
            String reportMsg = "ITagLostException: " + R.string.msg_nfca_access_error
                    + "; " + tle.getMessage();
            response[0] = responseFactory.createResponse(996, reportMsg.getBytes());
        } catch (IOException iox) {
            String reportMsg = "IOException: " + R.string.msg_nfca_access_error
                    + "; " + iox.getMessage();
            response[0] = responseFactory.createResponse(996, reportMsg.getBytes());
        } catch (NullPointerException npx) {
            String reportMsg = "INullPointerException: " + R.string.msg_nfca_access_error
                    + "; " + npx.getMessage();
            response[0] = responseFactory.createResponse(999, reportMsg.getBytes());
        }
        // The sequence id comes from the caller; ApduSender passes 1.
        return responseFactory.createSequence(sequenceId, response);
    }

    /**
     * Sends the commands of the record provider to the card and stores the responses in the provider's records.
     * A sequence with fewer responses than commands is stored as null.
     *
     * @param context                 The calling context, used for error messages.
     * @param requestedRecordProvider The provider supplying the commands and receiving the records.
     */
    static void exchangeCommands(Context context, AbstractProvider.RecordSource requestedRecordProvider) {
        int botIndex;
        int fieldCount;
        int eosIndex;
        ApduResponse responses[];

        // A null provider gives a 994 response and nothing is stored. A missing or disconnected
        // session gives a 997 response stored in slot 0 with request type 0.
        if (requestedRecordProvider != null) {
            NfcTagSession s = NfcTagSession.current();
            if ((s != null) && s.isConnected()) {
                // The session's startIndex picks which of the provider's file id lists, command
                // lists and sequence slots this run uses.
                botIndex = s.startIndex;
                short slots[] = requestedRecordProvider.getFileIds(botIndex);
                byte apdus[][] = requestedRecordProvider.getCommands(botIndex);
                fieldCount = requestedRecordProvider.getRequestType();
                // One response slot per command. slots[index] becomes each response's tag, so
                // getFileIds must return at least as many entries as getCommands.
                eosIndex = apdus.length;
                ApduResponse received[] = new ApduResponse[eosIndex];
                responses = received;
                // When starting at the beginning, the first response holds the card identifier
                int index = (botIndex == 0) ? 1 : 0;
                // When starting at index 0, apdus[0] is not sent; its slot holds the card
                // identifier, tagged 900.
                try {
                    if (botIndex == 0)
                        received[0] = responseFactory.createResponse(900, s.readIdentifier());
                    // Copying the session's flag into the static field also changes how later
                    // exchange calls retry.
                    directMode = s.direct;
                    if (directMode) {
                        // Stops at the first command that fails
                        for (; index < eosIndex; index++) {
                            received[index] = responseFactory.createResponse(slots[index], s.transceive(apdus[index]));
                            if (responseFactory.getStatusWord(received[index]) != 36864)
                                break;
                        }
                    } else {
                        // Same rule as exchange: at most two attempts per command, 27267 accepted
                        // without a resend, and a reconnect after a lost tag or IO error. Unlike
                        // direct mode, a failed status does not stop the loop; the next command is
                        // still sent.
                        for (; index < eosIndex; index++) {
                            int retry = 2;
                            while (retry != 0) {
                                try {
                                    received[index] = responseFactory.createResponse(slots[index],
                                            s.transceive(apdus[index]));
                                    int statusWord = responseFactory.getStatusWord(received[index]);
                                    // Trace: a first status of 27267 runs --retry to 1, but the
                                    // last test is false, so there is no continue and the break
                                    // below moves on.
                                    if ((statusWord != 36864) && (--retry != 0) && (27267 != statusWord))
                                        continue;
                                } catch (TagLostException tle) {
                                    retry--;
                                    if (!s.reconnect() || (retry == 0))
                                        throw tle;
                                    // Resends the same command after a successful reconnect.
                                    continue;
                                } catch (IOException iox) {
                                    retry--;
                                    if (!s.reconnect() || (retry == 0))
                                        throw iox;
                                    continue;
                                }
                                // Leaves the retry loop; the for loop then advances to the next
                                // command.
                                break;
                            }
                        }
                    }
                } catch (IllegalStateException ile) {
                    String reportMsg = "IllegalStateException: " + R.string.msg_nfca_access_error
                            + "; " + ile.getMessage();
                    responses = new ApduResponse[index + 1];
                    System.arraycopy(received, 0, responses, 0, index);
                    responses[index] = responseFactory.createResponse(index == 1 ? 996 : 999, reportMsg.getBytes());
                } catch (TagLostException tle) {
                    String reportMsg = "ITagLostException: " + R.string.msg_nfca_access_error
                            + "; " + tle.getMessage();
                    responses = new ApduResponse[index + 1];
                    System.arraycopy(received, 0, responses, 0, index);
                    responses[index] = responseFactory.createResponse(996, reportMsg.getBytes());
                } catch (IOException iox) {
                    String reportMsg = "IOException: " + R.string.msg_nfca_access_error
                            + "; " + iox.getMessage();
                    responses = new ApduResponse[index + 1];
                    System.arraycopy(received, 0, responses, 0, index);
                    responses[index] = responseFactory.createResponse(999, reportMsg.getBytes());
                }
            } else {
                String reportMsg = "IOException: " + context
                        .getResources().getString(R.string.msg_nfca_access_error_type);
                responses = new ApduResponse[1];
                responses[0] = responseFactory.createResponse(997, reportMsg.getBytes());
                botIndex = fieldCount = eosIndex = 0;
            }
        } else {
            String reportMsg = "IOException: " + context
                    .getResources().getString(R.string.msg_nfca_access_error_macro);
            responses = new ApduResponse[1];
            responses[0] = responseFactory.createResponse(994, reportMsg.getBytes());
            botIndex = fieldCount = eosIndex = 0;
        }
        // The provider's request type is used as the sequence id.
        ResponseSequence record = responseFactory.createSequence(fieldCount, responses);
        // For example, if getResponses reports 4 for the new sequence while the provider supplied
        // 6 commands, null is stored instead of a partial record.
        if (responseFactory.getResponses(record).length < eosIndex)
            record = null;
        // Slot botIndex is 0 on the no-session path, because botIndex was reset there.
        if (requestedRecordProvider != null)
            requestedRecordProvider.sequences[botIndex] = record;
    }

    /**
     * Forwards the received intent as an nfcIsoDep view intent and closes this activity.
     */
    @Override
    public final void onResume() {
        // Reads the TYPE meta-data of this activity's manifest entry. Lookup failures are
        // swallowed, and a missing or empty value falls back to "S-Chip".
        super.onResume();
        String type = null;
        try {
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(),
                    PackageManager.GET_META_DATA);
            type = (String) activityInfo.metaData.get("de.sydetra.s_chip.mobile.android.TYPE");
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
        }
        if ((type == null) || (type.length() == 0))
            type = "S-Chip";
        Intent intent = new Intent(getIntent());
        // With a null component, the copied intent is resolved by its action and type rather than
        // sent to a fixed activity.
        intent.setComponent(UtilRoot.getComponentName() != null ? UtilRoot.getComponentName() : null)
                .setType("nfcIsoDep/" + type)
                .setAction(Intent.ACTION_VIEW)
                .addFlags(805306372);
        // If no activity matches, the error is ignored; this activity finishes either way.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anx) {
            // ignored
        }
        finish();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // Stores the new intent so that the next onResume forwards the latest one.
        setIntent(intent);
    }

    /**
     * Entry point for sending a single command on whatever session is current.
     */
    public static class ApduSender extends ApduHandler {

        protected ApduSender() {
        }

        /**
         * Sends a single APDU command within the current NFC session.
         *
         * @param apdu A single APDU command.
         * @return The response sequence holding the single response.
         */
        protected static ResponseSequence sendCommand(byte[] apdu) {
            // Uses the current session with sequence id 1 and tag 0. A null session ends in a 999
            // response through exchange's NullPointerException catch.
            return exchange(NfcTagSession.current(), apdu, 1, 0);
        }
    }
}
