package eticket.model;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.util.IdentityHashMap;
import java.util.Map;

import devices.eticket.EticketCard;

/** Shadow of IsoDep that carries each APDU to the card stand-in of its Tag. */
@Implements(IsoDep.class)
public class CardInField extends ShadowIsoDep {

    private static final Map<Tag, EticketCard> CARDS = new IdentityHashMap<>();

    private EticketCard card;

    /** The Tag the reader sees when the card is held to it: ISO-DEP, talking to that card. */
    public static Tag tagOf(EticketCard card) {
        Tag tag = Tag.createMockTag(new byte[] {4, 1, 2, 3}, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0L);
        CARDS.put(tag, card);
        return tag;
    }

    @Implementation
    @Override
    protected void __constructor__(Tag tag) {
        card = CARDS.get(tag);
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) {
        return card.transceive(data);
    }
}
