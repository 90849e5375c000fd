/*
 * Talks to the ticket server over HttpURLConnection: request performs one GET or form POST against
 * baseUrl and returns the body as UTF-8 text. get and post wrap it with fixed timeouts of 8 s to
 * connect and 12 s to read. Authorized calls go through authorization(), which logs in lazily with
 * the USERNAME and PASSWORD preferences the first time and keeps the bearer token in auth for
 * every later call. The validation methods send the code, session ids and zones as a form and turn
 * each JSON answer into a TicketResult, while the search answer goes to ResponseParser.
 */
package api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import model.Ticket;
import model.TicketResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import parsers.ResponseParser;

/**
 * HTTP client of the ticket server: JSON over HTTP, "Authorization: Bearer <token>" after login.
 */
public class ApiClient {

    public static class Auth {
        public String token;
    }

    /**
     * Null until the first login; after that, authorization() reuses its token without logging in
     * again.
     */
    public Auth auth;
    public String clientId;
    public final String baseUrl;
    private final Context context;

    public ApiClient(Context context) {
        this.context = context;
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        clientId = settings.getString("INSTANCE_ID", null);
        final String address = settings.getString("preference_server_address", "http://127.0.0.1:8080/");
        baseUrl = address.endsWith("/") ? address : address + "/";
    }

    /** GET when bodyParts is null, else POST of the parts in order; a status outside 2xx throws ApiException. */
    public String request(String path, int connectTimeoutMs, int readTimeoutMs, Map<String, String> headers,
                          List<String> bodyParts) throws IOException, ApiException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // POST and doOutput must be set before getOutputStream is called. The parts are
            // written back to back with no separator, so callers pass an already joined form.
            if (bodyParts != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                final OutputStream out = connection.getOutputStream();
                for (String part : bodyParts) {
                    out.write(part.getBytes(StandardCharsets.UTF_8));
                }
                out.close();
            }
            // getResponseCode sends the request if it has not gone yet and blocks for at most the
            // given timeouts.
            final int status = connection.getResponseCode();
            // Any status outside 200 to 299 becomes an ApiException carrying that status, and the
            // response body is then not read.
            if (status < 200 || status > 299) {
                throw new ApiException("HTTP " + status + " on " + path, status);
            }
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int count;
            // Copies the body in 8 KiB chunks; read returns -1 only at end of stream, and each
            // pass copies exactly count bytes.
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs on the success path and on every exception path alike.
            connection.disconnect();
        }
    }

    public void login(String username, String password) throws IOException, ApiException, JSONException {
        // Login is posted without an authorization header, since authorization() itself calls
        // login and would otherwise recurse. Both values are URL-encoded so an '&' or '=' in a
        // password cannot split the form.
        final String response = post("login", false, "username=" + encode(username) + "&password=" + encode(password));
        auth = new Auth();
        auth.token = new JSONObject(response).getString("token");
    }

    public TicketResult validateTicket(String code, List<Integer> sessionIds, List<String> zoneNames)
            throws IOException, ApiException, JSONException {
        final String response = post("validate", true, validationForm(code, sessionIds, zoneNames));
        // sessionIds is passed on so the result records every chosen session, not only the one the
        // server answered with.
        return toResult(new JSONObject(response), sessionIds);
    }

    public List<TicketResult> validatePurchase(String code, List<Integer> sessionIds, List<String> zoneNames)
            throws IOException, ApiException, JSONException {
        // The purchase answer is a JSON array, and each element becomes one TicketResult, in array
        // order.
        final JSONArray array = new JSONArray(post("validate-purchase", true, validationForm(code, sessionIds, zoneNames)));
        final List<TicketResult> results = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            results.add(toResult(array.getJSONObject(i), sessionIds));
        }
        return results;
    }

    public List<Ticket> findPurchaseTickets(String code, List<Integer> sessionIds)
            throws IOException, ApiException, JSONException {
        // The path joins the session ids with commas and appends the URL-encoded code, e.g.
        // sessions [3,4] and code "A B" give "search/3,4/A+B".
        return ResponseParser.parseTickets(get("search/" + TextUtils.join(",", sessionIds) + "/" + encode(code)));
    }

    public String fetchInvitations(int sessionId) throws IOException, ApiException, JSONException {
        return get("invitations/" + sessionId);
    }

    /** GET with the authorization header, logging in first when needed. */
    public String get(String path) throws IOException, ApiException, JSONException {
        // authorization() may perform the login POST before this request is made.
        return request(path, 8000, 12000, authorization(), null);
    }

    private String post(String path, boolean authorized, String form) throws IOException, ApiException, JSONException {
        // authorization() builds a fresh map on each call, so adding Content-Type here cannot
        // carry over into other requests.
        final Map<String, String> headers = authorized ? authorization() : new LinkedHashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return request(path, 8000, 12000, headers, Collections.singletonList(form));
    }

    /** Logs in with the stored credentials when there is no token yet. */
    private Map<String, String> authorization() throws IOException, ApiException, JSONException {
        // Without stored credentials, getString returns null, and encode then sends both values as
        // empty strings.
        if (auth == null) {
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            login(settings.getString("USERNAME", null), settings.getString("PASSWORD", null));
        }
        final Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Authorization", "Bearer " + auth.token);
        return headers;
    }

    private static String validationForm(String code, List<Integer> sessionIds, List<String> zoneNames)
            throws IOException {
        // A null zone list is sent as an empty zones value. The zone names are joined first and
        // then encoded as one value, while the session ids stay plain, e.g. code "X1", sessions
        // [2,5] and zones ["A","B"] give "code=X1&sessions=2,5&zones=A%2CB".
        final String zones = zoneNames == null ? "" : TextUtils.join(",", zoneNames);
        return "code=" + encode(code) + "&sessions=" + TextUtils.join(",", sessionIds) + "&zones=" + encode(zones);
    }

    private static TicketResult toResult(JSONObject object, List<Integer> sessionIds) throws JSONException {
        final TicketResult result = new TicketResult();
        result.sessionIds = TextUtils.join(",", sessionIds);
        result.sessionId = object.getInt("sessionId");
        result.code = object.getString("code");
        // The date is the local time the answer was handled. toSend is false here, whereas the
        // offline results from TicketDbHelper.checkTicket set it to true.
        result.date = new Date();
        result.status = object.getInt("status");
        // org.json's isNull is true both for a JSON null and for a missing key, so either case
        // leaves messageParams null.
        result.messageParams = object.isNull("messageParams") ? null : object.getString("messageParams");
        result.toSend = false;
        return result;
    }

    private static String encode(String value) throws IOException {
        // A null value is encoded as an empty string. Naming the charset can throw
        // UnsupportedEncodingException, an IOException, which is why the callers declare
        // IOException.
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
