/*
 * Reads an NFC card on the calling thread. It connects, sends two fixed commands whose answers are
 * not used, then reads the applications directory as two successive reads. For each entry in the
 * directory's permissions it reads the matching transaction record the same way. Directory fields
 * fill the TicketData header, and each record becomes a Ticket with a product parsed from its
 * authorization data. The result or a failure code goes to the ReaderCallback unless cancelled was
 * set, and the reader is closed in a finally block.
 */
package eticket.model;

import android.annotation.TargetApi;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.util.Log;

import app.util.LogHelper;
import app.nfc.smartcard.SmartCardException;
import app.nfc.smartcard.SmartCardReader;
import app.card.directory.CardApplication;
import app.ber.transaction.DirectoryEntry;
import app.ber.transaction.EfsTicket;
import app.encoding.tlv.Tlv;
import app.ber.transaction.TransactionRecord;
import de.sydetra.s_chip.common.util.codec.HexCodec;
import transit.codes.MediumStatus;
import protocol.fields.TextField;
import app.model.orga.OrgaNumber;
import app.model.vdv.Authorization;

import java.util.Arrays;
import java.util.Date;

/**
 * Reads the applications directory structure of an ETS card and the tickets it lists.
 */
public class ReadApplicationDirectoryWorker implements Runnable {

    /**
     * readDirectory sends the two kept byte arrays in this order, and their answers together form
     * the directory.
     */
    public static class ApduCommands {
        // applications directory structure commands
        public static final byte[] recordOneCommand;
        public static final byte[] recordTwoCommand;

        static {
            HexCodec.decode("00A404000CD2760001354B414E4D30310000");
            recordOneCommand = HexCodec.decode("10CA01F002E00000");
            recordTwoCommand = HexCodec.decode("00CA01F002E00000");
            HexCodec.decode("10CA01F002E10100");
            HexCodec.decode("00CA01F002E10100");
        }
    }

    /**
     * run() calls onEticketRead after a full read and onCardReadFailed when reading throws,
     * passing 1 for a SmartCardException and 2 for any other exception.
     */
    public interface ReaderCallback {
        void onEticketRead(Tag tag, TicketData result);

        void onCardReadFailed(int errorCode);
    }

    /**
     * Receives the result of run() on the thread that runs it.
     */
    public final ReaderCallback callback;
    public final Tag tag;
    public Thread thread;
    public SmartCardReader cardReader;
    /**
     * Checked only before each callback; setting it does not stop a card read already in progress.
     */
    public boolean cancelled;

