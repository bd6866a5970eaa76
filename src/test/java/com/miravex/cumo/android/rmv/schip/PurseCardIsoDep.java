package com.miravex.cumo.android.rmv.schip;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import devices.purse.PurseCard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

/**
 * Robolectric's IsoDep, whose commands reach the stand-in card in the field.
 */
@Implements(IsoDep.class)
public class PurseCardIsoDep extends ShadowIsoDep {

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws java.io.IOException {
        PurseCard card = PurseCard.inField();
        if (card == null) throw new TagLostException();
        return card.transceive(data);
    }
}
