/*
 * Supplies the app with its backend endpoint map and a shared ticket JSON mapper. buildConfig
 * returns a JSON object that maps each service key to a base URL or host. Without logging, it
 * returns fixed production endpoints that are built on the first call and then cached. With
 * logging, it builds a new object on each call from the URLs ApiManager currently resolves for
 * each BackendType, labelled with a stored test-server label. Both variants carry the same user
 * agent string under "version".
 */
package rmv.eticket.ticketing;

import android.content.Context;

import app.config.AppConfiguration;
import app.config.UrlConfiguration;
import app.database.AppSession;
import app.net.ApiManager;
import app.support.BackendType;

import app.util.Crypto;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceUrlConfig implements AppConfiguration {
    /**
     * Shared mapper that AccountSyncTask reads from the provider when it builds a
     * ReloadTicketsAction.
     */
    public TicketJsonMapper ticketJsonMapper = new TicketJsonMapper();

    /**
     * The context is not kept; the user agent below takes its context from AppSession instead.
     */
    public ServiceUrlConfig(Context context) {
    }

    public UrlConfiguration urlConfig = new UrlConfiguration() {
        // Null until the first buildConfig call. After that, the same instance is returned on
        // every non-logging call, so any change a caller makes to it shows up in later calls.
        public JSONObject cachedJson = null;
        // Built once when this object is created, as "TransitApp/" plus the app version name plus
        // "-Android"; AppSession.instance must already hold a context by then.
        public String userAgent = (new StringBuilder("TransitApp/")).append(Crypto.getVersionName(AppSession.instance.context)).append("-Android").toString();

        public JSONObject buildConfig(boolean logging)
                throws JSONException {
            // Fallback label used when no TESTSERVER_LABEL preference is stored.
            String serverLabel = "???";
            // production endpoints are built once and cached
            if (cachedJson == null) {

                // The cache is filled even on a logging call, though that call returns a separate
                // object.
                cachedJson = new JSONObject();
                cachedJson.put("logging", false);
                cachedJson.put("label", "PROD");
                cachedJson.put("gateway", "https://backend.example/gateway");
                cachedJson.put("hafas", "https://portal.example/auskunft/bin/jp");
                cachedJson.put("rmv", "https://mobile.example");
                cachedJson.put("smiles", "https://rewards.example");
                cachedJson.put("infolight", "https://backend.example/openapi/v1");
                cachedJson.put("openapi", "https://backend.example/openapi/v1");
                cachedJson.put("prepaid", "https://backend.example/openapi/v3/prepaid");
                cachedJson.put("spts", "https://backend.example/spts");
                cachedJson.put("onlineVdlCheck", "https://backend.example/openapi/v1/account");
                cachedJson.put("onlineVdlMigrate", "https://portal.example/handyticket/vdl/app/migration.html?lang=");
                cachedJson.put("register", "https://portal.example/core/app/anmeldung/startneuanmeldung.html");
                cachedJson.put("mobilpin", "https://portal.example/handyticket/app/mobilPin.html");
                cachedJson.put("account", "https://portal.example/core/app/meinProfil/menu.html");
                cachedJson.put("schipdomain", "backend.example");
                cachedJson.put("searchticket", "https://portal.example/auskunft/bin/jp/query.exe/<lang>n?L=vs_mobil_DB&dh=1&hideSaveCalendarButton=no&hideShareButton=no&start=yes");
                cachedJson.put("hafaswebapp", "https://portal.example/auskunft/app/capp/index.html");
                cachedJson.put("surroundings", "https://portal.example/auskunft/app/capp/index.html?&jumpInMobileMap=1&waitForResult=yes&activateShareOnMaps=yes");
                cachedJson.put("eticketvpos", "ws://backend.example:8084/vpos/websocket/fareCardServiceStream");
                cachedJson.put("tripplanner", "https://backend.example/tripplanner/");
                cachedJson.put("dbservice", "https://backend.example/openapi/v1/db-gtw/");
                cachedJson.put("version", userAgent);
            }
            // with logging, the currently configured endpoints are reported instead
            if (logging) {
                JSONObject json = new JSONObject();
                json.put("logging", true);
                json.put("label", AppSession.instance.storage.prefs.getString("TESTSERVER_LABEL", serverLabel));
                // Each entry asks ApiManager at call time, so a changed backend selection shows up
                // on the next call; the keys are the same set as in the cached map.
                json.put("gateway", ApiManager.instance.getUrl(BackendType.GATEWAY));
                json.put("hafas", ApiManager.instance.getUrl(BackendType.HAFAS));
                json.put("rmv", ApiManager.instance.getUrl(BackendType.RMV));
                json.put("smiles", ApiManager.instance.getUrl(BackendType.SMILES));
                json.put("infolight", ApiManager.instance.getUrl(BackendType.INFOLIGHT));
                json.put("openapi", ApiManager.instance.getUrl(BackendType.OPEN_API));
                json.put("prepaid", ApiManager.instance.getUrl(BackendType.PREPAID));
                json.put("spts", ApiManager.instance.getUrl(BackendType.SPTS));
                json.put("onlineVdlCheck", ApiManager.instance.getUrl(BackendType.ONLINE_VDL_CHECK));
                json.put("onlineVdlMigrate", ApiManager.instance.getUrl(BackendType.ONLINE_VDL_MIGRATE));
                json.put("mobilpin", ApiManager.instance.getUrl(BackendType.MOBILPIN));
                json.put("account", ApiManager.instance.getUrl(BackendType.ACCOUNT));
                json.put("register", ApiManager.instance.getUrl(BackendType.REGISTER));
                json.put("searchticket", ApiManager.instance.getUrl(BackendType.SEARCHTICKET));
                json.put("hafaswebapp", ApiManager.instance.getUrl(BackendType.HAFASWEBAPP));
                json.put("surroundings", ApiManager.instance.getUrl(BackendType.SURROUNDINGS));
                json.put("schipdomain", ApiManager.instance.getUrl(BackendType.SCHIP_DOMAIN));
                json.put("eticketvpos", ApiManager.instance.getUrl(BackendType.ETICKET_VPOS));
                json.put("tripplanner", ApiManager.instance.getUrl(BackendType.TRIPPLANNER));
                json.put("dbservice", ApiManager.instance.getUrl(BackendType.DBSERVICE));
                json.put("version", userAgent);
                return json;
            }
            // Here "logging" is false, while the per-call object has true, so callers can tell
            // which variant they got.
            return cachedJson;
        }
    };

}