    public ReadApplicationDirectoryWorker(Tag tag, ReaderCallback callback) {
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    public void run() {
        cardReader = new SmartCardReader(tag);
        try {
            TicketData result = new TicketData();
            IsoDep isoDep = cardReader.isoDep;
            // Recorded before connecting; -1 marks a reader without an IsoDep and matches the
            // field's default.
            result.maxTransceiveLength = isoDep == null ? -1 : isoDep.getMaxTransceiveLength();
            System.currentTimeMillis();

            cardReader.connect();

            HexCodec.encode(cardReader.transceive(HexCodec.decode("6A")));
            HexCodec.encode(cardReader.transceive(HexCodec.decode("00A404000CD2760001354B414E4D30310000")));
            CardApplication application = readDirectory(cardReader);
            app.card.directory.DirectoryEntry applicationData = application.applicationData;

            int piccId = applicationData.staticPart.instanceId.organisationsNummer.getOrgaNr();
            long appId = applicationData.staticPart.instanceId.nmAppInstanznummer.value.getValue();
            Date ticketValidFrom = applicationData.staticPart.validFrom.getValue();
            Date ticketValidUntil = applicationData.staticPart.validTo.getValue();
            // Example: organisation number 42 and instance number 7 give the ticket id "42-7".
            result.ticketId = piccId + "-" + appId;
            result.serialNumber = piccId;
            result.issueDate = ticketValidFrom;
            result.expiryDate = ticketValidUntil;
            result.issuerInfo = TicketStatus.of(applicationData.dynamicPart.statusCode);
            // Each permission entry points to one record through its system-specific directory
            // value, which is used here as the record index.
            for (DirectoryEntry directoryRecord : application.permissions) {
                int index = directoryRecord.systemSpecificDirectory.intValue2();
                applicationData.staticPart.instanceId.organisationsNummer.getOrgaNr();
                TransactionRecord ticketData = readRecord(index, cardReader);
                EfsTicket.parse(ticketData.separateDataAuthorization.authorizationPart.toTlv());
                TransactionRecord record = ticketData;
                TextField infoText = record.infoText.infoText;
                byte[] infoBytes = infoText.bytes;
                DirectoryEntry registryEntry = record.registryEntry;
                Date ticketIssued = registryEntry.staticEntryPart.validFrom.getValue();
                Date ticketValid = registryEntry.staticEntryPart.validTo.getValue();
                app.model.vdv.Product vdvProduct = registryEntry.staticEntryPart.productId;

                MediumStatus blockMedium = registryEntry.dynamicEntryPart.status;
                Authorization berechtigung = registryEntry.staticEntryPart.authorizationId;
                OrgaNumber orgaNr = vdvProduct.pvID;

                Ticket ticket = new Ticket();
                // The info text bytes are read as ISO-8859-15; a charset failure would land in the
                // generic catch as failure code 2.
                ticket.name = new String(infoBytes, "ISO-8859-15");
                ticket.validFrom = ticketIssued;
                ticket.validUntil = ticketValid;
                ticket.productId = vdvProduct.buildKey();
                ticket.status = TicketStatus.of(blockMedium);
                ticket.priceCategory = orgaNr.getOrgaNr();
                ticket.ticketId = berechtigung.berechtigungNummer.value.getValue();
                // product
                Product product = TransportAssociation.createProduct(orgaNr.getOrgaNr());
                Tlv dataAuthorization = record.separateDataAuthorization.authorizationPart.toTlv();
                product.parse(dataAuthorization.toBytes());
                ticket.product = product;
                result.records.add(ticket);
            }
            System.currentTimeMillis();
            // Closed before the callback. A SmartCardException from this close is reported as
            // failure code 1, and the finally block closes the reader again with errors ignored.
            cardReader.close();
            if (!cancelled) {
                callback.onEticketRead(tag, result);
            }
        } catch (SmartCardException e) {
            Log.e(ReadApplicationDirectoryWorker.class.getSimpleName(), "Error during processing APDU.", e);
            if (!cancelled) {
                // Code 1 marks a failure talking to the card; code 2 marks any other exception,
                // including IllegalArgumentException.
                callback.onCardReadFailed(1);
            }
        } catch (IllegalArgumentException e) {
            Log.e(ReadApplicationDirectoryWorker.class.getSimpleName(), "Error during processing APDU.", e);
            if (!cancelled) {
                callback.onCardReadFailed(2);
            }
        } catch (Exception e) {
            Log.e(ReadApplicationDirectoryWorker.class.getSimpleName(), "Error during processing APDU.", e);
            if (!cancelled) {
                callback.onCardReadFailed(2);
            }
        } finally {
            try {
                // cardReader is set on the first line of run, so this close has a reader even when
                // connect failed.
                cardReader.close();
            } catch (SmartCardException ignore) {
            }
        }
    }


    // Strips the trailing status word and fails unless it is 0x9000
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public final byte[] removeStatusWord(byte[] bytes) throws Exception {
        // Example: 01 02 90 00 returns 01 02, and a bare 90 00 returns an empty array. 6A 82
        // throws with that word in the message, and fewer than two bytes also throws.
        if (bytes.length < 2) {
            throw new Exception("Reponse " + HexCodec.encode(bytes) + " has wrong length.");
        } else {
            Byte sw1 = bytes[bytes.length - 1 - 1];
            Byte sw2 = bytes[bytes.length - 1];

            if (sw1.equals((byte) 0x90) && sw2.equals((byte) 0x00)) {

            } else {
                byte[] sw1sw2 = new byte[]{sw1, sw2};
                throw new Exception("Reponse " + HexCodec.encode(sw1sw2) + " is not 0x9000.");
            }


            return Arrays.copyOfRange(bytes, 0, bytes.length - 2);
        }
    }

    /**
     * Both answers must end in 0x9000. Their bodies are joined first then second and parsed as one
     * directory; the round trip through hex text yields their plain concatenation.
     */
    public final CardApplication readDirectory(SmartCardReader cardReader) throws Exception {
        byte[] record1 = removeStatusWord(cardReader.transceive(ApduCommands.recordOneCommand));
        byte[] record2 = removeStatusWord(cardReader.transceive(ApduCommands.recordTwoCommand));
        return CardApplication.parse(HexCodec.decode(HexCodec.encode(record1) + HexCodec.encode(record2)));
    }

    // The record index goes into the read commands as two hex digits
    public final TransactionRecord readRecord(int index, SmartCardReader cardReader) throws Exception {
        // Example: index 5 gives "5", padded to "05", while index 26 gives "1a" with no padding.
        // Indexes above 255 give three or more digits and so a longer command.
        String lastChar = Integer.toHexString(index);
        if (lastChar.length() <= 1) {
            lastChar = LogHelper.concat("0", lastChar);
        }

        // The two commands differ only in their first byte, as in readDirectory, and both answers
        // are joined before parsing.
        String indexFirst = "10CA01F002E8XX00".replace("XX", lastChar);
        String indexSecond = "00CA01F002E8XX00".replace("XX", lastChar);
        byte[] record1 = removeStatusWord(cardReader.transceive(HexCodec.decode(indexFirst)));
        byte[] record2 = removeStatusWord(cardReader.transceive(HexCodec.decode(indexSecond)));
        return TransactionRecord.parse(HexCodec.decode(HexCodec.encode(record1) + HexCodec.encode(record2)));
    }

}
