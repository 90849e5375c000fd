/*
 * Runs one pass of ticket synchronization, meant to be run repeatedly on the same instance. run
 * takes the API client from SyncManager and loads the sessions once, uploads pending check
 * results, then downloads changed tickets even when the upload threw. It broadcasts
 * TICKETS_SYNCHRONIZED when tickets arrived, then averages the request times gathered in
 * syncDurations to set SyncManager's online flag. Network failures mark the app offline,
 * ApiException marks it online, and the client and session list stay cached across runs.
 */
package app.tickets;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import api.ApiClient;
import api.ApiException;

import database.TicketDbHelper;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import model.Session;
import model.Ticket;
import model.TicketResult;

import org.json.JSONException;

import parsers.ResponseParser;

public class TicketSyncTask implements Runnable {

    public final Context context;

    public ApiClient apiClient = null;

    /**
     * Counts only fully completed runs; downloadTickets uses it to skip sessions far from today.
     */
    public int runCount;
    public List<Session> sessions;

    public final TicketDbHelper database;
    public boolean hasNewTickets = false;

    /**
     * Times of each request in milliseconds, filled by both transfers and averaged and cleared at
     * the end of a successful run.
     */
    public final List<Long> syncDurations;

    public TicketSyncTask(Context context) {
        this.context = context;
        this.apiClient = null;
        this.hasNewTickets = false;
        this.runCount = 0;
        this.sessions = null;
        this.database = new TicketDbHelper(context, 1);
        this.syncDurations = new ArrayList<>();
    }

    public final void downloadTickets() throws IOException, ApiException, JSONException {
        String data;
        long maxModificationTime;

        final long now = System.currentTimeMillis();
        for (Session session : sessions) {
            // Sessions further away from today are synchronized less often
            double days = (session.date.getTime() - now) / (double) TimeUnit.DAYS.toMillis(1);
            // Squaring thins out past and future sessions alike: 3 days away gives weight 9, so
            // the session syncs only when runCount is a multiple of 9; 2.5 days gives 6.25,
            // truncated to every 6th run; within about 1.41 days the weight is below 2 and it
            // syncs every run.
            double weight = days * days;
            if (weight >= 2.0 && runCount % (int) weight != 0) continue;
            final long requestStart = SystemClock.elapsedRealtime();
            // A zero time means the session was never synchronized, so everything is downloaded;
            // otherwise only changes since the stored time are requested.
            if (session.lastSynchronization.getTime() == 0) {
                final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
                headers.put("Authorization", "Bearer " + apiClient.auth.token);
                data = apiClient.request("download/" + session.id, 8000, 12000, headers, null);
            } else {
                final long lastSynchronization = session.lastSynchronization.getTime();
                final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
                headers.put("Authorization", "Bearer " + apiClient.auth.token);
                // Formats milliseconds as seconds with three decimals, e.g. 1234567 becomes
                // "1234.567".
                final String since = String.format(Locale.US, "%d.%03d", lastSynchronization / 1000, lastSynchronization % 1000);
                data = apiClient.request("download/" + session.id + "/" + since, 8000, 12000, headers, null);
            }
            // Only the request itself is timed, not parsing or database writes.
            syncDurations.add(SystemClock.elapsedRealtime() - requestStart);
            // Responses shorter than 8 characters are treated as carrying no tickets.
            if (data.length() < 8) continue;
            final ArrayList<Ticket> tickets = ResponseParser.parseTickets(data);
            if (tickets.isEmpty()) continue;
            hasNewTickets = true;
            // All writes for one session share the helper's transaction, which is ended in finally
            // even when a write throws.
            database.beginTransaction();
            try {
                maxModificationTime = 0;
                for (Ticket ticket : tickets) {
                    final String where = "code = ? AND id_session = ?";
                    final String[] whereArgs = new String[]{String.valueOf(ticket.code), String.valueOf(ticket.sessionId)};
                    final ContentValues values = new ContentValues();
                    values.put("zone_name", ticket.zoneName);
                    values.put("status", ticket.status);
                    values.put("modified_on", ticket.modifiedOn.getTime());
                    values.put("access_on", ticket.accessOn.getTime());
                    // Insert the ticket when there was nothing to update
                    if (database.db.update("tickets", values, where, whereArgs) == 0) {
                        // The key columns are only needed on insert, because the update already
                        // selects by them.
                        values.put("id_session", ticket.sessionId);
                        values.put("code", ticket.code);
                        database.db.insert("tickets", null, values);
                    }
                    if (ticket.modifiedOn.getTime() > maxModificationTime) {
                        maxModificationTime = ticket.modifiedOn.getTime();
                    }
                }
                // The stored time only moves forward, to the newest modification seen, and the
                // in-memory session is updated too so the next run asks for changes after it
                // without reloading sessions.
                if (maxModificationTime > session.lastSynchronization.getTime()) {
                    session.lastSynchronization = new Date(maxModificationTime);
                    final ContentValues values = new ContentValues();
                    values.put("last_synchronization", maxModificationTime);
                    database.db.update("sessions", values, "id_session = " + session.id, null);
                }
            } finally {
                database.endTransaction();
            }
        }
    }

