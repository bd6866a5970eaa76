package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.AppSession;
import app.database.DownloadManager2;
import app.database.MapFileInfo;
import app.database.MessageRecord;
import app.database.Ticket;
import app.database.UserSession;
import app.device.AppLanguage;
import app.support.BackendType;
import app.support.MapCategory;
import app.util.Crypto;
import rmv.eticket.ticketing.ServiceUrlConfig;
import rmv.eticket.ticketing.TicketJsonMapper;
import standin.StandInServer;

/**
 * The network layer against the stand-in server, with the app pointed at it through its
 * test-server setting.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {
    private StandInServer server;
    private AppSession session;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0, new File("stubs/standin/data"));
        app = RuntimeEnvironment.getApplication();
        AppSession.instance = null;
        session = AppSession.getInstance(app);
        // The client configuration as the Application fills it
        ClientConfig config = new ClientConfig();
        config.channel = "RMVAPP";
        config.appId = "rmv";
        config.versionCode = Crypto.getVersionCode(app);
        JSONObject urls = new ServiceUrlConfig(app).urlConfig.buildConfig(false);
        for (BackendType type : BackendType.values()) {
            config.endpoints.put(type, urls.optString(type.getKey(), null));
        }
        config.serverUrl = config.endpoints.get(BackendType.OPEN_API);
        ApiManager.instance = new ApiManager(app);
        ApiManager.instance.config = config;
        ApiManager.instance.clientId = AppLanguage.getOpenUdid(app);
        assertTrue(session.applyTestServerConfig(server.urls()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the gateway login chain; the callback stores the account and tickets as the login action does. */
    private Map<Integer, RequestParams> login(String password) {
        final Map<Integer, RequestParams> replies = new TreeMap<>();
        GatewayClient gateway = ApiManager.instance.getGatewayClient();
        gateway.new LoginTask("anna", password, null, "push-1", "news,traffic", (code, success, response, message, error) -> {
            replies.put(code, (RequestParams) response.clone());
            boolean done = success && response.getInt("RC", -1) == 0;
            try {
                if (done && code == 1) {
                    UserSession user = session.getAccount(true);
                    user.userId = response.get("UI");
                    user.accessToken = response.get("ATK");
                    session.saveAccount(user);
                } else if (done && code == 2) {
                    JSONArray list = new JSONArray(response.get("TL"));
                    for (int i = 0; i < list.length(); i++) {
                        session.getTicketDao().saveTicket(list.getString(i), new TicketJsonMapper());
                    }
                }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            return done;
        }).run();
        return replies;
    }

    /** Signs in at /auth as the page does and keeps the tokens in the account. */
    private UserSession signIn() throws Exception {
        ApiClient client = ApiManager.instance.getApiClient();
        StringBuilder body = new StringBuilder();
        client.httpClient.execute("POST", client.baseUrl + "/auth", null, "grant_type=password&username=anna&password=sommer24", body);
        JSONObject tokens = new JSONObject(body.toString());
        UserSession user = session.getAccount(true);
        user.userId = tokens.getString("account_id");
        user.accessToken = tokens.getString("access_token");
        user.refreshToken = tokens.getString("refresh_token");
        session.saveAccount(user);
        return user;
    }

    @Test
    public void loginChainStoresTheAccountAndItsTickets() {
        Map<Integer, RequestParams> replies = login("sommer24");
        assertEquals(Arrays.asList(1, 2, 11, 13), Arrays.asList(replies.keySet().toArray()));
        assertEquals("1001", session.getAccount(false).userId);
        assertEquals(Collections.singletonList("3000000001"), session.getTicketDao().getTicketIds());
        assertEquals("0", replies.get(11).get("RC"));
    }

    @Test
    public void wrongPasswordEndsWithTheServersMessage() {
        Map<Integer, RequestParams> replies = login("falsch");
        assertEquals(Collections.singleton(1), replies.keySet());
        assertEquals("Benutzername oder Passwort ist falsch.", replies.get(1).get("RM"));
        assertNull(ApiManager.instance.getGatewayClient().userId);
    }

    @Test
    public void expiredTokenIsRefreshedOnceAndTheCallRepeated() throws Exception {
        String oldToken = signIn().accessToken;
        server.store.expireAccessTokens();

        Reply reply = new Reply();
        ApiManager.instance.getApiClient().fetchTickets(null, null, reply);
        reply.await();
        assertTrue(reply.success && reply.found);
        assertEquals(1, reply.data.getJSONArray("tickets").length());
        assertNotEquals(oldToken, session.getAccount(false).accessToken);
        assertEquals(2, Collections.frequency(server.log, "POST /openapi/auth"));
        assertEquals(2, Collections.frequency(server.log, "GET /openapi/tickets"));
    }

    @Test
    public void boughtTicketIsListedAndCancelledOnce() throws Exception {
        signIn();
        ApiClient client = ApiManager.instance.getApiClient();
        Reply bought = new Reply();
        client.buyTicket("EZ-5000-ERW", null, 42, "", "PAYPAL", "", "", false, null, null, bought);
        bought.await();
        String utn = bought.data.getJSONObject("ticket").getString("utn");

        Reply listed = new Reply();
        client.fetchTickets(utn, "3000000001", listed);
        listed.await();
        String ticketId = listed.data.getJSONArray("tickets").getJSONObject(0).getString("id");

        Reply cancelled = new Reply();
        client.cancelTicket(ticketId, cancelled);
        cancelled.await();
        assertEquals("CANCELLED", cancelled.data.getJSONObject("ticket").getString("status"));
        Reply barcode = new Reply();
        client.fetchBarcode(ticketId, barcode);
        barcode.await();
        assertEquals("CANCELLED", Ticket.parse(barcode.text).getValue("status"));

        Reply again = new Reply();
        client.cancelTicket(ticketId, again);
        again.await();
        assertFalse(again.success);
        assertEquals("Das Ticket ist bereits storniert.", again.error);
    }

    @Test
    public void messagesAreFetchedAndStored() throws Exception {
        MessageSyncer syncer = new MessageSyncer(app);
        CountDownLatch done = new CountDownLatch(1);
        syncer.listener = done::countDown;
        ApiManager.instance.getApiClient().fetchMessages(0L, false, syncer);
        assertTrue(done.await(20, TimeUnit.SECONDS));

        List<MessageRecord> messages = session.getMessages().getMessages();
        assertEquals(2, messages.size());
        assertEquals("Neue Tageskarte", messages.get(0).title);
        assertEquals("Mehr erfahren", messages.get(1).linkText);
        assertEquals(12L, session.storage.prefs.getLong("LAST_KNOWN_MESSAGE", 0));
    }

    @Test
    public void mapDownloadArrivesWhole() throws Exception {
        DownloadManager2 maps = new DownloadManager2(app);
        File downloads = new File(app.getFilesDir(), "downloads");
        // the thumbnails the catalogue names are fetched first
        for (int i = 0; i < 200 && !(new File(downloads, "tarifzonen.png").exists() && maps.downloader.worker == null); i++) {
            Thread.sleep(50);
        }
        MapFileInfo plan = maps.getDownloadStatus(MapCategory.NETWORK_MAPS, 1);
        final boolean[] result = new boolean[1];
        final CountDownLatch done = new CountDownLatch(1);
        assertTrue(maps.startDownload(plan, new DownloadManager2.DownloadCallback() {
            @Override
            public boolean updateProgress(int value) {
                return true;
            }

            @Override
            public void finishCurrent(boolean status) {
                result[0] = status;
                done.countDown();
            }
        }));
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertTrue(result[0]);
        assertArrayEquals(Files.readAllBytes(server.store.mapFile("schnellbahnplan_map.png").toPath()),
                Files.readAllBytes(new File(downloads, "schnellbahnplan_map.png").toPath()));
        assertTrue(maps.getDownloadStatus(MapCategory.NETWORK_MAPS, 1).isAvailable());
    }

    /** Records one reply of the REST client. */
    static class Reply implements ApiClient.MessagesCallback, ApiClient.BarcodeCallback, ApiClient.ActionCallback {
        final CountDownLatch done = new CountDownLatch(1);
        boolean success;
        boolean found;
        JSONObject data;
        String text;
        String error;

        void await() throws InterruptedException {
            assertTrue(done.await(20, TimeUnit.SECONDS));
        }

        private void set(boolean success, boolean found, JSONObject data, String text, String error) {
            this.success = success;
            this.found = found;
            this.data = data;
            this.text = text;
            this.error = error;
            done.countDown();
        }

        @Override
        public void onResult(boolean success, boolean found, JSONObject data, String error) {
            set(success, found, data, null, error);
        }

        @Override
        public void onResult(boolean success, boolean found, String barcode, String error) {
            set(success, found, null, barcode, error);
        }

        @Override
        public void onLoad(boolean success, JSONObject data, String error) {
            set(success, true, data, null, error);
        }

        @Override
        public void onUpdate(boolean success, JSONObject data, String error) {
            set(success, true, data, null, error);
        }

        @Override
        public void onSync(boolean success, JSONObject data, String error) {
            set(success, true, data, null, error);
        }

        @Override
        public void onCancelResult(boolean success, JSONObject data, String error) {
            set(success, true, data, null, error);
        }
    }
}
