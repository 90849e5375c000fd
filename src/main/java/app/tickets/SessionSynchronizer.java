/*
 * Brings the server's sessions and zones into the shared database and starts the periodic ticket
 * synchronization. downloadSessions upserts each session row and reads back its stored
 * last_synchronization, which the server list does not carry. downloadZones then replaces each
 * session's zone rows, and startTicketSync hands the session list to a TicketSyncTask on a
 * one-thread scheduler kept in SyncManager. Every server call uses the client from
 * SyncManager.instance.obtainClient.
 */
package app.tickets;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import api.ApiException;

import database.TicketDbHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import model.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the sessions and their zones into the database, and schedules the periodic
 * {@link TicketSyncTask} of the sessions on {@link SyncManager#executor}.
 */
public class SessionSynchronizer {

    public final Context context;
    public final TicketDbHelper database;

    public SessionSynchronizer(Context context) {
        this.context = context;
        // The helper takes the single connection held by SyncManager instead of opening a second
        // one.
        this.database = new TicketDbHelper(context, 1);
    }

    /** Stores the server's sessions and returns them, each with its stored last synchronization. */
    public ArrayList<Session> downloadSessions() throws IOException, ApiException, JSONException {
        JSONArray array = new JSONArray(SyncManager.instance.obtainClient(context).get("sessions"));
        ArrayList<Session> sessions = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            Session session = new Session();
            session.id = object.getInt("id");
            session.title = object.getString("title");
            session.date = new Date(object.getLong("date"));
            // optInt yields 0 when sourceId or ticketCount is missing or not numeric.
            session.sourceId = object.optInt("sourceId");
            session.ticketCount = object.optInt("ticketCount");
            ContentValues values = new ContentValues();
            values.put("title", session.title);
            values.put("date", session.date.getTime());
            values.put("source_id", session.sourceId);
            values.put("count_tickets", session.ticketCount);
            String[] id = {String.valueOf(session.id)};
            // Updates first and inserts only when no row matched. This keeps the
            // last_synchronization of an existing session, whereas a fresh insert would give it
            // the column default 0.
            if (database.db.update("sessions", values, "id_session = ?", id) == 0) {
                values.put("id_session", session.id);
                database.db.insert("sessions", null, values);
            }
            // Read back after the write, so a new session gets the default 0 (the epoch) and an
            // existing one keeps its earlier time.
            Cursor cursor = database.db.query("sessions", new String[]{"last_synchronization"}, "id_session = ?", id,
                    null, null, null);
            if (cursor.moveToFirst()) {
                session.lastSynchronization = new Date(cursor.getLong(0));
            }
            cursor.close();
            sessions.add(session);
        }
        return sessions;
    }

    /** Replaces the stored zones of each session with the server's. */
    public void downloadZones(List<Session> sessions) throws IOException, ApiException, JSONException {
        for (Session session : sessions) {
            JSONArray names = new JSONArray(SyncManager.instance.obtainClient(context).get("zones/" + session.id));
            String[] id = {String.valueOf(session.id)};
            // The delete and the reinserts of one session are grouped in a single transaction.
            database.beginTransaction();
            database.db.delete("zones", "id_session = ?", id);
            for (int i = 0; i < names.length(); i++) {
                ContentValues values = new ContentValues();
                values.put("id_session", session.id);
                values.put("name", names.getString(i));
                database.db.insert("zones", null, values);
            }
            database.endTransaction();
        }
    }

    /** Runs the ticket synchronization of the sessions now and every minute, replacing any earlier one. */
    public void startTicketSync(List<Session> sessions) {
        SyncManager manager = SyncManager.instance;
        TicketSyncTask task = new TicketSyncTask(context);
        task.sessions = sessions;
        synchronized (manager) {
            // shutdownNow interrupts a running sync and cancels its schedule, so only the newest
            // task keeps running. The lock on the manager stops two concurrent calls from both
            // installing executors.
            if (manager.executor != null) {
                manager.executor.shutdownNow();
            }
            manager.executor = new ScheduledThreadPoolExecutor(1);
            // An initial delay of 0 runs the first sync at once. With a fixed delay, the 60 s are
            // counted from the end of each run, so runs never overlap.
            manager.executor.scheduleWithFixedDelay(task, 0, 60, TimeUnit.SECONDS);
        }
    }
}
