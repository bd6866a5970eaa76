package de.sydetra.s_chip.mobile.apdu;

/**
 * One fact of the card's profile under one of ApduParser's keys, e.g. its number under NAME_KEY.
 */
public final class CardData {
    public final String key;
    public final String value;

    CardData(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
