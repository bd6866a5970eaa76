package eticket.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.nfc.Tag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;

import de.sydetra.s_chip.common.util.codec.HexCodec;
import devices.eticket.EticketCard;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardInField.class)
public class ReadApplicationDirectoryWorkerTest {

    /** Directory entry of a ticket: record pointer, id 101/102, product 36-1234/1235, validity, status. */
    public static final String TICKET_1 = tlv("e9", tlv("c0", "01"),
            tlv("83", "00000065" + "0024", "04D2" + "0024", "0024", "446133C0" /* 2024-03-01 06:30:00 */, "465CBF7D" /* 2025-02-28 23:59:58 */),
            tlv("84", "07" /* issued */, "01"));
    public static final String TICKET_2 = tlv("e9", tlv("c0", "85"),
            tlv("83", "00000066" + "0024", "04D3" + "0024", "0024", "42CF6000" /* 2023-06-15 12:00 */, "44CE6000" /* 2024-06-14 12:00 */),
            tlv("84", "13" /* blocked */, "01"));
    /** Applications directory: instance 4711 of organisation 17, valid 2024-01-01 to 2026-12-31 23:59:58, issued. */
    static final String DIRECTORY = directory("0011", TICKET_1, TICKET_2);

    /** Applications directory of instance 4711 of the organisation (hex), listing the tickets. */
    public static String directory(String organisation, String... tickets) {
        return tlv("e0",
                tlv("e2", tlv("c0", "00"), tlv("81", "00001267", organisation, "11", "44210000", "499FBF7D"), tlv("82", "07", "01")),
                tlv("e3", tlv("c0", "00"), tlv("86", "05")), tlv("e4", tlv("c0", "00")), tlv("e5"),
                tlv("c3", "01", "01"), tlv("90", "0185"), String.join("", tickets));
    }
    /** EFS product data: stations 42, 99, 0 of network 36, price level 3, partner 36, a woman born 1985-03-15. */
    static final String EFS = tlv("85", "00" + "00002A" + "0024", "00" + "000063" + "0024", "00" + "000000" + "0024",
            "0001" + "0024", "00", "03", "0001F4", "0013", "000001", "0024",
            HexCodec.encode("ERIKA MUSTERMANN".getBytes()) + "000000000000000000", "02", "19850315", "00", "00", "02", "00");

    public static String record(String ticket, String name) {
        return tlv("e8", ticket,
                tlv("ea", EFS, tlv("f3", tlv("89", zeros(27)), tlv("8a"), tlv("8d", zeros(24))), tlv("91", "000000"), tlv("99", zeros(7))),
                tlv("c7", HexCodec.encode(name.getBytes())));
    }

    @Test
    public void readsTheTicketsOfTheCard() {
        Result result = read(DIRECTORY + record(TICKET_1, "Monatskarte") + record(TICKET_2, "Einzelfahrt"));

        TicketData card = result.data;
        assertEquals("17-4711", card.ticketId);
        assertEquals(TicketStatus.ISSUED, card.issuerInfo);
        assertEquals(date(2026, 12, 31, 23, 59, 58), card.expiryDate);
        assertEquals(2, card.records.size());
        Ticket first = card.records.get(0);
        assertEquals("Monatskarte", first.name);
        assertEquals(101, first.ticketId);
        assertEquals("361234", first.productId);
        assertEquals(date(2024, 3, 1, 6, 30, 0), first.validFrom);
        assertEquals(date(2025, 2, 28, 23, 59, 58), first.validUntil);
        assertEquals(TicketStatus.ISSUED, first.status);
        RmvProduct product = (RmvProduct) first.product;
        assertEquals("0042", product.fromStation);
        assertEquals(36, product.tariffId);
        assertEquals("03/1985", product.birthday);
        Ticket second = card.records.get(1);
        assertEquals("Einzelfahrt", second.name);
        assertEquals("361235", second.productId);
        assertEquals(date(2024, 6, 14, 12, 0, 0), second.validUntil);
        assertEquals(TicketStatus.BLOCKED, second.status);
    }

    @Test
    public void aFailedGetDataEndsInReadFailed() {
        // The directory lists two tickets, but the card holds none of their records.
        Result result = read(DIRECTORY);

        assertNull(result.data);
        assertEquals(2, result.failure);
    }

    static class Result implements ReadApplicationDirectoryWorker.ReaderCallback {
        TicketData data;
        int failure;

        @Override
        public void onEticketRead(Tag tag, TicketData result) {
            data = result;
        }

        @Override
        public void onCardReadFailed(int errorCode) {
            failure = errorCode;
        }
    }

    static Result read(String contents) {
        Result result = new Result();
        new ReadApplicationDirectoryWorker(CardInField.tagOf(new EticketCard(HexCodec.decode(contents))), result).run();
        return result;
    }

    /** Hex of a TLV whose value is the parts one after another. */
    public static String tlv(String tag, String... parts) {
        String value = String.join("", parts);
        int length = value.length() / 2;
        return tag + (length > 0x7f ? "81" : "") + String.format("%02X", length) + value;
    }

    static String zeros(int bytes) {
        return "00".repeat(bytes);
    }

    static Date date(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTime();
    }
}
