/*
 * Turns a JSON array into one InvitationStats per element, in array order. A missing type,
 * accepted or pending field, or text that is not an array, throws JSONException.
 */
package parsers;

import java.util.ArrayList;
import java.util.List;

import model.InvitationStats;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a session's invitations counted by ticket type: [{"type","accepted","pending"}].
 */
public class InvitationStatsParser {

    public static List<InvitationStats> parse(int sessionId, String json) throws JSONException {
        final JSONArray array = new JSONArray(json);
        final List<InvitationStats> stats = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = array.getJSONObject(i);
            final InvitationStats stat = new InvitationStats();
            stat.type = object.getString("type");
            stat.accepted = object.getInt("accepted");
            // An empty array yields an empty list; getInt also accepts numbers written as strings.
            stat.pending = object.getInt("pending");
            stats.add(stat);
        }
        return stats;
    }
}
