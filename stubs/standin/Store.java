package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in server's state: accounts with passwords, tokens, tickets, offers, stations,
 * messages, devices, synced data and the map catalogue. Read from the data files at start, then kept in memory.
 */
public class Store {
    public final File dataDir;
    final List<JSONObject> accounts = new ArrayList<JSONObject>();
    /** Tickets as {accountId, ticket}. */
    final List<JSONObject> tickets = new ArrayList<JSONObject>();
    final Map<String, JSONObject> offers = new HashMap<String, JSONObject>();
    final JSONArray stations;
    final JSONArray messages;
    final String marketing;
    /** The catalogue of the network maps (filelist.plist) and its version; a test may set a newer one. */
    public String fileList;
    public int fileListVersion;
    final Map<String, String> accessTokens = new HashMap<String, String>();
    final Map<String, String> refreshTokens = new HashMap<String, String>();
    /** Devices by client id (push token, notification types, account). */
    final Map<String, JSONObject> devices = new HashMap<String, JSONObject>();
    /** Message ids each client has deleted. */
    final Map<String, Set<Long>> deletedMessages = new HashMap<String, Set<Long>>();
    /** Personal settings of the gateway (SYNGET/SYNPUT) by account id. */
    final Map<String, String> settings = new HashMap<String, String>();
    /** REST sync data (profile and favourites) by "accountId/channel". */
    final Map<String, String> syncData = new HashMap<String, String>();
    /** E-mail receipts sent, as {ticketId, email}. */
    public final List<JSONObject> receipts = new ArrayList<JSONObject>();
    long nextTicketId = 3000000100L;

    public Store(File dataDir) throws IOException {
        this.dataDir = dataDir;
        fileList = new String(Files.readAllBytes(new File(dataDir, "filelist.plist").toPath()), StandardCharsets.UTF_8);
        Matcher version = Pattern.compile("<key>version</key>\\s*<integer>(\\d+)</integer>").matcher(fileList);
        fileListVersion = version.find() ? Integer.parseInt(version.group(1)) : 0;
        try {
            JSONArray list = read("accounts.json").getJSONArray("accounts");
            for (int i = 0; i < list.length(); i++) {
                accounts.add(list.getJSONObject(i));
            }
            list = read("tickets.json").getJSONArray("tickets");
            for (int i = 0; i < list.length(); i++) {
                tickets.add(list.getJSONObject(i));
            }
            list = read("offers.json").getJSONArray("offers");
            for (int i = 0; i < list.length(); i++) {
                offers.put(list.getJSONObject(i).getString("offerRef"), list.getJSONObject(i));
            }
            stations = read("stations.json").getJSONArray("stations");
            messages = read("messages.json").getJSONArray("messages");
            JSONObject marketingJson = read("marketing.json");
            marketingJson.remove("about");
            marketing = marketingJson.toString();
        } catch (JSONException e) {
            throw new IOException("Bad data file: " + e.getMessage(), e);
        }
    }

