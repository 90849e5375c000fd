/*
 * Every request goes through handle, which is synchronized, so only one exchange at a time touches
 * the in-memory lists and the token set. answer builds a route key from the method, the first path
 * segment and the segment count; for example, GET download/1/1700000000.005 becomes "GET download
 * 3". answer returns either JSON or an Integer status. handle sends an Integer as {"error":status}
 * and turns a JSONException or runtime failure into 400. Login tokens are only ever added, never
 * removed. A successful validate, or an uploaded SUCCESS_TICKET_OK row for an unaccessed ticket,
 * sets accessOn and modifiedOn, so later downloads return that ticket.
 */
package ticketserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small stand-in for the ticket server the app talks to (the real one can't be had): it keeps its
 * users, sessions, zones, purchases and tickets in memory, loaded from data.json, and speaks JSON
 * over HTTP on 127.0.0.1. Session dates ("hoursFromNow") and ticket times are relative to its start.
 * <p>
 * POST login (form username, password) gives {"token"}; every other path needs
 * "Authorization: Bearer <token>": GET sessions, GET zones/<session>, GET download/<session>[/<s>.<ms>],
 * POST upload/<clientId> (multipart, rows of TicketSyncTask), GET search/<ids>/<code>,
 * POST validate and validate-purchase (form code, sessions, zones), GET invitations/<session>.
 */
public class TicketServer {

    static class Session {
        int id;
        String title;
        long date;
        int sourceId;
        List<String> zones = new ArrayList<>();
    }

    static class Ticket {
        String code;
        int sessionId;
        String zoneName;
        int status;
        String type;
        String purchase;
        long modifiedOn;
        long accessOn;

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("code", code).put("sessionId", sessionId).put("zoneName", zoneName)
                    .put("status", status).put("modifiedOn", modifiedOn).put("accessOn", accessOn);
        }
    }

    private final HttpServer server;
    private final Map<String, String> users = new HashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final List<Ticket> tickets = new ArrayList<>();
    private final Set<String> tokens = new HashSet<>();

    public TicketServer(int port, String dataFile) throws IOException {
        final long start = System.currentTimeMillis();
        try {
            final JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
            final JSONArray userList = data.getJSONArray("users");
            for (int i = 0; i < userList.length(); i++) {
                users.put(userList.getJSONObject(i).getString("username"), userList.getJSONObject(i).getString("password"));
            }
            final JSONArray sessionList = data.getJSONArray("sessions");
            for (int i = 0; i < sessionList.length(); i++) {
                final JSONObject object = sessionList.getJSONObject(i);
                final Session session = new Session();
                session.id = object.getInt("id");
                session.title = object.getString("title");
                session.date = start + (long) (object.getDouble("hoursFromNow") * 3600000);
                session.sourceId = object.optInt("sourceId", session.id);
                final JSONArray zones = object.optJSONArray("zones");
                for (int j = 0; zones != null && j < zones.length(); j++) {
                    session.zones.add(zones.getString(j));
                }
                sessions.add(session);
            }
            final JSONArray purchases = data.getJSONArray("purchases");
            for (int i = 0; i < purchases.length(); i++) {
                final JSONArray ticketList = purchases.getJSONObject(i).getJSONArray("tickets");
                for (int j = 0; j < ticketList.length(); j++) {
                    final JSONObject object = ticketList.getJSONObject(j);
                    final Ticket ticket = new Ticket();
                    ticket.code = object.getString("code");
                    ticket.sessionId = object.getInt("sessionId");
                    ticket.zoneName = object.optString("zoneName", "");
                    ticket.status = object.optInt("status", 0);
                    ticket.type = object.optString("type", "Entrada");
                    ticket.purchase = purchases.getJSONObject(i).getString("id");
                    ticket.modifiedOn = start - 3600000;
                    if (object.has("accessedHoursAgo")) {
                        ticket.accessOn = start - (long) (object.getDouble("accessedHoursAgo") * 3600000);
                    }
                    tickets.add(ticket);
                }
            }
        } catch (JSONException e) {
            throw new IOException("Bad data file " + dataFile, e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Object reply;
        try {
            reply = answer(exchange);
        } catch (JSONException | RuntimeException e) {
            reply = 400;
        }
        final int status = reply instanceof Integer ? (Integer) reply : 200;
        final byte[] bytes = (status == 200 ? reply.toString() : "{\"error\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The JSON reply, or an Integer HTTP error status. */
    private Object answer(HttpExchange exchange) throws IOException, JSONException {
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final String[] path = exchange.getRequestURI().getRawPath().substring(1).split("/");
        for (int i = 0; i < path.length; i++) {
            path[i] = URLDecoder.decode(path[i], "UTF-8");
        }
        final String route = exchange.getRequestMethod() + " " + path[0] + " " + path.length;
        final long now = System.currentTimeMillis();
        if (route.equals("POST login 1")) {
            final Map<String, String> form = form(body);
            final String password = users.get(form.get("username"));
            if (password == null || !password.equals(form.get("password"))) return 401;
            final String token = UUID.randomUUID().toString();
            tokens.add(token);
            return new JSONObject().put("token", token);
        }
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")
                || !tokens.contains(authorization.substring(7))) return 401;
        final JSONArray array = new JSONArray();
        switch (route) {
            case "GET sessions 1":
                for (Session session : sessions) {
                    int count = 0;
                    for (Ticket ticket : tickets) {
                        if (ticket.sessionId == session.id) count++;
                    }
                    array.put(new JSONObject().put("id", session.id).put("title", session.title).put("date", session.date)
                            .put("sourceId", session.sourceId).put("ticketCount", count));
                }
                return array;
            case "GET zones 2":
                for (Session session : sessions) {
                    if (session.id == Integer.parseInt(path[1])) return new JSONArray(session.zones);
                }
                return array;
            case "GET download 2":
            case "GET download 3":
                long since = Long.MIN_VALUE;
                if (path.length == 3) {
                    final String[] time = path[2].split("\\.");
                    since = Long.parseLong(time[0]) * 1000 + (time.length > 1 ? Long.parseLong(time[1]) : 0);
                }
                for (Ticket ticket : tickets) {
                    if (ticket.sessionId == Integer.parseInt(path[1]) && ticket.modifiedOn > since) array.put(ticket.toJson());
                }
                return array;
            case "POST upload 2":
                final JSONArray rows = new JSONArray(body.substring(body.indexOf('['), body.lastIndexOf(']') + 1));
                for (int i = 0; i < rows.length(); i++) {
                    final JSONArray row = rows.getJSONArray(i);
                    if (!row.getString(3).equals("SUCCESS_TICKET_OK")) continue;
                    for (Ticket ticket : tickets) {
                        if (ticket.code.equals(row.getString(1)) && ids(row.getString(0)).contains(ticket.sessionId)
                                && ticket.accessOn == 0) {
                            ticket.accessOn = row.getLong(2) * 1000;
                            ticket.modifiedOn = now;
                            break;
                        }
                    }
                }
                return new JSONObject().put("received", rows.length());
            case "GET search 3":
                for (Ticket ticket : purchase(path[2], ids(path[1]))) {
                    array.put(ticket.toJson());
                }
                return array;
            case "POST validate 1": {
                final Map<String, String> form = form(body);
                final List<Integer> ids = ids(form.get("sessions"));
                return check(find(form.get("code"), ids), form.get("code"), ids, zones(form.get("zones")), now);
            }
            case "POST validate-purchase 1": {
                final Map<String, String> form = form(body);
                final List<Integer> ids = ids(form.get("sessions"));
                for (Ticket ticket : purchase(form.get("code"), ids)) {
                    array.put(check(ticket, ticket.code, ids, zones(form.get("zones")), now));
                }
                return array;
            }
            case "GET invitations 2":
                final Map<String, int[]> counts = new LinkedHashMap<>();
                for (Ticket ticket : tickets) {
                    if (ticket.sessionId != Integer.parseInt(path[1])) continue;
                    counts.computeIfAbsent(ticket.type, type -> new int[2])[ticket.accessOn != 0 ? 0 : 1]++;
                }
                for (Map.Entry<String, int[]> count : counts.entrySet()) {
                    array.put(new JSONObject().put("type", count.getKey()).put("accepted", count.getValue()[0])
                            .put("pending", count.getValue()[1]));
                }
                return array;
            default:
                return 404;
        }
    }

    /** Validates like TicketDbHelper.checkTicket: not found 3, bad status 2, bad zone 4, accessed 1, else OK 0. */
    private JSONObject check(Ticket ticket, String code, List<Integer> ids, List<String> zones, long now)
            throws JSONException {
        int status = 0;
        String messageParams = null;
        if (ticket == null) {
            status = 3;
        } else if (ticket.status != 0) {
            status = 2;
        } else if (!zones.isEmpty() && !zones.contains(ticket.zoneName)) {
            status = 4;
        } else if (ticket.accessOn != 0) {
            status = 1;
            messageParams = String.valueOf(ticket.accessOn);
        } else {
            ticket.accessOn = now;
            ticket.modifiedOn = now;
        }
        return new JSONObject().put("code", code).put("sessionId", ticket != null ? ticket.sessionId : ids.get(0))
                .put("status", status).put("messageParams", messageParams == null ? JSONObject.NULL : messageParams);
    }

    private Ticket find(String code, List<Integer> ids) {
        for (Ticket ticket : tickets) {
            if (ticket.code.equals(code) && ids.contains(ticket.sessionId)) return ticket;
        }
        return null;
    }

    /** The tickets, in the given sessions, of the purchase holding the code there. */
    private List<Ticket> purchase(String code, List<Integer> ids) {
        final List<Ticket> found = new ArrayList<>();
        final Ticket holder = find(code, ids);
        for (Ticket ticket : tickets) {
            if (holder != null && ticket.purchase.equals(holder.purchase) && ids.contains(ticket.sessionId)) found.add(ticket);
        }
        return found;
    }

    private static List<Integer> ids(String text) {
        final List<Integer> ids = new ArrayList<>();
        for (String id : zones(text)) {
            ids.add(Integer.parseInt(id.trim()));
        }
        return ids;
    }

    private static List<String> zones(String text) {
        return text == null || text.isEmpty() ? new ArrayList<>() : Arrays.asList(text.split(","));
    }

    private static Map<String, String> form(String body) throws IOException {
        final Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            final String[] parts = pair.split("=", 2);
            form.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        final TicketServer server = new TicketServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/server/data.json");
        System.out.println("Ticket server at http://127.0.0.1:" + server.port() + "/");
    }
}
