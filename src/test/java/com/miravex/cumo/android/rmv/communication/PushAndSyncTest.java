package com.miravex.cumo.android.rmv.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import app.database.AppSession;
import app.database.MessageRecord;
import app.database.UserSession;
import app.net.ApiClient;
import app.net.ApiManager;
import app.net.SyncHandler;
import app.rmv.controls.sync.TicketJsonCodec;

import com.miravex.cumo.android.rmv.MainActivity;
import com.miravex.cumo.basislib.fragments.CordovaFragment;
import com.miravex.cumo.cordova.plugins.AccountDto;
import com.miravex.cumo.cordova.plugins.MessageCenterPluginResultListener;
import com.miravex.cumo.cordova.plugins.MessageDto;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Push messages, the message center and the syncs, with the app pointed at the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PushAndSyncTest {
    private StandInServer server;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        server = StandInServer.start(0, new File("stubs/standin/data"));
        server.store.fileList = new String(Files.readAllBytes(new File("src/test/resources/filelist-v2.plist").toPath()), StandardCharsets.UTF_8);
        server.store.fileListVersion = 2;
        assertTrue(AppSession.instance.applyTestServerConfig(server.urls()));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void registrationSendsTheTokenToTheServer() throws Exception {
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RegistrationIntentService.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();

        String token = AppSession.instance.storage.prefs.getString("SAVED_PN_TOKEN", "");
        String clientId = ApiManager.instance.getApiClient().clientId;
        waitFor(() -> server.store.device(clientId) != null);
        JSONObject device = server.store.device(clientId);
        assertTrue(token.length() > 0);
        assertEquals(token, device.getString("pushNotificationToken"));
        assertEquals("news,traffic,girogo", device.getString("notificationTypes"));
    }

    @Test
    public void incomingMessageIsStoredUnreadAndItsNotificationOpensTheMessageCenter() throws Exception {
        Intent push = new Intent(activity, MyGcmListenerService.class).putExtra("from", "/topics/global")
                .putExtra("msgId", "77").putExtra("title", "Streik").putExtra("message", "Heute fahren keine S-Bahnen.");
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);

        MessageRecord stored = AppSession.instance.getMessages().getMessages().get(0);
        assertEquals(77L, stored.id);
        assertEquals("Heute fahren keine S-Bahnen.", stored.content);
        assertTrue(stored.unread);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("messages", notification.getChannelId());
        assertEquals("Streik", shadowOf(notification).getContentText());

        // the message's broadcast has shown the message center; so does a tap on its notification
        assertSame(activity.navigator.itemsById.get(MainActivity.PAGE_MESSAGES), activity.navigator.current);
        activity.navigator.selectItem(0);
        activity.onNewIntent(shadowOf(notification.contentIntent).getSavedIntent());
        assertSame(activity.navigator.itemsById.get(MainActivity.PAGE_MESSAGES), activity.navigator.current);
        WebView webView = (WebView) ((CordovaFragment) activity.getSupportFragmentManager().findFragmentByTag("cordova_fragment")).webView.getView();
        assertEquals("javascript:changeState('messagecenter');", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void reloadFetchesTheServersMessagesAsUnread() throws Exception {
        final List<MessageDto>[] reloaded = new List[1];
        final CountDownLatch done = new CountDownLatch(1);
        activity.reloadMessages(new MessageCenterPluginResultListener() {
            @Override
            public void onMessagesReloaded(boolean reloadResult, List<MessageDto> messageList, String errorMessage) {
                reloaded[0] = messageList;
                done.countDown();
            }

            @Override
            public void onMessageDeleted(boolean deleteResult, String errorMessage) {
            }

            @Override
            public void onNotificationEnabled(boolean isEnabled) {
            }

            @Override
            public void onPushStateNotAvailable(boolean testResult) {
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(2, reloaded[0].size());
        assertEquals("Neue Tageskarte", reloaded[0].get(0).title);
        assertTrue(reloaded[0].get(0).unread && reloaded[0].get(1).unread);
        assertEquals(12L, AppSession.instance.storage.prefs.getLong("LAST_KNOWN_MESSAGE", 0));
    }

    @Test
    public void favouritesPushedFromOneInstallAreFetchedIntoAnother() throws Exception {
        ApiClient client = ApiManager.instance.getApiClient();
        StringBuilder body = new StringBuilder();
        client.httpClient.execute("POST", client.baseUrl + "/auth", null, "grant_type=password&username=anna&password=sommer24", body);
        JSONObject tokens = new JSONObject(body.toString());
        UserSession user = AppSession.instance.getAccount(true);
        user.userId = tokens.getString("account_id");
        user.accessToken = tokens.getString("access_token");
        AppSession.instance.saveAccount(user);

        JSONObject favourite = new JSONObject("{\"name\":\"Zur Arbeit\",\"origin\":{\"id\":\"3000010\",\"name\":\"Frankfurt Hauptwache\",\"type\":\"STATION\"},"
                + "\"dest\":{\"id\":\"3000001\",\"name\":\"Frankfurt Hauptbahnhof\",\"type\":\"STATION\"}}");
        assertTrue(activity.onAddFavorite(new AccountDto(), favourite));
        waitFor(() -> client.httpClient.requests.isEmpty());

        // another install of the same account: no favourites until they are fetched
        AppSession.instance.getFavoriteConnections().clearTable();
        assertTrue(new SyncHandler(new TicketJsonCodec(), null).fetchSyncData(true));
        waitFor(() -> AppSession.instance.storage.prefs.contains("PROFILE_TIMESTAMP"));
        List<?> fetched = AppSession.instance.getFavoriteConnections().queryAll(false, true);
        assertEquals(1, fetched.size());
        assertEquals("Frankfurt Hauptwache - Frankfurt Hauptbahnhof", ((app.database.ConnectionInfo) fetched.get(0)).desc);
    }

    @Test
    public void newerFileListFromTheGatewayReplacesTheCatalogue() throws Exception {
        waitFor(() -> ApiManager.instance.getGatewayClient().accountThread == null);
        assertEquals(Integer.valueOf(2), AppSession.instance.getFileList().version);
        assertEquals("Fare areas and zones from 2025", AppSession.instance.getFileList().getFiles().get(1).getDescription("en"));
        assertEquals(1, AppSession.instance.loadMarketingInfo().id);
    }
}
