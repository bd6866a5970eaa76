package de.sydetra.s_chip.mobile.apdu;

/**
 * The purse's balance record: its first three bytes are the amount in cents as BCD digits, e.g.
 * 00 12 50 is 1250 cents.
 */
public final class AmountRecord extends ApduRecord {
    public final int amount;

    AmountRecord(int tag, String name, byte[] data) {
        super(tag, name, data);
        int value = 0;
        for (int i = 0; i < 3 && i < data.length; i++) {
            value = value * 100 + ((data[i] >> 4) & 0x0f) * 10 + (data[i] & 0x0f);
        }
        this.amount = data.length < 3 ? Integer.MAX_VALUE : value;
    }
}
