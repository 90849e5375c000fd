/*
 * Checks the reports screen against the local test server. setUp syncs sessions, stores four
 * results for session 3 in the app database and opens ReportsActivity. openReport then waits for
 * the session list, clicks its only row and waits until the report dialog's counters are filled.
 * The two tests differ only in whether the server is still up when the report asks for invitation
 * counts: one expects those fields filled and no toast, the other expects the connection-error
 * toast and an empty field.
 */
package es.tortenor.controldeaccesosataquilla30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.actions.ReportFragment;
import app.tickets.SessionSynchronizer;

import database.TicketDbHelper;

import es.tortenor.controldeaccesosataquilla30.ui.ReportsActivity;

import model.Session;
import model.TicketResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 11: past sessions from the db, and a session's report in a dialog. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    private ReportsActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.storeLogin();
        // Sessions must already be in the local database before results are saved against session
        // 3 and before the activity builds its list from it.
        new SessionSynchronizer(TestSupport.context()).downloadSessions();
        TicketDbHelper db = new TicketDbHelper(TestSupport.context(), 0);
        // Session 3 is the past one: two accepted (one still to send), one refused, one bad zone.
        int[][] results = {{0, 1}, {0, 0}, {1, 0}, {4, 0}};
        // Each row is {status, 1 if the result is still to be sent}.
        for (int[] row : results) {
            TicketResult result = new TicketResult();
            result.sessionIds = "3";
            result.sessionId = 3;
            result.code = "INV600000001";
            result.status = row[0];
            result.toSend = row[1] == 1;
            db.saveResult(result);
        }
        activity = Robolectric.buildActivity(ReportsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    private String text(int id) {
        // The dialog is found by tag on every call, so this works only after openReport has shown
        // it; before that the lookup gives null and the next line throws.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ReportDialogFragment");
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    private void openReport() throws Exception {
        ListView list = activity.findViewById(R.id.sessions_list);
        // The adapter is set after background work finishes, so the main looper is run until it
        // exists.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(3, ((Session) list.getAdapter().getItem(0)).id);
        shadowOf(list).performItemClick(0);
        // The counters are filled after the dialog appears. The && short-circuit keeps text() from
        // running before the fragment exists, where it would throw.
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ReportDialogFragment") != null
                && !text(R.id.tickets_errors_text).isEmpty());
        assertEquals("Teatro de invierno", text(R.id.report_title));
        assertEquals("5", text(R.id.total_tickets_text));
        assertEquals("2", text(R.id.accepted_tickets_text));
        assertEquals("1", text(R.id.tickets_to_send_text));
        assertEquals("1", text(R.id.tickets_errors_text));
    }

    @Test
    public void listsPastSessionsAndShowsTheReport() throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar hides its own reports item while this screen is showing.
        assertFalse(toolbar.getMenu().findItem(R.id.menu_reports).isVisible());
        openReport();
        // The server answered: the invitations of the counted type are filled and no error shows.
        assertEquals("0", text(R.id.total_invitations_text));
        assertEquals("0", text(R.id.acepted_invitations_text));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void serverDownShowsTheConnectionErrorAndTheRest() throws Exception {
        // Stopping the server after setUp keeps the synced sessions and the stored results, so
        // only the later invitation request fails.
        TestSupport.server.stop();
        openReport();
        assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        // When the server can't be reached the invitation field stays empty rather than showing
        // zero, while the local counters checked in openReport still pass.
        assertEquals("", text(R.id.total_invitations_text));
    }
}
