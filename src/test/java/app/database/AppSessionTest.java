package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.net.ApiManager;
import app.net.ClientConfig;
import app.support.BackendType;
import app.support.MapCategory;
import app.support.PlistParser;

@RunWith(RobolectricTestRunner.class)
public class AppSessionTest {
    private AppSession session;

    @Before
    public void openSession() {
        AppSession.instance = null;
        session = AppSession.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void accountSurvivesANewSession() {
        UserSession user = session.getAccount(true);
        user.userId = "4711";
        user.userName = "anna";
        user.accessToken = "token-1";
        user.loginState = UserSession.LoginState.Personalized;
        session.saveAccount(user);
        assertFalse(session.storage.prefs.getString("ACCOUNT", "").contains("anna"));

        AppSession.instance = null;
        UserSession read = AppSession.getInstance(RuntimeEnvironment.getApplication()).getAccount(false);
        assertEquals("4711", read.userId);
        assertEquals("anna", read.userName);
        assertEquals("token-1", read.accessToken);
        assertEquals(UserSession.LoginState.Personalized, read.loginState);
    }

    @Test
    public void catalogueIsReadFromTheFileList() {
        PlistParser catalogue = session.getFileList();
        assertEquals(Integer.valueOf(1), catalogue.version);
        assertEquals(2, catalogue.getFiles().size());
        MapFileInfo map = catalogue.getFiles().get(0);
        assertEquals(Integer.valueOf(MapCategory.NETWORK_MAPS), map.categoryId);
        assertEquals(Integer.valueOf(1), map.resourceId);
        assertEquals("schnellbahnplan_map.png", map.filename);
        assertEquals("Rapid transit map", map.getDisplayName("EN"));
        assertEquals(Boolean.TRUE, catalogue.getFiles().get(1).optional);

        AppSettings group = catalogue.groups.children.get(0);
        assertEquals("Network maps", group.getTranslation("en"));
        assertEquals(1, group.ranges.get(0).end);
        assertEquals(2, group.children.get(0).ranges.get(0).end);
    }

    @Test
    public void damagedFileListIsCopiedAgainFromTheAssets() throws Exception {
        session.writeFile("<plist><dict>", new File(session.context.getFilesDir(), "filelist.plist"));
        assertEquals(2, session.getFileList().getFiles().size());
    }

    @Test
    public void testServerConfigurationOverridesAUrl() throws Exception {
        ApiManager.instance = new ApiManager(session.context);
        ApiManager.instance.config = new ClientConfig();
        ApiManager.instance.config.endpoints.put(BackendType.GATEWAY, "https://backend.example/gateway");
        ApiManager.instance.config.endpoints.put(BackendType.HAFAS, "https://portal.example/hafas");
        assertEquals("https://backend.example/gateway", ApiManager.instance.getUrl(BackendType.GATEWAY));

        assertTrue(session.applyTestServerConfig("{\"label\":\"local\",\"gateway\":\"http://127.0.0.1:8080/gateway\"}"));
        assertEquals("http://127.0.0.1:8080/gateway", ApiManager.instance.getUrl(BackendType.GATEWAY));
        assertEquals("https://portal.example/hafas", ApiManager.instance.getUrl(BackendType.HAFAS));
    }

    @Test
    public void marketingMessageIsDueUntilShown() throws Exception {
        session.writeFile("{\"ID\":3,\"ACTIVE\":1,\"START\":\"2000-01-01T00:00:00\",\"END\":\"2999-01-01T00:00:00\","
                + "\"INFO\":[{\"LANG\":\"EN\",\"TITLE\":\"News\"}]}", new File(session.context.getFilesDir(), "marketing.txt"));
        MarketingMessage message = session.loadMarketingInfo();
        assertEquals("News", message.title);
        assertTrue(message.isDue());

        session.storage.prefs.edit().putInt("MA_ID", 3).putLong("MA_AGAIN", System.currentTimeMillis() + 60000L).commit();
        assertFalse(message.isDue());
    }
}
