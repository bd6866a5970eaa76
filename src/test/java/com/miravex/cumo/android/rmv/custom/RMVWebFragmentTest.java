package com.miravex.cumo.android.rmv.custom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.TextView;

import app.database.AppSession;
import app.database.StopInfo;
import app.navigation.FragmentFactoryRegistry;
import app.net.ApiManager;
import app.res.ViewIdResources;
import app.support.BackendType;

import com.miravex.cumo.android.rmv.MainActivity;
import com.miravex.cumo.android.rmv.R;
import com.miravex.cumo.android.rmv.fragments.PriceInfoDialogFragment;
import com.miravex.cumo.basislib.app.FragmentFrameActivity;
import com.miravex.cumo.cordova.plugins.NativeUIDto;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/** The web page screen (52) as WebViewAction opens it from MainActivity, with its app commands against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RMVWebFragmentTest {
    private StandInServer server;
    private MainActivity main;
    private FragmentFrameActivity frame;
    private RMVWebFragment web;

    @Before
    public void open() throws Exception {
        server = StandInServer.start(0, new File("stubs/standin/data"));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppSession.instance.applyTestServerConfig(server.urls());
        Bundle extras = new Bundle();
        extras.putString("URL", "https://www.transit.example/fahrplan");
        extras.putString("TITLE", "Fahrplan");
        extras.putBoolean("SHOW_TITLEBAR", true);
        extras.putString("URL_REGEXP", ".*/locations\\?.*");
        FragmentFrameActivity.start(main, extras, 2002, FragmentFactoryRegistry.WEB_FRAGMENT_ID);
        frame = Robolectric.buildActivity(FragmentFrameActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        web = (RMVWebFragment) frame.fragment;
    }

    @After
    public void stop() {
        server.stop();
    }

    private boolean follow(String url) {
        return shadowOf(web.webView).getWebViewClient().shouldOverrideUrlLoading(web.webView, url);
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    private NativeUIDto result() {
        assertEquals(Activity.RESULT_OK, shadowOf(frame).getResultCode());
        return (NativeUIDto) shadowOf(frame).getResultIntent().getSerializableExtra("DATA");
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePageAndItsTitleAndClosesOnTheExitUrlWithItsAnswer() throws Exception {
        assertEquals("https://www.transit.example/fahrplan", shadowOf(web.webView).getLastLoadedUrl());
        assertEquals("Fahrplan", text(web.getView(), R.id.titlebar_text));

        assertTrue(follow(server.baseUrl() + "/openapi/journey/1/locations?q=Hauptwache"));
        waitFor(frame::isFinishing);
        assertTrue(result().getWebViewResult().contains("Frankfurt (Main) Hauptwache"));
    }

    @Test
    public void aDbTicketLinkDownloadsTheTicketAndSavesIt() throws Exception {
        // Any PNG the stand-in serves stands for the ticket image the DB's server hands out.
        String ticketUrl = server.baseUrl() + "/gateway/maps/tarifzonen.png";
        assertTrue(follow("rmvapp://dbticket?url=" + ticketUrl + "&ticketinfo=ICE 71&validity=2026-12-20T08:00:00"
                + "&sid=8000105&snm=Frankfurt&did=8000261&dnm=Muenchen&dborder=DB4711&TFormat=PNG"));
        waitFor(frame::isFinishing);

        assertArrayEquals(Files.readAllBytes(server.store.mapFile("tarifzonen.png").toPath()),
                Files.readAllBytes(new File(main.getFilesDir(), "dbtickets/DB4711.png").toPath()));
        assertEquals("ICE 71", AppSession.instance.getExternalTickets().findTicket("DB4711", false).ticketInfo);
        assertTrue(result().getWebViewResult().contains("\"ticketId\":\"DB4711\""));
    }

    @Test
    public void aPageGetsTheLocationOnlyWhenTheUserAllowsIt() {
        final List<Boolean> allowed = new ArrayList<>();
        for (int button : new int[]{ViewIdResources.noButton, ViewIdResources.yesButton}) {
            shadowOf(web.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.transit.example",
                    (origin, allow, retain) -> allowed.add(allow));
            ShadowLooper.idleMainLooper();
            frame.getSupportFragmentManager().findFragmentByTag("askUser").getView().findViewById(button).performClick();
        }
        assertEquals(Arrays.asList(false, true), allowed);
    }

    private static String savedName(String key) {
        return new StopInfo(AppSession.instance.storage.prefs.getString(key, null)).name;
    }

    @Test
    public void timetableAndDepartureLinksSaveTheirStopsNamedAsThePageGaveThem() throws Exception {
        follow("rmvapp://hafas/function.do?timeTable&sid=3000010&snm=100%25%20Sport&stp=0&zid=3000002&znm=Rosen%20%26%20Post&ztp=0");
        assertEquals("100% Sport", savedName("FROM_STATION"));
        assertEquals("Rosen & Post", savedName("TO_STATION"));
        follow("rmvapp://hafas/function.do?stboard&sid=3000002&snm=Kurs%2B50%25");
        assertEquals("Kurs+50%", savedName("DEPARTURE_ARRIVAL"));
    }

    private static String sign(String text) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/signticket-signer.p12")) {
            keyStore.load(in, "xx6789xx123".toCharArray());
        }
        Signature signature = Signature.getInstance("SHA1WithRSA");
        signature.initSign((PrivateKey) keyStore.getKey("signticket", "xx6789xx123".toCharArray()));
        signature.update(text.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    @Test
    public void aServerConfigurationIsAppliedOnlyWithAValidSignature() throws Exception {
        String config = URLEncoder.encode("{\"label\":\"signed\",\"gateway\":\"http://127.0.0.1:9/gateway\",\"hafas\":\"\",\"openapi\":\"\"}", "UTF-8");

        follow("rmvapp://srvcfg?config=" + config + "&sig=" + sign(config + " "));
        ShadowLooper.idleMainLooper();
        assertEquals(server.baseUrl() + "/gateway", ApiManager.instance.getUrl(BackendType.GATEWAY));
        assertEquals(main.getString(R.string.err_wrong_sig),
                text(main.getSupportFragmentManager().findFragmentByTag("alert").getView(), ViewIdResources.message_text));

        follow("rmvapp://srvcfg?config=" + config + "&sig=" + sign(config));
        assertEquals("http://127.0.0.1:9/gateway", ApiManager.instance.getUrl(BackendType.GATEWAY));
    }

    @Test
    public void anIcalLinkHandsItsEventToTheCalendarApp() throws Exception {
        String ics = "BEGIN:VCALENDAR\nBEGIN:VEVENT\nSUMMARY:Fahrt nach Wiesbaden\nDTSTART:20261220T080000Z\nDTEND:20261220T090000Z\nEND:VEVENT\nEND:VCALENDAR";
        shadowOf(main.getApplication()).clearNextStartedActivities();
        follow("rmvapp://hafas/function.do?ical&file=" + URLEncoder.encode(ics, "UTF-8"));
        waitFor(() -> shadowOf(main.getApplication()).peekNextStartedActivity() != null);
        Intent insert = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Fahrt nach Wiesbaden", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(1797753600000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    private PriceInfoDialogFragment askPrice(String trip) throws Exception {
        follow("rmvapp://hafas/function.do?priceInfoSmt&xmlurl=" + URLEncoder.encode(trip, "UTF-8"));
        ShadowLooper.idleMainLooper();
        final PriceInfoDialogFragment dialog = (PriceInfoDialogFragment) frame.getSupportFragmentManager().findFragmentByTag("priceinfo");
        waitFor(() -> dialog.yesButton.isEnabled());
        return dialog;
    }

    @Test
    public void thePriceDialogShowsTheOfferAndHandsItBackOnConfirm() throws Exception {
        String trip = "https://www.transit.example/trip?offerRef=EZ-5000-ERW&from=3000010&to=3000002";
        PriceInfoDialogFragment dialog = askPrice(trip);
        assertEquals("1,87 €", text(dialog.getView(), R.id.individualTextView));
        assertEquals("You save 0,88 €", text(dialog.getView(), R.id.savedTextView));

        dialog.yesButton.performClick();
        assertTrue(frame.isFinishing());
        assertTrue(result().mSptsResult.contains("\"individual\":187"));
        assertEquals(trip, result().mXmlUrl);
    }

    @Test
    public void thePriceDialogShowsTheServersMessageWhenThereIsNoOffer() throws Exception {
        PriceInfoDialogFragment dialog = askPrice("https://www.transit.example/trip?offerRef=NONE&from=3000010&to=3000002");
        assertEquals("Für diese Verbindung gibt es kein Angebot.", text(dialog.getView(), R.id.messageText));
        assertEquals(main.getString(R.string.cannot_buy_ticket), dialog.yesButton.getText().toString());
    }
}
