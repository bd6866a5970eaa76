package app.database;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.LogHelper;

/**
 * A ticket of another provider (a DB ticket) as kept in the externalTickets table: its row id,
 * the provider, the ticket's id, text, validity, start and destination, the download url and the
 * file format ("PDF" or "PNG"). orderId is the provider's order number the ticket is bought under.
 */
public class TicketInfo {
    public int id;
    public String provider;
    public String ticketId;
    public String ticketInfo;
    public String validity;
    public String validityEnd;
    public String startId;
    public String startName;
    public String destId;
    public String destName;
    public String url;
    public String format;
    /** The format under the name the ticket screen reads; the constructor sets both. */
    public String ticketFormat;
    public String orderId;

    public TicketInfo() {
    }

    public TicketInfo(int id, String provider, String ticketId, String ticketInfo, String validity, String validityEnd,
                      String startId, String startName, String destId, String destName, String format) {
        this.id = id;
        this.provider = provider;
        this.ticketId = ticketId;
        this.ticketInfo = ticketInfo;
        this.validity = validity;
        this.validityEnd = validityEnd;
        this.startId = startId;
        this.startName = startName;
        this.destId = destId;
        this.destName = destName;
        this.format = format;
        this.ticketFormat = format;
    }

    /**
     * The ticket for the page, under the keys the purchase reply uses (externalProvider, ticketId,
     * ticketInfo, validity, snm, dnm) and id, validityEnd and format.
     */
    public static JSONObject toJson(TicketInfo ticket) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", ticket.id);
            json.put("externalProvider", ticket.provider);
            json.put("ticketId", ticket.ticketId);
            json.put("ticketInfo", ticket.ticketInfo);
            json.put("validity", ticket.validity);
            json.put("validityEnd", ticket.validityEnd);
            json.put("snm", ticket.startName);
            json.put("dnm", ticket.destName);
            json.put("format", ticket.format);
        } catch (JSONException e) {
            LogHelper.logError(e, LogHelper.startMessage("Could not create JSON object: "), TicketInfo.class.getName());
        }
        return json;
    }
}
