package com.miravex.cumo.android.rmv.schip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.widget.TextView;

import com.miravex.cumo.android.rmv.R;

import devices.purse.PurseCard;
import devices.purse.PurseCardReader;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PurseCardIsoDep.class)
public class SChipActivityTest {
    private static final byte[] CARD_ID = { 0x04, 0x12, 0x34, 0x56 };
    private static final String READER = "5C:1A:0E:10:7F:3B";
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
        System.clearProperty("robolectric.bindRealServices");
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

    /**
     * With NFC off, searches for a card reader from the screen's prompt and picks the stand-in
     * reader, which holds purseCard, connects and answers the app's commands.
     */
    private void payThroughReader(int cents, PurseCard purseCard) throws InterruptedException {
        PurseCardReader reader = new PurseCardReader(READER, purseCard);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(bluetooth).setEnabled(true);
        shadowOf(bluetooth.getBluetoothLeScanner()).addScanResult(reader.advertisement());
        shadowOf(nfc).setEnabled(false);
        System.setProperty("robolectric.bindRealServices", "true");
        pay(cents);
        activity.getWindow().getDecorView().findViewWithTag(R.string.action_label_ble__ok_scan_seco).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment list : activity.getFragmentManager().getFragments()) {
            if (list instanceof ListFragment) shadowOf(((ListFragment) list).getListView()).performItemClick(0);
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<BluetoothGatt> gatts = shadowOf(bluetooth.getRemoteDevice(READER)).getBluetoothGatts();
        ShadowBluetoothGatt gatt = shadowOf(gatts.get(gatts.size() - 1));
        gatt.setGattCallback(reader.connect(gatt.getGattCallback()));
        gatt.addDiscoverableService(reader.service());
        gatt.notifyConnection(READER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The service talks to the reader on its own thread; its answers come back to the main one.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().endsWith("BleService")) thread.join();
        }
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

    @Test
    public void cardReaderPaysWithACardCoveringTheAmountElseShowsTheBalanceLow() throws InterruptedException {
        payThroughReader(250, PurseCard.withBalance(CARD_ID, 1200));
        assertEquals("Paid", text(R.id.label));
        assertEquals("Balance on the card: 12.00 €", text(R.id.item));
        activity.findViewById(R.string.schip_msg_option_close).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        payThroughReader(250, PurseCard.withBalance(CARD_ID, 100));
        TextView overlay = (TextView) activity.findViewById(R.id.pane_message_overlay).findViewById(R.id.raw_message);
        assertEquals("The balance on the card is too low.", overlay.getText().toString());
    }
}
