package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.AppSession;
import app.database.UserSession;
import app.device.AppLanguage;
import app.support.BackendType;
import app.util.Crypto;
import rmv.eticket.ticketing.ServiceUrlConfig;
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

    /** Records one reply of the REST client. */
    static class Reply implements ApiClient.TicketListCallback {
        final CountDownLatch done = new CountDownLatch(1);
        boolean success;
        boolean found;
        JSONObject data;

        void await() throws InterruptedException {
            assertTrue(done.await(20, TimeUnit.SECONDS));
        }

        @Override
        public void onResult(boolean success, boolean found, JSONObject data, String error) {
            this.success = success;
            this.found = found;
            this.data = data;
            done.countDown();
        }
    }
}
