package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the REST API (the openapi URL): /auth, /tickets..., /account/{id}/syncData/{channel},
 * /mobiledevice/{clientId}/channel/{channel}..., /journey/{area}/locations and, as the SPTS URL
 * ({base}/spts), /offer. Calls on an account need "Authorization: Bearer {token}" and answer 401
 * without a valid one; refused calls answer 403 with {"error": {"code"}, "message"}.
 */
public class RestApi implements HttpHandler {
    private final StandInServer server;
    private final Store store;

    RestApi(StandInServer server) {
        this.server = server;
        this.store = server.store;
    }

    /** One call: method, path parts ("", "tickets", "42", ...), query, body and the caller's account. */
    private static class Call {
        HttpExchange exchange;
        String method;
        String[] parts;
        Map<String, String> query;
        String body;
        String accountId;

        String part(int index) {
            return index < parts.length ? parts[index] : "";
        }

        JSONObject jsonBody() throws JSONException {
            return new JSONObject(body);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.exchange = exchange;
        call.method = exchange.getRequestMethod();
        String path = StandInServer.subPath(exchange);
        server.log.add(call.method + " " + exchange.getHttpContext().getPath() + path);
        call.parts = path.split("/");
        call.query = StandInServer.decodeForm(exchange.getRequestURI().getRawQuery());
        call.body = new String(StandInServer.readBody(exchange), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            call.accountId = store.accountOfToken(authorization.substring(7));
        }
        try {
            switch (call.part(1)) {
                case "auth":
                    auth(call);
                    break;
                case "tickets":
                    if (needsAccount(call)) {
                        tickets(call);
                    }
                    break;
                case "account":
                    if (needsAccount(call)) {
                        syncData(call);
                    }
                    break;
                case "mobiledevice":
                    mobileDevice(call);
                    break;
                case "journey":
                    locations(call);
                    break;
                case "offer":
                    offer(call);
                    break;
                default:
                    refuse(call, 404, "NOT_FOUND", "Unbekannter Pfad " + path);
            }
        } catch (JSONException | NumberFormatException e) {
            refuse(call, 400, "BAD_REQUEST", e.getMessage());
        }
    }

    /** POST /auth, form: grant_type password (username, password) or refresh_token (refresh_token). */
    private void auth(Call call) throws IOException, JSONException {
        Map<String, String> form = StandInServer.decodeForm(call.body);
        String accountId = null;
        if ("password".equals(form.get("grant_type"))) {
            JSONObject account = store.login(String.valueOf(form.get("username")), String.valueOf(form.get("password")));
            accountId = account == null ? null : account.getString("id");
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            accountId = store.useRefreshToken(form.get("refresh_token"));
        }
        if (accountId == null) {
            StandInServer.sendJson(call.exchange, 400, new JSONObject().put("error", "invalid_grant"));
            return;
        }
        StandInServer.sendJson(call.exchange, 200, new JSONObject().put("access_token", store.newAccessToken(accountId))
                .put("refresh_token", store.newRefreshToken(accountId)).put("token_type", "bearer").put("account_id", accountId));
    }

    private boolean needsAccount(Call call) throws IOException, JSONException {
        if (call.accountId == null) {
            refuse(call, 401, "UNAUTHORIZED", "Die Anmeldung ist abgelaufen.");
            return false;
        }
        return true;
    }

    /**
     * GET /tickets (utn: that order's only; 404 while there is none), POST /tickets (buy),
     * GET /tickets/{id} (with barcode), PUT /tickets/{id}/cancel and /notify,
     * GET /tickets/{id}/sendreceipt?email=.
     */
    private void tickets(Call call) throws IOException, JSONException {
        String ticketId = call.part(2);
        String action = call.part(3);
        if (ticketId.isEmpty() && "GET".equals(call.method)) {
            JSONArray list = store.ticketsOf(call.accountId, call.query.get("utn"));
            if (list.length() == 0) {
                refuse(call, 404, "NO_TICKETS", "Keine Tickets.");
            } else {
                StandInServer.sendJson(call.exchange, 200, new JSONObject().put("tickets", list));
            }
            return;
        }
        if (ticketId.isEmpty() && "POST".equals(call.method)) {
            JSONObject order = call.jsonBody();
            if ("PAYPAL".equals(order.optString("invoice")) && order.optString("transaction").isEmpty() && !order.optBoolean("preview")) {
                refuse(call, 403, "NOT_PAID", "Die Zahlung mit PayPal fehlt.");
                return;
            }
            JSONObject ticket = store.buy(call.accountId, order.optString("offerRef"), order.optBoolean("preview"));
            if (ticket == null) {
                refuse(call, 403, "UNKNOWN_OFFER", "Das Angebot ist nicht mehr gültig.");
            } else {
                StandInServer.sendJson(call.exchange, 200, new JSONObject().put("resultText", "Vielen Dank für Ihren Kauf.").put("ticket", ticket));
            }
            return;
        }
        JSONObject ticket = store.ticket(call.accountId, ticketId);
        if (ticket == null) {
            refuse(call, 404, "UNKNOWN_TICKET", "Unbekanntes Ticket " + ticketId);
            return;
        }
        synchronized (store) {
            if (action.isEmpty() && "GET".equals(call.method)) {
                String code = ticket.getString("id") + "|" + ticket.getString("utn") + "|" + ticket.getString("validityEnd") + "|" + ticket.getString("status");
                JSONObject withBarcode = new JSONObject(ticket.toString())
                        .put("barcode", Base64.getEncoder().encodeToString(code.getBytes(StandardCharsets.UTF_8)));
                StandInServer.sendJson(call.exchange, 200, withBarcode);
            } else if ("cancel".equals(action) && "PUT".equals(call.method)) {
                call.jsonBody();
                if ("CANCELLED".equals(ticket.getString("status"))) {
                    refuse(call, 403, "NOT_CANCELLABLE", "Das Ticket ist bereits storniert.");
                } else {
                    ticket.put("status", "CANCELLED");
                    StandInServer.sendJson(call.exchange, 200, new JSONObject().put("resultText", "Das Ticket wurde storniert.").put("ticket", ticket));
                }
            } else if ("notify".equals(action) && "PUT".equals(call.method)) {
                ticket.put("deliveredTo", call.jsonBody().getString("clientId"));
                StandInServer.sendJson(call.exchange, 200, new JSONObject());
            } else if ("sendreceipt".equals(action) && call.query.containsKey("email")) {
                store.receipts.add(new JSONObject().put("ticketId", ticketId).put("email", call.query.get("email")));
                StandInServer.sendJson(call.exchange, 200, new JSONObject().put("resultText", "Der Beleg wurde an " + call.query.get("email") + " gesendet."));
            } else {
                refuse(call, 405, "NOT_ALLOWED", call.method + " " + action);
            }
        }
    }

