package de.sydetra.s_chip.mobile.apdu;

import java.util.Arrays;
import java.util.List;

/**
 * Builds the card's answers into responses and sequences, and parses them into records. A
 * response's tag is the tag of the command that asked for it (AMOUNT_TAG for the balance record,
 * IDENTIFIER_TAG for the card's identifier); an exchange that failed is a response under its error
 * status, 994 to 999, holding the report text.
 */
public class ApduParser {
    public static final String STATE_KEY = "state";
    public static final String NAME_KEY = "name";
    public static final String DATA_KEY = "data";
    public static final String INFO_KEY = "info";
    public static final String EXTRA_KEY = "extra";

    /** The tag under which the purse's balance record is read. */
    public static final int AMOUNT_TAG = 0;

    /** The tag of the card identifier that opens a sequence read from its start. */
    public static final int IDENTIFIER_TAG = 900;

    /** A sequence missing answers: the card left the field during the read. */
    public static final int STATUS_INCOMPLETE = 995;

    public static final int STATUS_OK = 0x9000;

    protected ApduParser() {
    }

    /**
     * Adds a record for each answer of the first count sequences and returns 0x9000. It stops at
     * the first answer that failed and returns its status word or error status; a missing sequence
     * or answer gives STATUS_INCOMPLETE.
     */
    protected int parseRecords(int count, ResponseSequence[] sequences, List<ApduRecord> result) {
        for (int s = 0; s < count; s++) {
            if (sequences[s] == null) return STATUS_INCOMPLETE;
            for (ApduResponse response : sequences[s].responses) {
                if (response == null) return STATUS_INCOMPLETE;
                if (response.tag == IDENTIFIER_TAG) {
                    result.add(new ApduRecord(IDENTIFIER_TAG, NAME_KEY, response.bytes));
                    continue;
                }
                if (response.tag >= 994 && response.tag <= 999) return response.tag;
                int statusWord = getStatusWord(response);
                if (statusWord != STATUS_OK) return statusWord;
                String name = String.format("%04X", response.tag);
                byte[] data = getData(response);
                result.add(response.tag == AMOUNT_TAG ? new AmountRecord(response.tag, name, data) : new ApduRecord(response.tag, name, data));
            }
        }
        return STATUS_OK;
    }

    protected ResponseSequence createSequence(int requestType, ApduResponse[] responses) {
        return new ResponseSequence(requestType, responses);
    }

    protected ApduResponse createResponse(int tag, byte[] bytes) {
        return new ApduResponse(tag, bytes);
    }

    protected CardData buildProfile(String key, String value) {
        return new CardData(key, value);
    }

    /**
     * The record as tag (two bytes), length (one byte) and data.
     */
    protected byte[] encodeRecord(ApduRecord record) throws PurseException {
        byte[] data = readRecordBytes(record);
        if (data.length > 255) throw new PurseException("APDU record too long: " + data.length);
        byte[] encoded = new byte[3 + data.length];
        encoded[0] = (byte) (record.tag >> 8);
        encoded[1] = (byte) record.tag;
        encoded[2] = (byte) data.length;
        System.arraycopy(data, 0, encoded, 3, data.length);
        return encoded;
    }

    /**
     * The answer's data without its status word; an answer of two bytes or less gives an empty
     * array.
     */
    protected byte[] getData(ApduResponse response) {
        if (response.bytes == null || response.bytes.length <= 2) return new byte[0];
        return Arrays.copyOf(response.bytes, response.bytes.length - 2);
    }

    protected ApduResponse[] getResponses(ResponseSequence sequence) {
        return sequence.responses;
    }

    protected int lengthOfRecord(ApduRecord record) {
        return record.data.length;
    }

    /**
     * The last two bytes of the answer, e.g. 0x9000; 0 for an answer shorter than two bytes.
     */
    protected int getStatusWord(ApduResponse response) {
        int n = response.bytes == null ? 0 : response.bytes.length;
        if (n < 2) return 0;
        return ((response.bytes[n - 2] & 0xff) << 8) | (response.bytes[n - 1] & 0xff);
    }

    protected int tagOfRecord(ApduRecord record) {
        return record.tag;
    }

    /** The size of the record as encodeRecord writes it. */
    protected int sizeOfRecord(ApduRecord record) {
        return 3 + record.data.length;
    }

    protected String nameOfRecord(ApduRecord record) {
        return record.name;
    }

    protected byte[] readRecordBytes(ApduRecord record) throws PurseException {
        if (record == null || record.data == null) throw new PurseException("APDU record has no data");
        return record.data.clone();
    }
}
