/*
 * Converts a JSON array of ticket objects into Ticket instances, one per element in array order.
 * Every field except zoneName is required, and a missing one throws JSONException.
 */
package parsers;

import java.util.ArrayList;
import java.util.Date;

import model.Ticket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server's ticket lists: {"code","sessionId","zoneName","status","modifiedOn","accessOn"}
 * with dates in epoch milliseconds.
 */
public class ResponseParser {

    public static ArrayList<Ticket> parseTickets(String json) throws JSONException {
        final JSONArray array = new JSONArray(json);
        final ArrayList<Ticket> tickets = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = array.getJSONObject(i);
            final Ticket ticket = new Ticket();
            ticket.code = object.getString("code");
            ticket.sessionId = object.getInt("sessionId");
            // A JSON null or absent zoneName leaves the field null instead of throwing.
            ticket.zoneName = object.isNull("zoneName") ? null : object.getString("zoneName");
            ticket.status = object.getInt("status");
            ticket.modifiedOn = new Date(object.getLong("modifiedOn"));
            // An accessOn of 0 gives the epoch date, which Ticket treats as not yet used.
            ticket.accessOn = new Date(object.getLong("accessOn"));
            tickets.add(ticket);
        }
        return tickets;
    }
}