    /** GET/POST /account/{id}/syncData/{channel}: the account's profile and favourites as {"value": text}. */
    private void syncData(Call call) throws IOException, JSONException {
        if (!call.part(2).equals(call.accountId) || !"syncData".equals(call.part(3)) || call.part(4).isEmpty()) {
            refuse(call, 403, "FORBIDDEN", "Kein Zugriff.");
            return;
        }
        String key = call.accountId + "/" + call.part(4);
        synchronized (store) {
            if ("POST".equals(call.method)) {
                store.syncData.put(key, call.jsonBody().getString("value"));
                StandInServer.sendJson(call.exchange, 200, new JSONObject());
            } else if (store.syncData.containsKey(key)) {
                StandInServer.sendJson(call.exchange, 200, new JSONObject().put("value", store.syncData.get(key)));
            } else {
                refuse(call, 404, "NO_DATA", "Keine Daten.");
            }
        }
    }

    /**
     * POST /mobiledevice/{clientId}/channel/{channel} registers the device;
     * GET .../message?accountId=&lastId= or lastOnly=true lists messages; DELETE .../message/{id}.
     */
    private void mobileDevice(Call call) throws IOException, JSONException {
        String clientId = call.part(2);
        if (call.parts.length == 5 && "POST".equals(call.method)) {
            JSONObject device = call.jsonBody().put("channel", call.part(4));
            synchronized (store) {
                store.devices.put(clientId, device);
            }
            StandInServer.sendJson(call.exchange, 200, device);
        } else if ("message".equals(call.part(5)) && "GET".equals(call.method)) {
            String accountId = call.query.get("accountId");
            // personal messages only with the account's own token
            String owner = accountId != null && accountId.equals(call.accountId) ? accountId : null;
            long lastId = call.query.containsKey("lastId") ? Long.parseLong(call.query.get("lastId")) : 0L;
            JSONArray list = store.messagesFor(clientId, owner, lastId, "true".equals(call.query.get("lastOnly")));
            StandInServer.sendJson(call.exchange, 200, new JSONObject().put("messages", list));
        } else if ("message".equals(call.part(5)) && "DELETE".equals(call.method) && call.part(6).matches("\\d+")) {
            store.deleteMessage(clientId, Long.parseLong(call.part(6)));
            StandInServer.sendJson(call.exchange, 200, new JSONObject());
        } else {
            refuse(call, 404, "NOT_FOUND", "Unbekannter Pfad");
        }
    }

    /** GET /journey/{area}/locations?q=...&type=... or ?lat=...&lon=...: matching stations as an array. */
    private void locations(Call call) throws IOException, JSONException {
        if (!"locations".equals(call.part(3))) {
            refuse(call, 404, "NOT_FOUND", "Unbekannter Pfad");
            return;
        }
        JSONArray found;
        if (call.query.containsKey("lat") && call.query.containsKey("lon")) {
            found = new JSONArray(store.nearbyStations(Double.parseDouble(call.query.get("lat")),
                    Double.parseDouble(call.query.get("lon")), 2000));
        } else {
            found = store.findStations(call.part(2), String.valueOf(call.query.get("q")));
        }
        StandInServer.sendJson(call.exchange, 200, found);
    }

    /** GET /offer?url={trip link}[&atk=]: the SPTS price offer for the trip, or 404 with errMsg. */
    private void offer(Call call) throws IOException, JSONException {
        JSONObject offer = store.priceOffer(String.valueOf(call.query.get("url")));
        if (offer == null) {
            StandInServer.sendJson(call.exchange, 404, new JSONObject().put("errMsg", "Für diese Verbindung gibt es kein Angebot."));
        } else {
            StandInServer.sendJson(call.exchange, 200, offer);
        }
    }

    private static void refuse(Call call, int status, String code, String message) throws IOException {
        try {
            StandInServer.sendJson(call.exchange, status, new JSONObject().put("error", new JSONObject().put("code", code)).put("message", message));
        } catch (JSONException e) {
            StandInServer.send(call.exchange, status, "text/plain", message.getBytes(StandardCharsets.UTF_8));
        }
    }
}
