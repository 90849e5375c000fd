/*
 * Drives the sessions and zones screens with the local server running. openSessions starts
 * SessionsActivity and waits for its list adapter. choose clicks the given rows, then the continue
 * button, and returns the intent that would start the next screen. openZones passes that intent to
 * ZonesActivity. The tests check four things: that sessions are stored and listed, that selecting
 * a row toggles the button, that a refresh downloads again while an offline start falls back to
 * stored sessions, and which sessions and zones reach ticket checking.
 */
package es.tortenor.controldeaccesosataquilla30;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import app.tickets.SyncManager;
import database.TicketDbHelper;
import es.tortenor.controldeaccesosataquilla30.ui.*;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import model.Session;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import util.Utils;

/** Jobs 4 and 5: sessions are synced and chosen, then zones, then ticket checking opens. */
@RunWith(RobolectricTestRunner.class)
public class SessionsZonesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.storeLogin();
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    private static SessionsActivity openSessions() throws Exception {
        SessionsActivity a = Robolectric.buildActivity(SessionsActivity.class).setup().get();
        // The adapter is set once the background session sync finishes, so the main looper is run
        // until then.
        TestSupport.waitFor(() -> a.sessionsList.getAdapter() != null);
        return a;
    }

    private static Intent choose(SessionsActivity a, int... rows) {
        // Each position is passed as its own id too. Clicking a row that is already chosen
        // unchooses it, as the first test shows.
        for (int row : rows) a.sessionsList.performItemClick(null, row, row);
        a.sessionsButton.performClick();
        // Robolectric records started activities instead of launching them, so the intent is read
        // back from the shadow.
        return shadowOf(a).getNextStartedActivity();
    }

    private static List<Integer> ids(Intent intent, Class<?> started) {
        assertEquals(started.getName(), intent.getComponent().getClassName());
        // The chosen sessions travel as a parcelable list under chosenSessions and are compared
        // here by their ids.
        return Utils.getSessionIds(intent.<Session>getParcelableArrayListExtra("chosenSessions"));
    }

    private static ZonesActivity openZones(int... rows) throws Exception {
        return Robolectric.buildActivity(ZonesActivity.class, choose(openSessions(), rows)).setup().get();
    }

    @Test
    public void sessionsAreStoredListedAndOpenZones() throws Exception {
        SessionsActivity a = openSessions();
        ListView list = a.sessionsList;
        assertEquals(3, list.getCount());
        assertEquals(3, new TicketDbHelper(a, 1).loadSessions().size());
        assertNotNull(SyncManager.instance.executor);
        // Each row shows the title and the formatted date on two lines.
        assertEquals("Concierto de primavera\n" + ((Session) list.getItemAtPosition(0)).getDateText(),
                ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertFalse(a.sessionsButton.isEnabled());
        list.performItemClick(null, 1, 1);
        assertTrue(a.sessionsButton.isEnabled());
        list.performItemClick(null, 1, 1);
        assertFalse(a.sessionsButton.isEnabled());
        // Rows 0 and 2 map to sessions 1 and 3, in list order.
        assertEquals(Arrays.asList(1, 3), ids(choose(a, 0, 2), ZonesActivity.class));
    }

    @Test
    public void refreshSyncsAgainAndOfflineListsStoredSessions() throws Exception {
        SessionsActivity a = openSessions();
        // Emptying the sessions table shows that the refresh below downloads them again rather
        // than reusing stored rows.
        new TicketDbHelper(a, 1).db.delete("sessions", null, null);
        // onRefresh is called directly, so the spinner is switched on first to give waitFor
        // something to see cleared.
        a.refreshLayout.setRefreshing(true);
        a.onRefresh();
        TestSupport.waitFor(() -> !a.refreshLayout.isRefreshing());
        assertEquals(3, new TicketDbHelper(a, 1).loadSessions().size());
        // The sync executor is shut down and awaited so that no background sync from the first
        // activity is still running when the server goes away.
        SyncManager.instance.executor.shutdown();
        assertTrue(SyncManager.instance.executor.awaitTermination(10, TimeUnit.SECONDS));
        TestSupport.server.stop();
        // Clearing the field keeps TestSupport.tearDown from stopping the server a second time.
        TestSupport.server = null;
        SyncManager.instance.release();
        // With no server, the second screen still lists the three sessions stored earlier, and a
        // dialog shows the connection error.
        assertEquals(3, openSessions().sessionsList.getCount());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(a.getString(R.string.connection_error), message.getText().toString());
    }

    @Test
    public void zonesOfChosenSessionsOpenTicketChecking() throws Exception {
        ZonesActivity z = openZones(0, 2);
        TestSupport.waitFor(() -> z.zonesList.getAdapter() != null);
        assertEquals(Arrays.asList("Pista", "Grada"), z.zoneNames);
        z.findViewById(R.id.all_zones_button).performClick();
        Intent all = shadowOf(z).getNextStartedActivity();
        assertEquals(Arrays.asList(1, 3), ids(all, CheckTicketsActivity.class));
        // Choosing all zones passes no zone names at all, not an empty list.
        assertFalse(all.hasExtra("chosenZonesNames"));
        // Row 1 of the zones list is Grada, so only that name is passed on.
        z.zonesList.performItemClick(null, 1, 1);
        assertTrue(z.zonesButton.isEnabled());
        z.zonesButton.performClick();
        Intent some = shadowOf(z).getNextStartedActivity();
        assertEquals(Arrays.asList(1, 3), ids(some, CheckTicketsActivity.class));
        assertEquals(Arrays.asList("Grada"), some.getStringArrayListExtra("chosenZonesNames"));
    }

    @Test
    public void sessionsWithoutZonesGoStraightToChecking() throws Exception {
        ZonesActivity z = openZones(1);
        // Session 2 has no zones, so ZonesActivity starts ticket checking and finishes itself
        // without any click.
        TestSupport.waitFor(z::isFinishing);
        assertEquals(Arrays.asList(2), ids(shadowOf(z).getNextStartedActivity(), CheckTicketsActivity.class));
    }
}
