package com.miravex.cumo.android.rmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.database.AppSession;
import app.database.RouteDao;
import app.database.TicketInfo;
import app.database.UserSession;
import app.net.ApiClient;
import app.net.ApiManager;
import app.plugin.action.TicketBuyHandler;
import app.plugin.action.TicketDisplayAction;

import com.miravex.cumo.android.rmv.db.PdfPages;
import com.miravex.cumo.android.rmv.db.RMVDbTicketFragment;
import com.miravex.cumo.android.rmv.fragments.RMVTicketActivityFragment;
import com.miravex.cumo.android.rmv.fragments.RMVTicketOptionsFragment;
import com.miravex.cumo.basislib.app.FragmentFrameActivity;
import com.miravex.cumo.cordova.plugins.AccountDto;
import com.miravex.cumo.cordova.plugins.AccountPluginResultListener;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import rmv.eticket.ticketing.TicketJsonMapper;
import standin.StandInServer;

/** The ticket screens as the main screen opens them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TicketScreensTest {
    private StandInServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        server = StandInServer.start(0, new File("stubs/standin/data"));
        assertTrue(AppSession.instance.applyTestServerConfig(server.urls()));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Signs in at /auth and keeps the account as the login does; buys a ticket through the buy handler. */
    private String buyTicket() throws Exception {
        ApiClient client = ApiManager.instance.getApiClient();
        StringBuilder body = new StringBuilder();
        client.httpClient.execute("POST", client.baseUrl + "/auth", null, "grant_type=password&username=anna&password=sommer24", body);
        JSONObject tokens = new JSONObject(body.toString());
        UserSession user = AppSession.instance.getAccount(true);
        user.userId = tokens.getString("account_id");
        user.userName = "anna@example.org";
        user.accessToken = tokens.getString("access_token");
        AppSession.instance.saveAccount(user);

        final CountDownLatch bought = new CountDownLatch(1);
        AccountPluginResultListener listener = (AccountPluginResultListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AccountPluginResultListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onBuyDone") && (Boolean) args[0]) {
                        bought.countDown();
                    }
                    return null;
                });
        AccountDto account = new AccountDto();
        JSONObject order = new JSONObject().put("product", new JSONObject().put("offerRef", "EZ-5000-ERW")).put("invoice", "INVOICE");
        new TicketBuyHandler(main, listener, account, order, false, null, null, new TicketJsonMapper()).start();
        assertTrue(bought.await(20, TimeUnit.SECONDS));
        return account.getValidTickets().get(0).getString("id");
    }

    /** The screen that the main screen started last, in FragmentFrameActivity as Android starts it. */
    private Fragment startedScreen(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        FragmentFrameActivity frame = Robolectric.buildActivity(FragmentFrameActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        return frame.fragment;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void boughtTicketIsShownWithItsCounter() throws Exception {
        String ticketId = buyTicket();
        assertTrue(main.onShowTicketWithId(ticketId, null));

        RMVTicketActivityFragment ticket = (RMVTicketActivityFragment) startedScreen(main);
        assertEquals(ticketId, ticket.ticketData.getTicketId());
        assertEquals(View.VISIBLE, ticket.ticketCounterLayout.getVisibility());
        assertTrue(Integer.parseInt(text(ticket.ticketCounterText)) < 10);
        WebView page = (WebView) ticket.getView().findViewById(R.id.ticket_container).findViewById(R.id.TicketContentWebView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h2>Einzelfahrt Erwachsene</h2>"));
        // the buy's message comes with the ticket
        View alert = ticket.getActivity().getSupportFragmentManager().findFragmentByTag("alert").getView();
        assertEquals("Vielen Dank für Ihren Kauf.", text(alert.findViewById(R.id.message_text)));
    }

    /** Runs the main looper until the last alert shows the text (a reply from the server arrives on its own thread). */
    private static void awaitAlert(Activity activity, String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Fragment alert = ((FragmentFrameActivity) activity).getSupportFragmentManager().findFragmentByTag("alert");
            if (alert != null && alert.getView() != null && text.equals(text(alert.getView().findViewById(R.id.message_text)))) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no alert " + text);
    }

    /** Opens the ticket's options over it. */
    private static RMVTicketOptionsFragment options(RMVTicketActivityFragment ticket) {
        ticket.optionsButton.performClick();
        ShadowLooper.idleMainLooper();
        return (RMVTicketOptionsFragment) ticket.getActivity().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** A ticket kept on the phone, with the route it was bought for. */
    private static String storeTicket(String id) throws Exception {
        JSONObject route = new JSONObject().put("origin", new JSONObject().put("id", "003000010").put("name", "Frankfurt Hbf").put("type", 0))
                .put("dest", new JSONObject().put("id", "003000020").put("name", "Frankfurt Süd").put("type", 0));
        return AppSession.instance.getTicketDao().saveTicket(new JSONObject().put("id", id).put("layout", "RMV.2").put("tariffProductName", "Tageskarte")
                .put("validityEnd", "2099-12-31T23:59:59+01:00").put("route", route).toString(), new TicketJsonMapper());
    }

    @Test
    public void receiptIsMailedFromTheOptions() throws Exception {
        String ticketId = buyTicket();
        main.onShowTicketWithId(ticketId, null);
        RMVTicketOptionsFragment options = options((RMVTicketActivityFragment) startedScreen(main));

        // the bought ticket has no route, so there is no connection to look up
        options.auskunftButton.performClick();
        options.abfahrtenButton.performClick();
        assertNull(shadowOf(options.getActivity()).getNextStartedActivity());
        options.emailButton.performClick();
        awaitAlert(options.getActivity(), main.getString(R.string.invoice_sent));
        assertEquals(ticketId, server.store.receipts.get(0).getString("ticketId"));
        assertEquals("anna@example.org", server.store.receipts.get(0).getString("email"));
    }

    @Test
    public void favouriteIsAddedAndRemovedAtMostAHundred() throws Exception {
        main.onShowTicketWithId(storeTicket("4711"), null);
        RMVTicketOptionsFragment options = options((RMVTicketActivityFragment) startedScreen(main));
        RouteDao favourites = AppSession.instance.getFavoriteConnections();
        for (int i = 0; i < 100; i++) {
            ContentValues row = new ContentValues();
            row.put("_id", "f" + i);
            favourites.getWritableDb().insert(favourites.tableName, null, row);
        }
        options.favoriteButton.performClick();
        assertEquals(100, favourites.count());
        assertEquals(main.getString(R.string.max_favorites_reached), ShadowToast.getTextOfLatestToast());

        favourites.clearTable();
        options.favoriteButton.performClick();
        assertEquals("Frankfurt Hbf", favourites.queryAll(false, true).get(0).originName);
        assertEquals(main.getString(R.string.delete_favorite), text(options.favoriteButton));
        options.favoriteButton.performClick();
        assertEquals(0, favourites.count());
        assertEquals(main.getString(R.string.addFavorite), text(options.favoriteButton));

        // turned, Android builds the options anew without their ticket screen, and they still work
        main.onShowTicketWithId(storeTicket("4712"), null);
        ActivityController<FragmentFrameActivity> frame = Robolectric.buildActivity(FragmentFrameActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        options((RMVTicketActivityFragment) frame.get().fragment);
        frame.recreate();
        ShadowLooper.idleMainLooper();
        RMVTicketOptionsFragment turned = (RMVTicketOptionsFragment) frame.get().getSupportFragmentManager().findFragmentById(R.id.container);
        turned.favoriteButton.performClick();
        assertEquals(1, favourites.count());
        // back in the title bar leaves the ticket, and back then leaves the screen
        turned.backButton.performClick();
        ShadowLooper.idleMainLooper();
        frame.get().onBackPressed();
        assertTrue(frame.get().isFinishing());
    }

    @Test
    @Config(shadows = PdfPages.class)
    public void dbTicketsShowAsImageOrAsPdfPages() throws Exception {
        File dir = saveDbTicketImage("DB-1");
        Files.copy(new File("src/test/resources/dbticket-two-pages.pdf").toPath(), new File(dir, "DB-2.pdf").toPath());

        RMVDbTicketFragment image = dbTicket("DB-1", "PNG");
        assertEquals(60, image.ticketImage.getDrawable().getIntrinsicWidth());
        assertEquals(View.GONE, image.buttonLayout.getVisibility());

        RMVDbTicketFragment pdf = dbTicket("DB-2", "PDF");
        Drawable first = pdf.ticketImage.getDrawable();
        assertTrue(first.getIntrinsicWidth() > first.getIntrinsicHeight());
        assertFalse(pdf.previousButton.isEnabled());
        pdf.nextButton.performClick();
        assertEquals(1, pdf.currentPage.getIndex());
        assertTrue(pdf.ticketImage.getDrawable().getIntrinsicWidth() < pdf.ticketImage.getDrawable().getIntrinsicHeight());
        assertFalse(pdf.nextButton.isEnabled());
        pdf.previousButton.performClick();
        assertEquals(0, pdf.currentPage.getIndex());
        assertTrue(pdf.nextButton.isEnabled());

        pdf.backButton.performClick();
        assertTrue(pdf.getActivity().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pdf.getActivity()).getResultCode());
    }

    /** A 60x30 PNG as the DB ticket's image; the folder it is in. */
    private File saveDbTicketImage(String id) throws Exception {
        File dir = new File(main.getFilesDir(), "dbtickets");
        dir.mkdirs();
        try (FileOutputStream png = new FileOutputStream(new File(dir, id + ".png"))) {
            Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        return dir;
    }

    private RMVDbTicketFragment dbTicket(String id, String format) {
        TicketInfo ticket = new TicketInfo(0, "DB", id, "", "", "", null, null, null, null, format);
        new TicketDisplayAction(main, ticket, false, null).start();
        return (RMVDbTicketFragment) startedScreen(main);
    }

    @Test
    public void lockScreenNotificationShowsItsTicketWhenTapped() throws Exception {
        storeTicket("4711");
        assertTrue(main.onSetTicketOnLockScreen(true));

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(4711);
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        RMVTicketActivityFragment ticket = (RMVTicketActivityFragment) startedScreen(main);
        assertEquals("4711", ticket.ticketData.getTicketId());
        assertEquals(View.GONE, ticket.ticketCounterLayout.getVisibility());

        // the toggle's second button embeds the route's timetable page
        ticket.getView().findViewById(R.id.mode_toggle_map).performClick();
        ShadowLooper.idleMainLooper();
        Fragment timetable = ticket.getActivity().getSupportFragmentManager().findFragmentByTag("timetable_mode_fragment");
        assertTrue(timetable.getArguments().getString("URL").contains("&S=003000010&Z=003000020&"));
        assertEquals(View.VISIBLE, ticket.timetableModeView.getVisibility());
        assertEquals(View.GONE, ticket.ticketModeView.getVisibility());

        // a saved DB ticket whose number holds letters: the tap opens the DB ticket viewer with it
        saveDbTicketImage("QX7K2M");
        ContentValues row = new ContentValues();
        row.put("provider", "DB");
        row.put("ticketid", "QX7K2M");
        row.put("validity_end", "2099-12-31T23:59:59+01:00");
        row.put("format", "PNG");
        int rowId = (int) AppSession.instance.getExternalTickets().getWritableDb().insert("externalTickets", null, row);
        assertTrue(main.onSetDBTicketOnLockScreen(true));
        controller.newIntent(shadowOf(shadowOf(manager).getNotification(rowId).contentIntent).getSavedIntent());
        assertEquals(71, shadowOf(main).peekNextStartedActivity().getIntExtra("FRAGMENT_ID", 0));
        assertEquals("QX7K2M", ((RMVDbTicketFragment) startedScreen(main)).ticketId);
    }
}
