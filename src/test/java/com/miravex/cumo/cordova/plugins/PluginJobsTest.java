package com.miravex.cumo.cordova.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.database.AppSession;
import app.database.ConnectionInfo;
import app.database.Ticket;
import app.net.ApiClient;
import app.net.ApiManager;

import com.miravex.cumo.android.rmv.MainActivity;
import com.miravex.cumo.android.rmv.R;
import com.miravex.cumo.basislib.fragments.CordovaFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * The plug-ins' jobs as the page's bridge runs them: execute() on the plug-in that the web view's
 * PluginManager holds, answered through a CallbackContext, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {
    private static final String BUY = "[{product:{offerRef:'EZ-5000-ERW',price:275,name:'Einzelfahrt Erwachsene',timeAreaTariffInfoShort:'Preisstufe 3'},"
            + "owner:{firstname:'Anna',lastname:'Berg',dob:'1990-01-01',salutation:'Frau'},invoice:'%s',transaction:'client-token'}, 'true', {}, []]";
    private StandInServer server;
    private MainActivity activity;

    /** The page's side of one call: the results the plug-in sends. */
    static class Answer extends CallbackContext {
        final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Answer() {
            super("page", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /** The first result; answers from other threads reach the UI thread meanwhile. */
        PluginResult await() throws InterruptedException {
            for (int i = 0; i < 1000 && results.isEmpty(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            assertFalse("no answer", results.isEmpty());
            return results.get(0);
        }

        String text(PluginResult.Status status) throws InterruptedException {
            PluginResult result = await();
            String text = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
            assertEquals(text, status.ordinal(), result.getStatus());
            return text;
        }
    }

    @Before
    public void start() throws Exception {
        server = StandInServer.start(0, new File("stubs/standin/data"));
        AppSession.instance.applyTestServerConfig(server.urls());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    private Answer send(String plugin, String action, String args) throws JSONException {
        Answer answer = new Answer();
        CordovaFragment cordova = (CordovaFragment) activity.getSupportFragmentManager().findFragmentByTag("cordova_fragment");
        cordova.webView.getPluginManager().getPlugin(plugin).execute(action, new JSONArray(args), answer);
        return answer;
    }

    private String ok(String plugin, String action, String args) throws Exception {
        return send(plugin, action, args).text(PluginResult.Status.OK);
    }

    private String error(String plugin, String action, String args) throws Exception {
        return send(plugin, action, args).text(PluginResult.Status.ERROR);
    }

    private IntentForResult screen(int fragmentId) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(fragmentId, started.intent.getIntExtra("FRAGMENT_ID", 0));
        return started;
    }

    private void awaitRequest(String request) throws InterruptedException {
        for (int i = 0; i < 500 && !server.log.contains(request); i++) {
            Thread.sleep(10);
        }
        assertTrue(request, server.log.contains(request));
    }

    /** Signs in at /auth as the page does itself; the tokens it gets. */
    private JSONObject signIn() throws Exception {
        ApiClient client = ApiManager.instance.getApiClient();
        StringBuilder body = new StringBuilder();
        client.httpClient.execute("POST", client.baseUrl + "/auth", null, "grant_type=password&username=anna&password=sommer24", body);
        return new JSONObject(body.toString());
    }

    /** The page hands the tokens over; the ticket lists the app answers with. */
    private JSONObject setCredentials(JSONObject tokens) throws Exception {
        return new JSONObject(ok("Account", "setCredentials", new JSONArray(Arrays.asList(tokens.getString("access_token"),
                tokens.getString("refresh_token"), "anna", "1001", "")).toString()));
    }

    /** Grants the location permission with GPS on. */
    private LocationManager allowLocation() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return manager;
    }

    /** The phone's position as GPS reports it. */
    private void locate(LocationManager manager, double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        ShadowLooper.idleMainLooper();
        shadowOf(manager).simulateLocation(location);
    }

    /** Runs the drawer's slide as the frames of its animation would. */
    private void slideDrawer() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            activity.drawer.computeScroll();
        }
    }

    @Test
    public void accountJobsFromLoginToLogout() throws Exception {
        ok("Account", "login", "['anna', 'sommer24', 'true']");
        List<String> chain = Arrays.asList("POST /gateway/CK", "POST /gateway/TA", "POST /gateway/SYNGET", "POST /gateway/UDR");
        List<String> requests = new ArrayList<>(server.log);
        requests.retainAll(chain);
        assertEquals(chain, requests);
        JSONObject account = new JSONObject(ok("Account", "getAccount", "[]"));
        assertEquals("1001", account.getString("userId"));
        assertEquals("PERSONALIZED", ok("Account", "getState", "[]"));
        assertEquals("anna", ok("Account", "getUsername", "[]"));
        JSONObject tickets = new JSONObject(ok("Account", "getTickets", "[]"));
        assertEquals("3000000001", tickets.getJSONArray("validTickets").getJSONObject(0).getString("id"));

        assertEquals("{}", ok("Account", "getPersonalSettings", "[]"));
        ok("Account", "setPersonalSettings", "[{page: 'fav', emailrcpt: 1}]");
        assertEquals("fav", new JSONObject(ok("Account", "getPersonalSettings", "[]")).getString("page"));
        String token = ok("Account", "getAccessToken", "[]");
        assertEquals("Das bisherige Passwort ist falsch.", error("Account", "changePassword", "['falsch', 'herbst26']"));
        ok("Account", "changePassword", "['sommer24', 'herbst26']");
        assertNotEquals(token, ok("Account", "getAccessToken", "[]"));
        assertEquals("ok", ok("Account", "setRemainLoggedIn", "[true]"));
        assertTrue(AppSession.instance.getAccount(false).remainLogin);
        ok("Account", "setRmvPartner", "['7;Taxi Nord;https://taxi.example']");
        assertEquals("7;Taxi Nord;https://taxi.example", ok("Account", "getRmvPartner", "[]"));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        ok("Account", "setTicketOnLockScreen", "[true]");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        ok("Account", "setTicketOnLockScreen", "[false]");
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        ok("Account", "setNfcEticket", "[false]");
        assertEquals(0, AppSession.instance.storage.prefs.getInt("ENABLE_ETICKET", 1));

        assertEquals("ok", ok("Account", "logout", "[]"));
        assertEquals("NOTLOGGEDIN", ok("Account", "getState", "[]"));
        assertEquals(0, new JSONObject(ok("Account", "getTickets", "[]")).getJSONArray("validTickets").length());
    }

    @Test
    public void personalSettingsSignedOutAnswerTheServersRefusal() throws Exception {
        assertEquals("Bitte melden Sie sich an.", error("Account", "getPersonalSettings", "[]"));
        assertEquals("Bitte melden Sie sich an.", error("Account", "setPersonalSettings", "[{page: 'fav'}]"));
    }

    @Test
    public void logoutLeavesNoFavouriteToTheNextAccount() throws Exception {
        ok("Account", "login", "['ben', 'winter25', 'true']");
        ok("Account", "addFavorite", "[{origin: {id: '3000010'}, dest: {id: '3000001'}}]");
        ok("Account", "logout", "[]");
        ok("Account", "login", "['anna', 'sommer24', 'true']");
        assertEquals(1, new JSONArray(ok("Account", "addFavorite", "[{origin: {id: '3000001'}, dest: {id: '3000011'}}]")).length());
    }

    @Test
    public void signingInRestoresEverySyncedFavourite() throws Exception {
        ApiClient client = ApiManager.instance.getApiClient();
        JSONObject tokens = signIn();
        // another install of the account has synced twelve favourites of area 99
        ok("CumoConfig", "setAreaId", "['99']");
        JSONArray favorites = new JSONArray();
        for (int i = 0; i < 12; i++) {
            favorites.put(new JSONObject().put("from", "o" + i).put("to", "3000001"));
        }
        String data = new JSONObject().put("profile", new JSONObject().put("value", new JSONObject())).put("favorites", favorites).toString();
        client.httpClient.execute("POST", client.baseUrl + "/account/1001/syncData/" + client.channelId,
                Collections.singletonMap("Authorization", "Bearer " + tokens.getString("access_token")), new JSONObject().put("value", data).toString(), new StringBuilder());

        setCredentials(tokens);
        for (int i = 0; i < 500 && !AppSession.instance.storage.prefs.contains("PROFILE_TIMESTAMP"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(12, new JSONArray(ok("Account", "getFavorites", "[]")).length());
    }

    @Test
    public void failedAndCancelledLoginsLeaveTheAccountSignedOut() throws Exception {
        assertEquals("Benutzername oder Passwort ist falsch.", error("Account", "login", "['anna', 'falsch', 'true']"));
        assertEquals("NOTLOGGEDIN", ok("Account", "getState", "[]"));

        Answer login = send("Account", "login", "['anna', 'sommer24', 'true']");
        ok("Account", "cancelLogin", "[]");
        assertEquals("Login abgebrochen", login.text(PluginResult.Status.ERROR));
        assertEquals("NOTLOGGEDIN", ok("Account", "getState", "[]"));
    }

    @Test
    public void ticketJobsBuyShowAndCancel() throws Exception {
        // the page signs in at /auth itself and hands the tokens over
        ApiClient client = ApiManager.instance.getApiClient();
        JSONObject tokens = signIn();
        JSONObject lists = setCredentials(tokens);
        assertEquals("3000000001", lists.getJSONArray("validTickets").getJSONObject(0).getString("id"));
        assertEquals(tokens.getString("refresh_token"), ok("Account", "getRefreshToken", "[]"));
        awaitRequest("POST /openapi/mobiledevice/" + client.clientId + "/channel/" + client.channelId);
        assertEquals(1, new JSONObject(ok("Account", "reloadTickets", "[]")).getJSONArray("validTickets").length());

        String id = new JSONObject(ok("Account", "buy", String.format(BUY, "INVOICE"))).getString("id");
        assertEquals(2, new JSONObject(ok("Account", "getTickets", "[]")).getJSONArray("validTickets").length());
        assertEquals("Die Zahlung mit PayPal fehlt.", error("Account", "buy", String.format(BUY, "PAYPAL").replace("client-token", "")));
        ok("Account", "setTicketOnLockScreen", "[true]");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification((int) Long.parseLong(id)));
        assertEquals("Das gewählte Ticket konnte nicht gefunden werden.", error("Account", "showTicketWithID", "['4711']"));
        Answer show = send("Account", "showTicketWithID", "['" + id + "']");
        IntentForResult view = screen(53);
        Ticket shown = (Ticket) view.intent.getSerializableExtra("DATA");
        assertEquals(id, shown.getTicketId());
        assertTrue("delivery time", shown.timestamp > 0);
        shadowOf(activity).receiveResult(view.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals(id, new JSONObject(show.text(PluginResult.Status.OK)).getString("id"));

        ok("Account", "cancelTicket", "['3000000001']");
        JSONObject data = new JSONObject(ok("Account", "getAllTicketData", "['3000000001']")).getJSONObject("data");
        assertEquals("CANCELLED", data.getString("status"));
        assertEquals("Das Ticket ist bereits storniert.", error("Account", "cancelTicket", "['3000000001']"));

        ContentValues dbTicket = new ContentValues();
        dbTicket.put("ticketid", "DB-77");
        dbTicket.put("provider", "DB");
        dbTicket.put("validity_end", "2099-12-31T23:59:59+01:00");
        dbTicket.put("format", "PDF");
        AppSession.instance.getExternalTickets().getWritableDb().insert("externalTickets", null, dbTicket);
        JSONObject external = new JSONObject(ok("Account", "getExternalTickets", "[]"));
        assertEquals("DB-77", external.getJSONArray("validExternalTickets").getJSONObject(0).getString("ticketId"));
        Answer showExternal = send("Account", "showExternalTicketWithID", "['DB-77', true]");
        IntentForResult dbView = screen(71);
        assertEquals("DB-77", dbView.intent.getStringExtra("ticketId"));
        shadowOf(activity).receiveResult(dbView.intent, Activity.RESULT_CANCELED, new Intent());
        showExternal.text(PluginResult.Status.OK);

        server.stop();
        // no list comes: the page hears that the tickets could not be loaded
        assertEquals(activity.getString(R.string.err_loading_tickets), error("Account", "reloadTickets", "[]"));
    }

    @Test
    public void payPalPaymentComesBackUnpaid() throws Exception {
        assertEquals(activity.getString(R.string.payment_cancelled), error("Account", "buy", String.format(BUY, "PAYPAL")));
        assertFalse(server.log.contains("POST /openapi/tickets"));
        assertEquals("", AppSession.instance.storage.prefs.getString("CLIENT_TRANSACTION", ""));
    }

    @Test
    public void favouritesAreSyncedAndCappedAndConnectionsKeepTheNewest40() throws Exception {
        ok("Account", "login", "['anna', 'sommer24', 'true']");
        String favorite = "[{name: 'Zur Arbeit', origin: {id: '3000010', name: 'Frankfurt (Main) Hauptbahnhof', type: 'STATION'},"
                + " dest: {id: '3000001', name: 'Frankfurt (Main) Hauptwache', type: 'STATION'}}]";
        JSONArray favorites = new JSONArray(ok("Account", "addFavorite", favorite));
        assertEquals("Zur Arbeit", favorites.getJSONObject(0).getString("name"));
        awaitRequest("POST /openapi/account/1001/syncData/" + ApiManager.instance.getApiClient().channelId);
        assertEquals(activity.getString(R.string.already_saved_favorite), error("Account", "addFavorite", favorite));
        assertEquals(favorites.toString(), ok("Account", "getFavorites", "[]"));
        assertEquals("[]", ok("Account", "removeFavorite", "['" + favorites.getJSONObject(0).getString("id") + "']"));
        // a connection's id is the time of its insert in ms
        for (int i = 0; i < 100; i++) {
            AppSession.instance.getFavoriteConnections().insert(new ConnectionInfo(new JSONObject("{origin: {id: 'o" + i + "'}, dest: {id: 'd'}}")));
            Thread.sleep(2);
        }
        assertEquals(activity.getString(R.string.max_favorites_reached), error("Account", "addFavorite", favorite));

        for (int i = 0; i < 41; i++) {
            ok("Account", "addConnection", "[{origin: {id: 'o" + i + "'}, dest: {id: '3000001'}}]");
            Thread.sleep(2);
        }
        JSONArray connections = new JSONArray(ok("Account", "getConnections", "[]"));
        List<String> origins = new ArrayList<>();
        for (int i = 0; i < connections.length(); i++) {
            origins.add(connections.getJSONObject(i).getJSONObject("origin").getString("id"));
        }
        assertEquals(40, origins.size());
        assertFalse(origins.contains("o0"));
        String removed = connections.getJSONObject(0).getString("id");
        assertEquals(39, new JSONArray(ok("Account", "removeConnection", "['" + removed + "']")).length());
        assertEquals("[]", ok("Account", "removeAllConnections", "[]"));
    }

    @Test
    public void messageCenterJobs() throws Exception {
        JSONArray messages = new JSONArray(ok("MessageCenter", "reloadMessages", "[]"));
        assertEquals(2, messages.length());
        ok("MessageCenter", "markMessageAsUnread", "[11]");
        assertTrue(new JSONArray(ok("MessageCenter", "getMessages", "[]")).getJSONObject(1).getBoolean("unread"));
        ok("MessageCenter", "markMessageAsRead", "[11]");
        assertFalse(new JSONArray(ok("MessageCenter", "getMessages", "[]")).getJSONObject(1).getBoolean("unread"));
        ok("MessageCenter", "deleteMessage", "[11]");
        assertEquals(1, new JSONArray(ok("MessageCenter", "getMessages", "[]")).length());
        ApiClient client = ApiManager.instance.getApiClient();
        awaitRequest("DELETE /openapi/mobiledevice/" + client.clientId + "/channel/" + client.channelId + "/message/11");
        messages = new JSONArray(ok("MessageCenter", "reloadMessages", "[]"));
        assertEquals(1, messages.length());
        assertEquals(12, messages.getJSONObject(0).getInt("id"));

        assertEquals("true", ok("MessageCenter", "isNotificationEnabled", "[]"));
        assertEquals("false", ok("MessageCenter", "pushStateUnavailable", "[]"));
        ok("MessageCenter", "redirectNotificationSettings", "[]");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // the marketing message as the sync stores it
        String marketing = new String(Files.readAllBytes(new File("stubs/standin/data/marketing.json").toPath()), "UTF-8");
        AppSession.instance.writeFile(marketing, new File(activity.getFilesDir(), "marketing.txt"));
        assertEquals(1, new JSONObject(ok("MessageCenter", "getMarketingData", "[]")).getInt("id"));
        ok("MessageCenter", "dismissMarketingData", "[true]");
        assertEquals(PluginResult.MESSAGE_TYPE_NULL, send("MessageCenter", "getMarketingData", "[]").await().getMessageType());
    }

    @Test
    public void configAndAnalysisJobs() throws Exception {
        assertEquals("No areaId found.", error("CumoConfig", "getAreaId", "[]"));
        ok("CumoConfig", "setAreaId", "['1']");
        assertEquals("1", ok("CumoConfig", "getAreaId", "[]"));
        assertFalse(activity.findViewById(R.id.menu_map).isEnabled());
        ok("CumoConfig", "setAreaId", "['99']");
        assertTrue(activity.findViewById(R.id.menu_map).isEnabled());
        // the app talks to the stand-in through its test-server setting, and tells the page so
        assertEquals("test", ok("CumoConfig", "getMode", "[]"));
        assertFalse(ok("CumoConfig", "getAppInstId", "[]").isEmpty());
        assertEquals(server.baseUrl() + "/openapi", new JSONObject(ok("CumoConfig", "getServerUrls", "[]")).getString("openapi"));
        Answer position = send("CumoConfig", "getCurrentPosition", "[]");
        // the permission dialog answers first
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
        LocationManager manager = allowLocation();
        activity.onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        locate(manager, 50.1139, 8.6789);
        assertEquals(50.1139, new JSONObject(position.text(PluginResult.Status.OK)).getDouble("lat"), 1e-6);

        ok("Analysis", "setTrackingActive", "[false]");
        assertEquals("0", ok("Analysis", "isTrackingActive", "[]"));
        ok("Analysis", "setTrackingActive", "[true]");
        assertEquals("1", ok("Analysis", "isTrackingActive", "[]"));
        ok("Analysis", "trackPiwikAction", "['tickets']");
    }

    @Test
    public void nativeUiJobs() throws Exception {
        send("NativeUI", "showSideMenu", "[]");
        slideDrawer();
        assertTrue(activity.drawer.isDrawerOpen(GravityCompat.START));
        send("NativeUI", "hideSideMenu", "[]");
        slideDrawer();
        assertFalse(activity.drawer.isDrawerVisible(GravityCompat.START));
        send("NativeUI", "disableSideMenu", "[]");
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawer.getDrawerLockMode(GravityCompat.START));
        send("NativeUI", "enableSideMenu", "[]");
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.drawer.getDrawerLockMode(GravityCompat.START));
        send("NativeUI", "openPartnerPage", "[]");
        assertTrue(activity.findViewById(R.id.menu_rmvpartner).isSelected());
        send("NativeUI", "resetMenuItem", "[]");
        assertFalse(activity.findViewById(R.id.menu_rmvpartner).isSelected());
        ok("NativeUI", "onPageLoaded", "[]");

        assertEquals("", error("NativeUI", "openWebView", "['https://www.example.org/agb#EXTERNAL', false, 'AGB']"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        Answer web = send("NativeUI", "openWebView", "['https://portal.example/kauf', true, 'Kauf', 'Fertig']");
        IntentForResult page = screen(52);
        assertEquals("https://portal.example/kauf", page.intent.getStringExtra("URL"));
        assertEquals("Fertig", page.intent.getStringExtra("BUTTON_TEXT"));
        NativeUIDto result = new NativeUIDto();
        result.setWebViewResult("{\"paid\":true}");
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, new Intent().putExtra("DATA", result));
        assertTrue(new JSONObject(web.text(PluginResult.Status.OK)).getBoolean("paid"));

        Answer picked = send("NativeUI", "showDateTimeSelector", "['2024-05-03T10:00:00.000Z']");
        ShadowLooper.idleMainLooper();
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
        date.updateDate(2024, 5, 7);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog time = (TimePickerDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("timePicker")).getDialog();
        time.updateTime(8, 15);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(picked.text(PluginResult.Status.OK).startsWith("2024-06-07T08:15:00.000"));
        Answer cancelled = send("NativeUI", "showDateTimeSelector", "[]");
        ShadowLooper.idleMainLooper();
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("datePicker")).getDialog().cancel();
        assertEquals("Cancelled", cancelled.text(PluginResult.Status.ERROR));
    }

    @Test
    public void stationSelectorJobs() throws Exception {
        Answer select = send("StationSelector", "selectStation", "['REQUEST_START', ['RECENTS', 'MAPS'], '1']");
        IntentForResult selector = screen(51);
        StationSelectorDto asked = (StationSelectorDto) selector.intent.getSerializableExtra("DATA");
        assertEquals(StationSelectorDto.RequestType.REQUEST_START, asked.getRequestType());
        ok("StationSelector", "cancelMyLocation", "[]");
        asked.setId("3000001");
        asked.setName("Frankfurt (Main) Hauptwache");
        shadowOf(activity).receiveResult(selector.intent, Activity.RESULT_OK, new Intent().putExtra("DATA", asked));
        assertEquals("3000001", new JSONObject(select.text(PluginResult.Status.OK)).getString("id"));

        LocationManager manager = allowLocation();
        Answer nearest = send("StationSelector", "requestMyLocation", "['REQUEST_DEST', ['MYLOCATION'], true, '1']");
        locate(manager, 50.1140, 8.6790);
        JSONObject stop = new JSONObject(nearest.text(PluginResult.Status.OK));
        assertEquals("Frankfurt (Main) Hauptwache", stop.getString("name"));
        assertEquals("GPSLOCATION", stop.getString("type"));
    }
}
