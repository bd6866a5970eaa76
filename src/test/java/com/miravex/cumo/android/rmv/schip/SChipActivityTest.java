package com.miravex.cumo.android.rmv.schip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.widget.TextView;

import com.miravex.cumo.android.rmv.R;

import devices.purse.PurseCard;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PurseCardIsoDep.class)
public class SChipActivityTest {
    private static final byte[] CARD_ID = { 0x04, 0x12, 0x34, 0x56 };
    private NfcAdapter nfc;
    private SChipActivity activity;
    private PurseCard card;

    @Before
    public void nfcOn() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        nfc = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        shadowOf(nfc).setEnabled(true);
    }

    @After
    public void cardOut() {
        if (card != null) card.remove();
    }

    /** Starts the screen as the app does, to pay cents, and lets the provider come up. */
    private void pay(int cents) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, SChipActivity.class).setAction("START")
                .putExtra("PAYMENT_DATA", "{\"payContext\":\"ticket-7\",\"PAYMENT-AMOUNT\":" + cents + "}");
        activity = Robolectric.buildActivity(SChipActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void hold(PurseCard purseCard) {
        card = purseCard;
        shadowOf(nfc).dispatchTagDiscovered(card.hold());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void cardCoveringTheAmountPaysAndTheScreenEndsOk() {
        pay(250);
        hold(PurseCard.withBalance(CARD_ID, 1200));
        assertEquals("Balance on the card: 12.00 €", text(R.id.item));
        assertEquals("Paid", text(R.id.label));
        activity.findViewById(R.string.schip_msg_option_close).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void cardRefusingShortOfMoneyOrLeavingShowsWhy() {
        pay(250);
        hold(PurseCard.withoutPurse(CARD_ID));
        assertEquals("The card refused the payment.", text(R.id.label));
        assertEquals("The card answered with status 6A82.", text(R.id.raw_message));
        hold(PurseCard.withBalance(CARD_ID, 100));
        assertEquals("The card's balance of 1.00 € does not cover 2.50 €.", text(R.id.raw_message));
        PurseCard leaving = PurseCard.withBalance(CARD_ID, 1200);
        Tag tag = leaving.hold();
        leaving.remove();
        shadowOf(nfc).dispatchTagDiscovered(tag);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The card could not be read. Please hold it to the phone again.", text(R.id.label));
        activity.findViewById(R.id.SChipButton).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void noCardAndCancelEndsCanceled() {
        pay(250);
        assertEquals("Hold your purse card to the back of the phone.", text(R.id.raw_message));
        activity.findViewById(R.id.SChipButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void invalidPaymentDataShowsWhyAndCancelCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SChipActivity.class).setAction("START")
                .putExtra("PAYMENT_DATA", "{\"payContext\":\"ticket-7\"}");
        activity = Robolectric.buildActivity(SChipActivity.class, intent).setup().get();
        assertEquals("Invalid payment data", text(R.id.SChipLabelTextView));
        activity.findViewById(R.id.SChipButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
