/*
 * Stand-in for a device: a contactless chip card with an electronic purse application, as held to
 * the phone. It answers the ISO 7816-4 commands the purse payment sends, from the purse data it
 * holds: SELECT of the purse application by its name, READ RECORD of the balance record (SFI 0x18,
 * record 1). Tests put it into the NFC field with hold(); a test shadow of IsoDep hands the app's
 * commands to the card in the field.
 */
package devices.purse;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.Arrays;

public final class PurseCard {
    /** The purse application's name (AID). */
    static final byte[] PURSE_AID = { (byte) 0xD2, 0x76, 0x00, 0x00, 0x25, 0x45, 0x50, 0x02, 0x00 };
    static final int SFI_BALANCE = 0x18;

    private static PurseCard inField;

    private final byte[] id;
    private final boolean hasPurse;
    private final int balanceCents;
    private final int maxBalanceCents;
    private boolean selected;

    private PurseCard(byte[] id, boolean hasPurse, int balanceCents) {
        this.id = id.clone();
        this.hasPurse = hasPurse;
        this.balanceCents = balanceCents;
        this.maxBalanceCents = 200000;
    }

    /** A card whose purse holds balanceCents. */
    public static PurseCard withBalance(byte[] id, int balanceCents) {
        return new PurseCard(id, true, balanceCents);
    }

    /** A chip card without a purse application. */
    public static PurseCard withoutPurse(byte[] id) {
        return new PurseCard(id, false, 0);
    }

    /** The card in the field of the phone's reader, or null. */
    public static PurseCard inField() {
        return inField;
    }

    /**
     * Puts the card into the reader's field, freshly powered (nothing selected), and gives the tag
     * the reader finds: its identifier and the IsoDep technology.
     */
    public Tag hold() {
        inField = this;
        selected = false;
        return Tag.createMockTag(id, new int[] { TagTechnology.ISO_DEP }, new Bundle[] { new Bundle() }, 0L);
    }

    /** Powers the card up in a card reader: nothing selected. */
    public void powerOn() {
        selected = false;
    }

    /** Takes the card out of the field. */
    public void remove() {
        if (inField == this) inField = null;
    }

    /** The card's answer to one command APDU: data, then the status word. */
    public byte[] transceive(byte[] apdu) {
        if (apdu.length < 4 || apdu[0] != 0x00) return sw(0x6E00);
        int ins = apdu[1] & 0xff, p1 = apdu[2] & 0xff, p2 = apdu[3] & 0xff;
        if (ins == 0xA4) return select(p1, apdu);
        if (ins == 0xB2) return readRecord(p1, p2);
        return sw(0x6D00);
    }

    private byte[] select(int p1, byte[] apdu) {
        if (p1 != 0x04 || apdu.length < 5) return sw(0x6A86);
        int lc = apdu[4] & 0xff;
        byte[] name = Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + lc));
        selected = hasPurse && Arrays.equals(name, PURSE_AID);
        return sw(selected ? 0x9000 : 0x6A82);
    }

    /** Record 1 of the balance file: balance and maximum balance, three BCD bytes each. */
    private byte[] readRecord(int record, int p2) {
        if (!selected) return sw(0x6985);
        if ((p2 & 0x07) != 0x04) return sw(0x6A86);
        if ((p2 >> 3) != SFI_BALANCE || record != 1) return sw(0x6A83);
        byte[] answer = new byte[8];
        bcd(balanceCents, answer, 0);
        bcd(maxBalanceCents, answer, 3);
        answer[6] = (byte) 0x90;
        return answer;
    }

    private static void bcd(int value, byte[] out, int offset) {
        for (int i = offset + 2; i >= offset; i--) {
            int two = value % 100;
            out[i] = (byte) (((two / 10) << 4) | (two % 10));
            value /= 100;
        }
    }

    private static byte[] sw(int statusWord) {
        return new byte[] { (byte) (statusWord >> 8), (byte) statusWord };
    }
}
