/*
 * Turns a stored ticket into a JSON object, choosing fields by the ticket's layout value. "IPSI.1"
 * tickets get their text fields plus validityStart, while "RMV.2" tickets get offerRef and, when
 * present, refreshAfter instead. Any other layout yields an empty object.
 */
package rmv.eticket.ticketing;

import app.database.Ticket;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketJsonMapper {

    public JSONObject toJson(Ticket ticket) throws JSONException {
        JSONObject json = new JSONObject();
        if ("IPSI.1".equals(ticket.getValue("layout"))) {
            // JSONObject.put drops the key when the value is null, so an absent ticket value
            // leaves no entry.
            json.put("trnxDateTimeText", ticket.getValue("trnxDateTimeText"));
            json.put("tariffProductName", ticket.getValue("tariffProductName"));
            json.put("timeAreaTariffInfo", ticket.getValue("timeAreaTariffInfo"));
            json.put("validityStartText", ticket.getValue("validityStartText"));
            json.put("validityEnd", ticket.getValue("validityEnd"));
            json.put("validityStart", ticket.getValue("validityStart"));
            json.put("priceText", ticket.getValue("priceText"));
            json.put("utn", ticket.getValue("utn"));

            // Price and route are stored as JSON text and nested as objects; malformed text throws
            // a JSONException that reaches the caller.
            String price = ticket.getValueOrDefault("price", null);
            if (price != null) {
                json.put("price", new JSONObject(price));
            }
            String fKVPName = ticket.getValueOrDefault("fKVPName", null);
            if (fKVPName != null) {
                json.put("fKVPName", fKVPName);
            }
            String layout = ticket.getValueOrDefault("layout", null);
            if (layout != null) {
                json.put("layout", layout);
            }
            String route = ticket.getValueOrDefault("route", null);
            if (route != null) {
                json.put("route", new JSONObject(route));
            }
            json.put("id", ticket.getTicketId());
        } else if ("RMV.2".equals(ticket.getValue("layout"))) {
            json.put("trnxDateTimeText", ticket.getValue("trnxDateTimeText"));
            json.put("tariffProductName", ticket.getValue("tariffProductName"));
            json.put("timeAreaTariffInfo", ticket.getValue("timeAreaTariffInfo"));
            json.put("validityStartText", ticket.getValue("validityStartText"));
            json.put("validityEnd", ticket.getValue("validityEnd"));
            json.put("priceText", ticket.getValue("priceText"));
            json.put("offerRef", ticket.getValue("offerRef"));
            json.put("utn", ticket.getValue("utn"));

            String price = ticket.getValueOrDefault("price", null);
            String fKVPName = ticket.getValueOrDefault("fKVPName", null);
            if (fKVPName != null) {
                json.put("fKVPName", fKVPName);
            }
            String layout = ticket.getValueOrDefault("layout", null);
            if (layout != null) {
                json.put("layout", layout);
            }

            if (price != null) {
                json.put("price", new JSONObject(price));
            }
            String route = ticket.getValueOrDefault("route", null);
            if (route != null) {
                json.put("route", new JSONObject(route));
            }
            json.put("id", ticket.getTicketId());
            // refreshAfter is added only when non-null, and the IPSI.1 branch never includes it.
            String refreshAfter = ticket.getValue("refreshAfter");
            if (refreshAfter != null) {
                json.put("refreshAfter", refreshAfter);
            }

        }
        // An unknown or missing layout returns an empty object rather than null.
        return json;
    }
}
