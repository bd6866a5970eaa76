package com.miravex.cumo.android.rmv.eticket;

import static eticket.model.ReadApplicationDirectoryWorkerTest.TICKET_1;
import static eticket.model.ReadApplicationDirectoryWorkerTest.TICKET_2;
import static eticket.model.ReadApplicationDirectoryWorkerTest.directory;
import static eticket.model.ReadApplicationDirectoryWorkerTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.miravex.cumo.android.rmv.MainActivity;
import com.miravex.cumo.android.rmv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.database.AppSession;
import de.sydetra.s_chip.common.util.codec.HexCodec;
import devices.eticket.EticketCard;
import eticket.model.CardInField;
import eticket.model.OperatorStore;
import eticket.model.TicketData;
import eticket.model.TicketStatus;
import vpos.VposServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardInField.class)
public class NfcEticketPageTest {

    /** Network 36 (RMV) as the card's organisation. */
    private static final String RMV = "0024";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RMVNfcEticketFragment page;

    @Before
    public void startApp() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = (RMVNfcEticketFragment) fragment("eticket_fragment");
    }

    @Test
    public void afterTheNoticeACardShowsItsTicketsAndATapOnesDetails() throws InterruptedException {
        activity.navigator.itemsById.get(MainActivity.ETICKET_FRAGMENT_ID).onClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        View notice = fragment("empty").getView();
        ((CheckBox) notice.findViewById(R.id.ETicketBetaInfoAcceptedCheckBox)).setChecked(true);
        notice.findViewById(R.id.ETicketContinueButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppSession.instance.storage.prefs.getBoolean("ETICKET_BETAINFO_ACCEPTED", false));
        assertTrue(fragment("empty") instanceof EmptyFragment);

        hold(card(TICKET_1, TICKET_2));
        ListView list = ((UserMediaFragment) fragment("usermedia")).ticketList;
        assertEquals("Chip card no.: 36-4,711 ", text(list.getAdapter().getView(0, null, list), R.id.ETicketSerialNumberTextView));
        assertEquals("Monatskarte", text(list.getAdapter().getView(1, null, list), R.id.TicketTextView01));
        assertEquals("Einzelfahrt", text(list.getAdapter().getView(2, null, list), R.id.TicketTextView01));

        new OperatorStore(activity).saveOperators("[{\"id\":36,\"shortDesc\":\"RMV\"}]");
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        View details = page.contentFragment.getView();
        assertEquals("Monatskarte", page.titleText.getText().toString());
        assertEquals("101", text(details, R.id.ETicketTicketIdTextView));
        TableRow partner = (TableRow) ((TableLayout) details.findViewById(R.id.ETicketDataTableLayout)).getChildAt(0);
        assertEquals("RMV", ((TextView) partner.getChildAt(1)).getText().toString());
    }

    @Test
    public void aSecondReadMarksTheTicketThatCameNew() throws InterruptedException {
        hold(card(TICKET_1));
        hold(card(TICKET_1, TICKET_2));

        ListView list = ((UserMediaFragment) fragment("usermedia")).ticketList;
        View added = list.getAdapter().getView(2, null, list);
        assertEquals("Einzelfahrt", text(added, R.id.TicketTextView01));
        assertEquals(TicketStatus.NEW, page.eticket.records.get(1).status);
        assertEquals(View.VISIBLE, added.findViewById(R.id.ProductChangeTextView).getVisibility());
        assertEquals(TicketStatus.ISSUED, page.eticket.records.get(0).status);
    }

    @Test
    public void aCardThatFailsShowsItsError() throws InterruptedException {
        // The directory lists two tickets, but the card holds none of their records.
        hold(directory(RMV, TICKET_1, TICKET_2));

        View alert = fragment("alert").getView();
        assertEquals(activity.getString(R.string.eticket_status_cardread_failed), text(alert, R.id.messageTextView));
        assertTrue(fragment("empty") instanceof EmptyFragment);
    }

    @Test
    public void anOnlineUpdateRelaysTheServersCommandsAndReadsTheCardAgain() throws InterruptedException {
        VposServer vpos = VposServer.start(8084, "00A404000CD2760001354B414E4D30310000", "00CA01F002E00000");
        try {
            hold(card(TICKET_1, TICKET_2));
            TicketData firstRead = page.eticket;

            ((UserMediaFragment) fragment("usermedia")).onlineUpdateButton.performClick();
            settle();

            assertEquals(2, vpos.answers.size());
            assertEquals("9000", vpos.answers.get(0));
            assertTrue(vpos.answers.get(1).startsWith("E0"));
            assertTrue(page.writtenDates.containsKey("36-4711"));
            assertNotSame(firstRead, page.eticket);
            assertEquals(2, page.eticket.records.size());
        } finally {
            vpos.stop(1000);
        }
    }

    /** An RMV card listing the tickets, with their records. */
    private static String card(String... tickets) {
        StringBuilder contents = new StringBuilder(directory(RMV, tickets));
        for (String ticket : tickets) {
            contents.append(record(ticket, ticket == TICKET_1 ? "Monatskarte" : "Einzelfahrt"));
        }
        return contents.toString();
    }

    /** Holds the card to the phone: the foreground dispatch hands its tag to MainActivity. */
    private void hold(String contents) throws InterruptedException {
        PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(activity)).getIntent();
        Intent discovered = new Intent(shadowOf(dispatch).getSavedIntent()).setAction(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, CardInField.tagOf(new EticketCard(HexCodec.decode(contents))));
        controller.newIntent(discovered);
        settle();
    }

    /** Waits for the page's card update and read, then lets the main thread show their results. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 1000 && (page.writeTask != null || page.readTask != null); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
