/*
 * Holds the SQLite schema and the queries behind the ticket screens: loading sessions, checking a
 * code offline, stamping access, saving and counting results, and listing a card's tickets.
 * Queries over several sessions or zones are built with in(), which appends one placeholder per
 * value and adds the values to the argument list in the same order. The selection and its
 * arguments must therefore be built together. markUsed writes a result's date into access_on, the
 * column checkTicket reads to report status 1.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.tickets.SyncManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import model.Session;
import model.Ticket;
import model.TicketResult;

/**
 * The local database: sessions, their zones, the downloaded tickets and the results of the checks.
 * Every helper works on the one connection kept in {@link SyncManager#database}, opened by the
 * first helper and closed by {@link SyncManager#release()}. The int given to the constructor is
 * not used.
 */
public class TicketDbHelper extends SQLiteOpenHelper {

    public final SQLiteDatabase db;

    public TicketDbHelper(Context context, int mode) {
        // Passes the application context so the shared helper keeps no activity; the schema
        // version is 1.
        super(context.getApplicationContext(), "tickets.db", null, 1);
        // Locking the class stops helpers built on different threads from both opening a
        // connection. The first helper opens it, and every later one shares it.
        synchronized (TicketDbHelper.class) {
            if (SyncManager.instance.database == null) {
                SyncManager.instance.database = getWritableDatabase();
            }
            db = SyncManager.instance.database;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sessions (id_session INTEGER PRIMARY KEY, title TEXT, date INTEGER,"
                + " source_id INTEGER, count_tickets INTEGER, last_synchronization INTEGER DEFAULT 0)");
        // zones and tickets have no primary key, so nothing in the schema prevents duplicate rows.
        db.execSQL("CREATE TABLE zones (id_session INTEGER, name TEXT)");
        db.execSQL("CREATE TABLE tickets (id_session INTEGER, code TEXT, zone_name TEXT, status INTEGER,"
                + " modified_on INTEGER, access_on INTEGER)");
        // The index on code serves the code lookups of checkTicket and findPurchaseTickets.
        db.execSQL("CREATE INDEX tickets_code ON tickets (code)");
        db.execSQL("CREATE TABLE tickets_results (_id INTEGER PRIMARY KEY AUTOINCREMENT, ids_sessions TEXT,"
                + " id_session INTEGER, code TEXT, date INTEGER, result INTEGER, message_params TEXT,"
                + " to_send INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is only the first version of the schema.
    }

    /** Adds "column IN (?,?,..)" to the selection and the values to its arguments. */
    private static String in(String column, List<?> values, List<String> args) {
        // Each value is bound as a string, since query arguments are passed as a String array.
        for (Object value : values) {
            args.add(String.valueOf(value));
        }
        // Three values yield "column IN (?,?,?)".
        return column + " IN (" + TextUtils.join(",", Collections.nCopies(values.size(), "?")) + ")";
    }

    public ArrayList<Session> loadSessions() {
        ArrayList<Session> sessions = new ArrayList<>();
        // Sorted by date, which is stored as epoch milliseconds.
        Cursor cursor = db.query("sessions", new String[]{"id_session", "title", "date", "source_id",
                "count_tickets", "last_synchronization"}, null, null, null, null, "date");
        while (cursor.moveToNext()) {
            Session session = new Session();
            session.id = cursor.getInt(0);
            session.title = cursor.getString(1);
            session.date = new Date(cursor.getLong(2));
            session.sourceId = cursor.getInt(3);
            session.ticketCount = cursor.getInt(4);
            // A session that was never synchronized reads the default 0 and so gets the epoch
            // date.
            session.lastSynchronization = new Date(cursor.getLong(5));
            sessions.add(session);
        }
        cursor.close();
        return sessions;
    }

    /**
     * Counts the results of the given sessions, accepted or refused; with zone names, only those
     * of tickets in these zones.
     */
    public int countResults(List<Integer> sessionIds, List<String> zoneNames, boolean accepted) {
        List<String> args = new ArrayList<>();
        // Session arguments go in first and zone arguments after, matching the placeholder order.
        // E.g. sessions [5,7] and zones ["A"] with accepted give args ["5","7","A"] and result =
        // 0.
        String selection = in("r.id_session", sessionIds, args) + (accepted ? " AND r.result = 0" : " AND r.result <> 0");
        if (zoneNames != null && !zoneNames.isEmpty()) {
            // A result counts for the zones only when a downloaded ticket with the same code and
            // session lies in one of them. Results whose code matches no downloaded ticket are
            // therefore left out of a zone-filtered count.
            selection += " AND EXISTS (SELECT 1 FROM tickets t WHERE t.code = r.code AND t.id_session = r.id_session AND "
                    + in("t.zone_name", zoneNames, args) + ")";
        }
        // longForQuery reads the single COUNT cell as a long, which is narrowed to int.
        return (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM tickets_results r WHERE " + selection,
                args.toArray(new String[0]));
    }

    /** Checks a code offline against the downloaded tickets of the chosen sessions and zones. */
    public TicketResult checkTicket(String code, List<Integer> sessionIds, List<String> zoneNames) {
        TicketResult result = new TicketResult();
        result.code = code;
        result.sessionIds = TextUtils.join(",", sessionIds);
        // sessionIds must not be empty, because get(0) throws otherwise. The first chosen session
        // is kept when no ticket matches.
        result.sessionId = sessionIds.get(0);
        // Offline results are flagged to be sent, unlike the results that ApiClient builds from
        // server answers.
        result.toSend = true;
        List<String> args = new ArrayList<>();
        // The code goes in before the session ids so the arguments follow the placeholder order.
        args.add(code);
        Cursor cursor = db.query("tickets", new String[]{"id_session", "zone_name", "status", "access_on"},
                "code = ? AND " + in("id_session", sessionIds, args), args.toArray(new String[0]), null, null, null);
        // When a code exists in several chosen sessions, only the first returned row is judged.
        if (!cursor.moveToFirst()) {
            result.status = 3;
        } else {
            result.sessionId = cursor.getInt(0);
            // The checks run in a fixed order: ticket status, then zone, then earlier access. A
            // ticket with a non-zero status reports 2 even in a wrong zone. E.g. status 0 in zone
            // "A" with chosen zones ["B"] gives 4 without looking at access_on.
            if (cursor.getInt(2) != 0) {
                result.status = 2;
            } else if (zoneNames != null && !zoneNames.isEmpty() && !zoneNames.contains(cursor.getString(1))) {
                result.status = 4;
            } else if (cursor.getLong(3) != 0) {
                result.status = 1;
                result.messageParams = String.valueOf(cursor.getLong(3));
            } else {
                result.status = 0;
            }
        }
        cursor.close();
        return result;
    }

    public void markUsed(TicketResult result) {
        ContentValues values = new ContentValues();
        // The result's date becomes the access time on every row with that code in the result's
        // session.
        values.put("access_on", result.date.getTime());
        db.update("tickets", values, "code = ? AND id_session = ?",
                new String[]{result.code, String.valueOf(result.sessionId)});
    }

    public void markAllUsed(List<TicketResult> results) {
        for (TicketResult result : results) {
            markUsed(result);
        }
    }

    public void saveResult(TicketResult result) {
        ContentValues values = new ContentValues();
        values.put("ids_sessions", result.sessionIds);
        values.put("id_session", result.sessionId);
        values.put("code", result.code);
        values.put("date", result.date.getTime());
        values.put("result", result.status);
        values.put("message_params", result.messageParams);
        values.put("to_send", result.toSend ? 1 : 0);
        // insert returns the new row id, or -1 when it fails, and that value is narrowed to int
        // and stored in the result.
        result.id = (int) db.insert("tickets_results", null, values);
    }

    public void saveResults(List<TicketResult> results) {
        for (TicketResult result : results) {
            saveResult(result);
        }
    }

    /** The tickets of a card in the chosen sessions: the rows whose code is the card number. */
    public ArrayList<Ticket> findPurchaseTickets(String code, List<Integer> sessionIds) {
        List<String> args = new ArrayList<>();
        args.add(code);
        // Every matching row becomes one Ticket, so the list is empty when the code is unknown in
        // those sessions.
        Cursor cursor = db.query("tickets", new String[]{"id_session", "zone_name", "status", "modified_on", "access_on"},
                "code = ? AND " + in("id_session", sessionIds, args), args.toArray(new String[0]), null, null, null);
        ArrayList<Ticket> tickets = new ArrayList<>();
        while (cursor.moveToNext()) {
            Ticket ticket = new Ticket();
            ticket.code = code;
            ticket.sessionId = cursor.getInt(0);
            ticket.zoneName = cursor.getString(1);
            ticket.status = cursor.getInt(2);
            ticket.modifiedOn = new Date(cursor.getLong(3));
            ticket.accessOn = new Date(cursor.getLong(4));
            tickets.add(ticket);
        }
        cursor.close();
        return tickets;
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    /** Commits the transaction begun by {@link #beginTransaction()}. */
    public void endTransaction() {
        // Marks the transaction successful before ending it, so ending always commits what was
        // written.
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