    public final void uploadResults() throws IOException, ApiException, JSONException {
        ArrayList<TicketResult> ticketResults;
        StringBuilder jsonBuffer;
        TicketResult ticketResult;
        int i, length;

        ticketResults = new ArrayList<>();
        final String[] columns = new String[]{"_id", "ids_sessions", "code", "date", "result", "message_params"};
        // Only rows still flagged to_send = 1 are read.
        final Cursor cursor = database.db.query("tickets_results", columns, "to_send = 1", null, null, null, null);
        while (cursor.moveToNext()) {
            ticketResult = new TicketResult();
            ticketResult.id = cursor.getInt(0);
            ticketResult.sessionIds = cursor.getString(1);
            ticketResult.code = cursor.getString(2);
            ticketResult.date = new Date(cursor.getLong(3));
            ticketResult.status = cursor.getInt(4);
            ticketResult.messageParams = cursor.getString(5);
            ticketResults.add(ticketResult);
        }
        cursor.close();
        // With nothing pending, no request is made and no duration is recorded.
        if (ticketResults.isEmpty()) return;
        jsonBuffer = new StringBuilder();
        // Builds a JSON array with one inner array per result: session ids, code, time in seconds,
        // status name and message parameters.
        jsonBuffer.append("[");
        i = 0;
        length = ticketResults.size();
        for (; i < length; ++i) {
            ticketResult = ticketResults.get(i);
            if (i > 0) {
                jsonBuffer.append(",");
            }
            jsonBuffer.append("[");
            jsonBuffer.append("\"").append(ticketResult.sessionIds).append("\",");
            jsonBuffer.append("\"").append(ticketResult.code).append("\",");
            // Integer division drops the milliseconds.
            jsonBuffer.append(ticketResult.date.getTime() / 1000).append(",");
            switch (ticketResult.status) {
                case 0:
                    jsonBuffer.append("\"SUCCESS_TICKET_OK\",");
                    break;
                case 1:
                    jsonBuffer.append("\"ERROR_TICKET_ACCESSED\",");
                    break;
                case 2:
                    jsonBuffer.append("\"ERROR_BAD_TICKET_STATUS\",");
                    break;
                case 3:
                    jsonBuffer.append("\"ERROR_TICKET_NOT_FOUND\",");
                    break;
                case 4:
                    jsonBuffer.append("\"ERROR_BAD_ZONE\",");
                    break;
            }
            // Missing parameters are written as JSON null, otherwise as a quoted string.
            jsonBuffer.append(ticketResult.messageParams == null ? "null" : "\"" + ticketResult.messageParams + "\"");
            jsonBuffer.append("]");
        }
        final String json = jsonBuffer.append("]").toString();
        final long requestStart = SystemClock.elapsedRealtime();
        final Random random = new Random();
        // The boundary is "----" followed by a number from 2000000 to 2999999.
        final String boundary = "----" + (random.nextInt(1000000) + 2000000);
        final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("Authorization", "Bearer " + apiClient.auth.token);
        headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
        // The JSON is sent as a single multipart file field named "file".
        final ArrayList<String> bodyParts = new ArrayList<>();
        bodyParts.add("--" + boundary + "\r\n");
        bodyParts.add("Content-Disposition: form-data; name=\"file\"; filename=\"file\"\r\n");
        bodyParts.add("Content-Type: application/octet-stream\r\n");
        bodyParts.add("\r\n");
        bodyParts.add(json);
        bodyParts.add("\r\n");
        bodyParts.add("--" + boundary + "--\r\n");
        apiClient.request("upload/" + URLEncoder.encode(apiClient.clientId, "utf-8"), 8000, 12000, headers, bodyParts);
        syncDurations.add(SystemClock.elapsedRealtime() - requestStart);
        // Only rows read at the start are marked sent, so results added during the upload stay
        // pending for the next run; this point is reached only if the request did not throw.
        final ArrayList<Integer> sentIds = new ArrayList<>();
        for (TicketResult sent : ticketResults) {
            sentIds.add(sent.id);
        }
        final ContentValues values = new ContentValues();
        values.put("to_send", 0);
        database.db.update("tickets_results", values, "_id IN (" + TextUtils.join(",", sentIds) + ")", null);
    }

    @Override
    public void run() {
        try {
            // Fetched once and then reused for the lifetime of this task.
            if (apiClient == null) apiClient = SyncManager.instance.obtainClient(context);
            if (sessions == null) sessions = new SessionSynchronizer(context).downloadSessions();
            // The finally block makes the download run even when the upload throws; the upload's
            // exception then propagates afterwards unless the download throws its own.
            try {
                uploadResults();
            } finally {
                downloadTickets();
                if (hasNewTickets) {
                    hasNewTickets = false;
                    final Intent intent = new Intent("TICKETS_SYNCHRONIZED");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
            // For example, durations of 400 and 1800 ms average 1100, which marks the app offline;
            // an average under 1000 ms marks it online.
            if (!syncDurations.isEmpty()) {
                long avgSyncDuration = 0;
                for (Long syncDuration : syncDurations) {
                    avgSyncDuration += syncDuration;
                }
                avgSyncDuration /= syncDurations.size();
                SyncManager.instance.online = avgSyncDuration < 1000;
                syncDurations.clear();
            }
            // A failed run does not advance the counter, so the download schedule repeats the same
            // step next time.
            runCount++;
        } catch (ConnectException | SocketTimeoutException | UnknownHostException | NoRouteToHostException ex) {
            SyncManager.instance.online = false;
        } catch (ApiException e) {
            // An ApiException means the server answered, so the connection counts as online.
            SyncManager.instance.online = true;
        } catch (Exception e) {
            // Other failures leave the online flag unchanged.
            e.printStackTrace();
        }
    }
}