    private JSONObject read(String name) throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(name + ": " + e.getMessage(), e);
        }
    }

    /** A file of the maps folder; only the name's last part counts. */
    public File mapFile(String name) {
        return new File(new File(dataDir, "maps"), new File(name).getName());
    }

    // --- accounts and tokens

    synchronized JSONObject accountByName(String user) {
        for (JSONObject account : accounts) {
            if (account.optString("user").equalsIgnoreCase(user)) {
                return account;
            }
        }
        return null;
    }

    /** The account when user name and password fit, else null. */
    synchronized JSONObject login(String user, String password) {
        JSONObject account = accountByName(user);
        return account != null && account.optString("password").equals(password) ? account : null;
    }

    synchronized String newAccessToken(String accountId) {
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, accountId);
        return token;
    }

    synchronized String newRefreshToken(String accountId) {
        String token = UUID.randomUUID().toString();
        refreshTokens.put(token, accountId);
        return token;
    }

    /** The account id an access token stands for, or null when it is unknown or expired. */
    synchronized String accountOfToken(String token) {
        return token == null ? null : accessTokens.get(token);
    }

    /** The account id of a refresh token, which is used up by this call. */
    synchronized String useRefreshToken(String token) {
        return token == null ? null : refreshTokens.remove(token);
    }

    /** Lets every access token run out, as their lifetime does; refresh tokens stay. */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    synchronized boolean changePassword(String accountId, String oldPassword, String newPassword) throws JSONException {
        for (JSONObject account : accounts) {
            if (account.getString("id").equals(accountId) && account.getString("password").equals(oldPassword)) {
                account.put("password", newPassword);
                return true;
            }
        }
        return false;
    }

    // --- tickets

    synchronized JSONArray ticketsOf(String accountId, String utn) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject entry : tickets) {
            JSONObject ticket = entry.getJSONObject("ticket");
            if (entry.getString("accountId").equals(accountId) && (utn == null || utn.equals(ticket.optString("utn")))) {
                list.put(ticket);
            }
        }
        return list;
    }

    synchronized JSONObject ticket(String accountId, String ticketId) throws JSONException {
        for (JSONObject entry : tickets) {
            if (entry.getString("accountId").equals(accountId) && entry.getJSONObject("ticket").optString("id").equals(ticketId)) {
                return entry.getJSONObject("ticket");
            }
        }
        return null;
    }

    /** A ticket for the offer, valid from now; kept for the account unless preview. Null for an unknown offer. */
    synchronized JSONObject buy(String accountId, String offerRef, boolean preview) throws JSONException {
        JSONObject offer = offers.get(offerRef);
        if (offer == null) {
            return null;
        }
        String id = Long.toString(nextTicketId++);
        Date start = new Date();
        Date end = new Date(start.getTime() + offer.getLong("validityMinutes") * 60000L);
        SimpleDateFormat zoned = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.GERMANY);
        SimpleDateFormat text = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
        JSONObject ticket = new JSONObject();
        ticket.put("id", id);
        ticket.put("utn", "UTN-" + accountId + "-" + id);
        ticket.put("layout", "RMV.2");
        ticket.put("receiptNumber", "R-" + id);
        ticket.put("offerRef", offerRef);
        ticket.put("tariffProductName", offer.getString("tariffProductName"));
        ticket.put("timeAreaTariffInfo", offer.getString("timeAreaTariffInfo"));
        ticket.put("price", new JSONObject().put("amount", offer.getInt("price")).put("currency", "EUR"));
        ticket.put("priceText", offer.getString("priceText"));
        ticket.put("trnxDateTimeText", text.format(start));
        ticket.put("validityStart", zoned.format(start));
        ticket.put("validityStartText", text.format(start));
        ticket.put("validityEnd", zoned.format(end));
        ticket.put("refreshAfter", zoned.format(end));
        ticket.put("status", "VALID");
        if (!preview) {
            tickets.add(new JSONObject().put("accountId", accountId).put("ticket", ticket));
        }
        return ticket;
    }

    // --- stations

    /** Stations of the area (all for a non-numeric area) whose name holds the query. */
    synchronized JSONArray findStations(String area, String query) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < stations.length(); i++) {
            JSONObject station = stations.getJSONObject(i);
            boolean inArea = !area.matches("\\d+") || station.getInt("areaId") == Integer.parseInt(area);
            if (inArea && station.getString("name").toLowerCase(Locale.GERMANY).contains(query.toLowerCase(Locale.GERMANY))) {
                found.put(station);
            }
        }
        return found;
    }

    /** Stations within radius metres of the point, nearest first. */
    synchronized List<JSONObject> nearbyStations(double lat, double lon, double radius) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < stations.length(); i++) {
            JSONObject station = stations.getJSONObject(i);
            double distance = distance(lat, lon, station.getDouble("lat"), station.getDouble("lon"));
            if (distance <= radius) {
                found.add(new JSONObject(station.toString()).put("distance", distance));
            }
        }
        found.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
        return found;
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 6371000;
    }

    // --- SPTS price offers

    /**
     * The price offer for a trip link whose query names offerRef, from and to (station ids): the
     * offer's regular price and the distance price (150 cents and 20 a kilometre as the crow
     * flies, at most the regular price). Null for an unknown offer or station.
     */
    synchronized JSONObject priceOffer(String tripUrl) throws JSONException {
        Map<String, String> trip = StandInServer.decodeForm(tripUrl.substring(tripUrl.indexOf('?') + 1));
        JSONObject offer = offers.get(String.valueOf(trip.get("offerRef")));
        JSONObject from = station(trip.get("from"));
        JSONObject to = station(trip.get("to"));
        if (offer == null || from == null || to == null) {
            return null;
        }
        double km = distance(from.getDouble("lat"), from.getDouble("lon"), to.getDouble("lat"), to.getDouble("lon")) / 1000;
        int regular = offer.getInt("price");
        return new JSONObject().put("regular", regular).put("individual", (int) Math.min(regular, Math.round(150 + 20 * km)))
                .put("riders", "1 Erwachsener").put("angebotsStatus", 0)
                .put("description", offer.getString("tariffProductName") + ", " + from.getString("name") + " - " + to.getString("name"));
    }

    private JSONObject station(String id) throws JSONException {
        for (int i = 0; i < stations.length(); i++) {
            if (stations.getJSONObject(i).getString("id").equals(id)) {
                return stations.getJSONObject(i);
            }
        }
        return null;
    }

    // --- messages

    /** The messages a client sees: for all or for its account, not deleted, newer than lastId. */
    synchronized JSONArray messagesFor(String clientId, String accountId, long lastId, boolean lastOnly) throws JSONException {
        Set<Long> deleted = deletedMessages.containsKey(clientId) ? deletedMessages.get(clientId) : new HashSet<Long>();
        JSONArray list = new JSONArray();
        JSONObject newest = null;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            String owner = message.optString("accountId", null);
            long id = message.getLong("id");
            if ((owner == null || owner.equals(accountId)) && !deleted.contains(id) && id > lastId) {
                list.put(message);
                if (newest == null || id > newest.getLong("id")) {
                    newest = message;
                }
            }
        }
        return lastOnly ? (newest == null ? new JSONArray() : new JSONArray().put(newest)) : list;
    }

    /** The device a client registered last (push token, notification types, account), or null. */
    public synchronized JSONObject device(String clientId) {
        return devices.get(clientId);
    }

    synchronized void deleteMessage(String clientId, long id) {
        if (!deletedMessages.containsKey(clientId)) {
            deletedMessages.put(clientId, new HashSet<Long>());
        }
        deletedMessages.get(clientId).add(id);
    }
}
