/*
 * Exercises TicketSyncTask and SyncManager against the local server. A receiver registered in
 * setUp counts TICKETS_SYNCHRONIZED broadcasts. run() calls the task on the test thread, idles the
 * main looper so queued broadcasts arrive, then checks the running total. The tests cover four
 * things: starting and stopping the sync with the sessions screen, uploading pending results while
 * downloading only changed tickets, the since-time format in the download path, and the busy
 * back-off.
 */
package es.tortenor.controldeaccesosataquilla30;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import api.ApiClient;
import app.tickets.*;
import es.tortenor.controldeaccesosataquilla30.ui.SessionsActivity;
import java.time.Duration;
import java.util.*;
import model.Session;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/** Job 9: the background ticket sync, and the SyncManager back-off. */
@RunWith(RobolectricTestRunner.class)
public class TicketSyncTest {

    private final Context context = TestSupport.context();
    /**
     * A running total for one test; run() asserts cumulative counts, not counts per run.
     */
    private int broadcasts;
    /**
     * Taken from the task's own database in the download test and read by number().
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.storeLogin();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts++;
            }
        }, new IntentFilter("TICKETS_SYNCHRONIZED"));
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    private long number(String sql) {
        // longForQuery returns the first column of the first row, so each query passed in must
        // yield a single number.
        return DatabaseUtils.longForQuery(db, "SELECT " + sql, null);
    }

    private void run(TicketSyncTask task, int expectedBroadcasts) {
        task.run();
        // LocalBroadcastManager delivers asynchronous broadcasts through the main looper, so it
        // has to be idled before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expectedBroadcasts, broadcasts);
    }

    @Test
    public void sessionsScreenStartsTheSyncAndLeavingStopsIt() throws Exception {
        ActivityController<SessionsActivity> controller = Robolectric.buildActivity(SessionsActivity.class).setup();
        TestSupport.waitFor(() -> broadcasts == 1);
        // Leaving the screen stops the sync and clears the shared executor.
        controller.pause().stop().destroy();
        assertNull(SyncManager.instance.executor);
    }

    @Test
    public void runUploadsResultsToSendAndDownloadsOnlyChangedTickets() throws Exception {
        TicketSyncTask task = new TicketSyncTask(context);
        // The task syncs only the sessions it is given, so they are downloaded and handed over
        // first.
        task.sessions = new SessionSynchronizer(context).downloadSessions();
        db = task.database.db;
        run(task, 1);
        assertEquals(7, number("COUNT(*) FROM tickets WHERE id_session = 1"));
        long synced = number("last_synchronization FROM sessions WHERE id_session = 1");
        // The session's last sync time equals the newest modifiedOn among the tickets it
        // downloaded.
        assertEquals(number("MAX(modified_on) FROM tickets WHERE id_session = 1"), synced);
        // The next run leaves this local edit alone, because the server has no change to that
        // ticket newer than the stored sync time.
        db.execSQL("UPDATE tickets SET status = 9 WHERE code = 'TKA100000001'");
        // The total stays 1, so a run that downloads nothing sends no broadcast.
        run(task, 1);
        assertEquals(9, number("status FROM tickets WHERE code = 'TKA100000001'"));
        for (int i = 1; i <= 2; i++) {
            // For i = 1 this inserts TKA100000001 with to_send 1; for i = 2 it inserts
            // TKA100000002 with to_send 0. Only the first is uploaded.
            db.execSQL("INSERT INTO tickets_results (ids_sessions, id_session, code, date, result, to_send)"
                    + " VALUES ('1', 1, ?, ?, 0, ?)", new Object[]{"TKA10000000" + i, System.currentTimeMillis(), 2 - i});
        }
        run(task, 2);
        assertEquals(0, number("COUNT(*) FROM tickets_results WHERE to_send = 1"));
        // The server marked the uploaded ticket accessed and the download brought that back, while
        // the ticket not marked to send stays unaccessed.
        assertNotEquals(0, number("access_on FROM tickets WHERE code = 'TKA100000001'"));
        assertEquals(0, number("access_on FROM tickets WHERE code = 'TKA100000002'"));
        // The upload changed the ticket's modifiedOn on the server, so the sync time moved
        // forward.
        assertTrue(number("last_synchronization FROM sessions WHERE id_session = 1") > synced);
        TestSupport.server.stop();
        TestSupport.server = null;
        // With the server gone, no broadcast is sent and the manager marks itself offline.
        run(task, 2);
        assertFalse(SyncManager.instance.online);
    }

    @Test
    public void changesAreAskedSinceTheLastSyncWithItsMillisecondsPadded() throws Exception {
        List<String> paths = new ArrayList<>();
        TicketSyncTask task = new TicketSyncTask(context);
        // request is overridden to record each path and answer with an empty list, so nothing goes
        // over the network.
        task.apiClient = new ApiClient(context) {
            @Override
            public String request(String path, int connect, int read, Map<String, String> headers, List<String> body) {
                paths.add(path);
                return "[]";
            }
        };
        task.apiClient.auth = new ApiClient.Auth();
        Session session = new Session();
        session.id = 1;
        // 1700000000005 ms is 1700000000 seconds plus 5 ms, and the path must write it as .005,
        // not .5.
        session.lastSynchronization = new Date(1700000000005L);
        task.sessions = Collections.singletonList(session);
        task.downloadTickets();
        assertEquals(Collections.singletonList("download/1/1700000000.005"), paths);
    }

    @Test
    public void busyTwiceBacksOffForAMinute() {
        SyncManager m = SyncManager.instance;
        // One busy mark still allows syncing; the second one starts the back-off.
        m.markBusy();
        assertTrue(m.canSync());
        m.markBusy();
        assertFalse(m.canSync());
        // Robolectric's clock is moved forward: at 59 s the back-off still holds, and at 61 s
        // syncing is allowed again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
        assertFalse(m.canSync());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertTrue(m.canSync());
        // A busy mark after the back-off blocks at once, and markIdle lifts the block without any
        // wait.
        m.markBusy();
        assertFalse(m.canSync());
        m.markIdle();
        assertTrue(m.canSync());
    }
}
