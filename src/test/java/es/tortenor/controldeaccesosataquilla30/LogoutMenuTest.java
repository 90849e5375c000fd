/*
 * Checks the toolbar menu on SessionsActivity and ReportsActivity. The logout item's title names
 * the stored user, the settings and reports items start their screens, and logging out asks for
 * confirmation. Confirming clears the stored credentials, sets SyncManager's database and executor
 * to null and starts LoginActivity as a new task; cancelling leaves everything as it was. The
 * confirmation message changes once tickets_results holds rows marked to send.
 */
package es.tortenor.controldeaccesosataquilla30;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import app.tickets.SyncManager;
import database.TicketDbHelper;
import es.tortenor.controldeaccesosataquilla30.ui.*;
import es.tortenor.controldeaccesosataquilla30.ui.settings.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 10: the menu's settings, reports and "log out (user)", with its confirmation. */
@RunWith(RobolectricTestRunner.class)
public class LogoutMenuTest {

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Each call opens a new confirmation dialog, which ShadowDialog reports as the latest one.
     */
    private static AlertDialog logOut(Activity activity) {
        menu(activity).performIdentifierAction(R.id.menu_logout, 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String next(Activity activity, int id) {
        menu(activity).performIdentifierAction(id, 0);
        // getNextStartedActivity removes the intent it returns, so each call sees only what the
        // last menu action started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper lets the dialog's dismissal finish before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void menuOpensScreensAndLogsOut() throws Exception {
        TestSupport.startServer();
        TestSupport.storeLogin();
        SessionsActivity sessions = Robolectric.buildActivity(SessionsActivity.class).setup().get();
        // The adapter is set once the sessions have loaded.
        TestSupport.waitFor(() -> sessions.sessionsList.getAdapter() != null);
        assertEquals("Cerrar sesión (taquilla)", menu(sessions).findItem(R.id.menu_logout).getTitle().toString());
        assertEquals(SettingsActivity.class.getName(), next(sessions, R.id.menu_settings));
        assertEquals(ReportsActivity.class.getName(), next(sessions, R.id.menu_reports));

        AlertDialog dialog = logOut(sessions);
        assertEquals("¿Cerrar la sesión?", message(dialog));
        press(dialog, Dialog.BUTTON_NEGATIVE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sessions);
        assertEquals("taquilla", prefs.getString("USERNAME", null));
        assertNull(shadowOf(sessions).getNextStartedActivity());

        press(logOut(sessions), Dialog.BUTTON_POSITIVE);
        assertNull(prefs.getString("USERNAME", null));
        assertNull(prefs.getString("PASSWORD", null));
        assertNull(SyncManager.instance.database);
        assertNull(SyncManager.instance.executor);
        Intent login = shadowOf(sessions).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // CLEAR_TASK with NEW_TASK drops the existing task, so Back cannot return to the logged-in
        // screens.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    }

    @Test
    public void resultsToSendChangeTheConfirmation() throws Exception {
        TestSupport.storeLogin();
        // No server runs here; one result row with to_send 0 is written straight into the database
        // before ReportsActivity opens.
        new TicketDbHelper(TestSupport.context(), 1).db.execSQL("INSERT INTO tickets_results"
                + " (ids_sessions, id_session, code, date, result, to_send) VALUES ('1', 1, 'X', 0, 0, 0)");
        ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        TestSupport.waitFor(() -> reports.sessionsList.getAdapter() != null);
        // On the reports screen its own menu entry is hidden.
        assertFalse(menu(reports).findItem(R.id.menu_reports).isVisible());
        assertEquals("¿Cerrar la sesión?", message(logOut(reports)));
        // Switching the row to to_send 1 through SyncManager's open database is enough for the
        // next confirmation to use the to-send message.
        SyncManager.instance.database.execSQL("UPDATE tickets_results SET to_send = 1");
        assertEquals(reports.getString(R.string.confirmation_logout_to_send), message(logOut(reports)));
    }
}
