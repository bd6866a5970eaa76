package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the gateway: POST {gw}/{ACTION} with a form body (AID, CH, CID and the action's
 * fields), answered with a JSON object of RC (0 = done), RM (the server's message) and the
 * action's data, in ISO-8859-1 as the client reads it; GET {gw}/maps/{file} for map downloads;
 * GET {gw}/status and {gw}/filelist?version= for the data sync, answered alike in UTF-8.
 */
public class GatewayApi implements HttpHandler {
    private final StandInServer server;
    private final Store store;

    GatewayApi(StandInServer server) {
        this.server = server;
        this.store = server.store;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = StandInServer.subPath(exchange);
        server.log.add(exchange.getRequestMethod() + " /gateway" + path);
        try {
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/maps/")) {
                // sent under the store's lock, as the store's other state (a test holds it to stop a download midway)
                synchronized (store) {
                    download(exchange, store.mapFile(path.substring("/maps/".length())));
                }
            } else if ("GET".equals(exchange.getRequestMethod()) && (path.equals("/status") || path.equals("/filelist"))) {
                JSONObject reply = dataSync(path.substring(1), StandInServer.decodeForm(exchange.getRequestURI().getRawQuery()));
                StandInServer.sendText(exchange, 200, reply.toString(), StandardCharsets.UTF_8);
            } else if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = StandInServer.decodeForm(
                        new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8));
                JSONObject reply = action(path.substring(1), form);
                StandInServer.sendText(exchange, 200, reply.toString(), StandardCharsets.ISO_8859_1);
            } else {
                StandInServer.send(exchange, 405, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            StandInServer.send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject action(String action, Map<String, String> form) throws JSONException {
        switch (action) {
            case "CK":
                return login(form);
            case "UPW":
                return changePassword(form);
            case "GS":
            case "GL":
                return nearbyStops(form);
            case "MA":
                return done().put("DATA", store.marketing);
            case "TA":
            case "SYNGET":
            case "SYNPUT":
            case "UDR":
                String accountId = loggedIn(form);
                if (accountId == null && !"UDR".equals(action)) {
                    return error(2, "Bitte melden Sie sich an.");
                }
                return userAction(action, accountId, form);
            default:
                return error(99, "Unbekannte Aktion " + action);
        }
    }

    /**
     * The GETs of the data sync: status gives the server's URL as DATA; filelist?version= gives the
     * map catalogue (filelist.plist) as DATA when it is newer than that version, else RC 1.
     */
    private JSONObject dataSync(String name, Map<String, String> query) throws JSONException {
        if ("status".equals(name)) {
            return done().put("DATA", server.baseUrl() + "/gateway");
        }
        String version = query.get("version");
        if (version != null && version.matches("\\d+") && Integer.parseInt(version) >= store.fileListVersion) {
            return new JSONObject().put("RC", 1);
        }
        return done().put("DATA", store.fileList);
    }

    /** CK: user name and password (UN, PW) give the user id and a token (UI, ATK). */
    private JSONObject login(Map<String, String> form) throws JSONException {
        JSONObject account = store.login(String.valueOf(form.get("UN")), String.valueOf(form.get("PW")));
        if (account == null) {
            return error(1, "Benutzername oder Passwort ist falsch.");
        }
        String accountId = account.getString("id");
        return done().put("UI", accountId).put("ATK", store.newAccessToken(accountId))
                .put("EXTID", "").put("EXTTK", "").put("GP", "false");
    }

    /** UPW: the account's password PW becomes NPW; the answer carries a new token (ATK). */
    private JSONObject changePassword(Map<String, String> form) throws JSONException {
        if (!store.changePassword(String.valueOf(form.get("UI")), String.valueOf(form.get("PW")), String.valueOf(form.get("NPW")))) {
            return error(1, "Das bisherige Passwort ist falsch.");
        }
        return done().put("RM", "Ihr Passwort wurde geändert.").put("ATK", store.newAccessToken(String.valueOf(form.get("UI"))));
    }

    /** The account of UI when PW is a token of it, else null. */
    private String loggedIn(Map<String, String> form) {
        String accountId = store.accountOfToken(form.get("PW"));
        return accountId != null && accountId.equals(form.get("UI")) ? accountId : null;
    }

    private JSONObject userAction(String action, String accountId, Map<String, String> form) throws JSONException {
        synchronized (store) {
            switch (action) {
                case "TA":
                    // SR=TL asks for the ticket list
                    return done().put("TL", store.ticketsOf(accountId, null));
                case "SYNGET":
                    // an account that never saved settings has an empty profile
                    String data = store.settings.get(accountId);
                    return done().put("DATA", data == null ? "{\"profile\":{\"value\":{}}}" : data);
                case "SYNPUT":
                    store.settings.put(accountId, String.valueOf(form.get("DATA")));
                    return done();
                default:
                    JSONObject device = new JSONObject().put("pushToken", form.get("PNT")).put("types", form.get("NTYPE"))
                            .put("accountId", accountId).put("deviceType", form.get("DT"));
                    store.devices.put(String.valueOf(form.get("CID")), device);
                    return done();
            }
        }
    }

    /** GS/GL: stations within 2 km of LAT/LON as SL entries; RC 3 when there is none. */
    private JSONObject nearbyStops(Map<String, String> form) throws JSONException {
        List<JSONObject> found;
        try {
            found = store.nearbyStations(Double.parseDouble(form.get("LAT")), Double.parseDouble(form.get("LON")), 2000);
        } catch (NullPointerException | NumberFormatException e) {
            return error(4, "Keine gültige Position.");
        }
        if (found.isEmpty()) {
            return error(3, "Keine Haltestelle in der Nähe.");
        }
        JSONArray stops = new JSONArray();
        for (JSONObject station : found) {
            stops.put(new JSONObject().put("id", station.getString("id")).put("NM", station.getString("name"))
                    .put("DTP", 0).put("TT", 0).put("AID", station.getInt("areaId"))
                    .put("LAT", station.getDouble("lat")).put("LON", station.getDouble("lon")));
        }
        return done().put("SL", stops);
    }

    private static JSONObject done() throws JSONException {
        return new JSONObject().put("RC", 0);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("RC", code).put("RM", message);
    }

    /** The file with its Content-Length, or 404. */
    private static void download(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            StandInServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        OutputStream out = exchange.getResponseBody();
        InputStream in = new FileInputStream(file);
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.close();
    }
}
