/*
 * Exercises the two purchase toggles of CheckTicketsActivity. With show_purchase_toggle on, a read
 * code starts ShowPurchaseActivity, which lists the purchase's tickets and checks the selected
 * ones. With check_purchase_toggle on, the code asks to validate every ticket of its purchase and
 * shows a combined, coloured result. Helpers wait on dialogs and list counts because lookups
 * finish in the background. Card codes come back as not found until tickets are downloaded and
 * SyncManager.online is set false.
 */
package es.tortenor.controldeaccesosataquilla30;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.tickets.SessionSynchronizer;
import app.tickets.SyncManager;
import app.tickets.TicketSyncTask;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import es.tortenor.controldeaccesosataquilla30.ui.CheckTicketsActivity;
import es.tortenor.controldeaccesosataquilla30.ui.ShowPurchaseActivity;

import java.time.Duration;
import java.util.ArrayList;

import model.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** Jobs 7 and 8: show a purchase and check a purchase, from CheckTicketsActivity's toggles. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.storeLogin();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    /**
     * Each id becomes a bare Session holding only that id, passed as the chosenSessions extra.
     */
    private static CheckTicketsActivity check(int... ids) {
        ArrayList<Session> sessions = new ArrayList<>();
        for (int id : ids) {
            Session session = new Session();
            session.id = id;
            sessions.add(session);
        }
        Intent intent = new Intent(TestSupport.context(), CheckTicketsActivity.class)
                .putParcelableArrayListExtra("chosenSessions", sessions);
        return Robolectric.buildActivity(CheckTicketsActivity.class, intent).setup().get();
    }

    private static void read(CheckTicketsActivity activity, int toggle, String code) {
        // Moving SystemClock two seconds ahead keeps each read apart from the one before; the
        // toggle is clicked before handleResult so the code goes to that mode.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        activity.findViewById(toggle).performClick();
        activity.handleResult(new Result(code, null, null, BarcodeFormat.CODE_128));
    }

    private static void download() throws Exception {
        // run() on this thread stores the downloaded sessions and their tickets before the test
        // goes offline.
        TicketSyncTask task = new TicketSyncTask(TestSupport.context());
        task.sessions = new SessionSynchronizer(TestSupport.context()).downloadSessions();
        task.run();
    }

    private static ShowPurchaseActivity showPurchase(String code, int... ids) {
        CheckTicketsActivity activity = check(ids);
        read(activity, R.id.show_purchase_toggle, code);
        // ShowPurchaseActivity is built from the intent CheckTicketsActivity started, so it gets
        // the same extras.
        return Robolectric.buildActivity(ShowPurchaseActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private static AlertDialog dialog() throws InterruptedException {
        // The dialog appears after a background lookup, so the wait needs it both to exist and to
        // be showing.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static ListView list(Activity activity, int id, int count) throws InterruptedException {
        ListView list = activity.findViewById(id);
        // Lists fill in the background; this waits until the count matches before positions are
        // read.
        TestSupport.waitFor(() -> list.getCount() == count);
        return list;
    }

    private static String result(CheckTicketsActivity activity) {
        return activity.resultText.getText().toString();
    }

    private static int color(CheckTicketsActivity activity) {
        return ((ColorDrawable) ((TransitionDrawable) activity.resultText.getBackground()).getDrawable(0)).getColor();
    }

    @Test
    public void showPurchaseListsAndChecksItsUnusedTickets() throws Exception {
        ShowPurchaseActivity screen = showPurchase("INV600000002", 3);
        // INV600000002 in session 3 lists three tickets, and only the third starts checked. The
        // check button is therefore enabled, and checking gives one result line of code then
        // message.
        ListView tickets = list(screen, R.id.tickets_list, 3);
        assertTrue(!tickets.isItemChecked(0) && !tickets.isItemChecked(1) && tickets.isItemChecked(2));
        assertTrue(screen.findViewById(R.id.check_codes_button).isEnabled());
        screen.findViewById(R.id.check_codes_button).performClick();
        assertEquals("INV600000003 Entrada válida", list(screen, R.id.results_list, 1).getItemAtPosition(0));
        screen.findViewById(R.id.close_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void showPurchaseOfCardFromDbNotFoundAndError() throws Exception {
        // With the server running, both the card number and an unknown code end in a not-found
        // dialog whose OK button closes the screen.
        for (String code : new String[]{"12345678901", "NOPE00000001"}) {
            ShowPurchaseActivity screen = showPurchase(code, 1, 2);
            AlertDialog dialog = dialog();
            assertEquals("Entrada no encontrada", message(dialog));
            click(dialog, BUTTON_POSITIVE);
            assertTrue(screen.isFinishing());
        }
        download();
        SyncManager.instance.online = false;
        ShowPurchaseActivity screen = showPurchase("12345678901", 1, 2);
        // Two card tickets are listed for sessions 1 and 2; after clicking position 1, checking
        // yields one valid line for 12345678901.
        list(screen, R.id.tickets_list, 2).performItemClick(null, 1, 0);
        screen.findViewById(R.id.check_codes_button).performClick();
        assertEquals("12345678901 Entrada válida", list(screen, R.id.results_list, 1).getItemAtPosition(0));

        // With the server stopped, a normal code cannot be looked up and the connection-error
        // dialog closes the screen.
        TestSupport.server.stop();
        screen = showPurchase("TKA100000001", 1);
        AlertDialog dialog = dialog();
        assertEquals("Error de conexión", message(dialog));
        click(dialog, BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void checkPurchaseValidatesAllItsTickets() throws Exception {
        CheckTicketsActivity activity = check(1);
        read(activity, R.id.check_purchase_toggle, "TKA100000001");
        AlertDialog dialog = dialog();
        // TKA100000001 belongs to a purchase of three tickets in session 1; confirming validates
        // all three, turns the result green and unchecks the toggle.
        assertEquals("¿Validar 3 entradas?", message(dialog));
        click(dialog, BUTTON_POSITIVE);
        TestSupport.waitFor(() -> result(activity).equals("3 entradas aceptadas"));
        assertEquals(Color.GREEN, color(activity));
        assertEquals("Aceptadas: 3", ((TextView) activity.findViewById(R.id.summary_text)).getText().toString());
        assertFalse(activity.purchaseToggles.checkPurchaseToggle.isChecked());
    }

    @Test
    public void checkPurchaseSomeNoneDeclinedNotFoundAndError() throws Exception {
        CheckTicketsActivity activity = check(3);
        int orange = ContextCompat.getColor(activity, R.color.lightOrange);
        // The same purchase INV600000001 in session 3 is validated twice. The first run accepts 1
        // of 3 and shows light orange, the second accepts none and shows red, so the summary ends
        // at 1.
        for (String expected : new String[]{"1 aceptadas, 2 rechazadas", "Ninguna entrada aceptada"}) {
            read(activity, R.id.check_purchase_toggle, "INV600000001");
            click(dialog(), BUTTON_POSITIVE);
            TestSupport.waitFor(() -> result(activity).equals(expected));
            assertEquals(expected.startsWith("1") ? orange : Color.RED, color(activity));
        }
        assertEquals("Aceptadas: 1", ((TextView) activity.findViewById(R.id.summary_text)).getText().toString());

        read(activity, R.id.check_purchase_toggle, "ENT700000002");
        // Declining resets the toggle mode to 0 and writes no result.
        click(dialog(), BUTTON_NEGATIVE);
        assertEquals(0, activity.purchaseToggles.mode);
        assertEquals("", result(activity));

        // A not-found purchase and a connection error are both reported in the result text, with
        // no confirmation dialog.
        read(activity, R.id.check_purchase_toggle, "NOPE00000001");
        TestSupport.waitFor(() -> result(activity).equals("Entrada no encontrada"));
        TestSupport.server.stop();
        read(activity, R.id.check_purchase_toggle, "ENT700000002");
        TestSupport.waitFor(() -> result(activity).equals("Error de conexión"));
    }

    @Test
    public void checkPurchaseOfCardUsesTheDatabase() throws Exception {
        // The card code across sessions 1 and 2 is not found while the server answers; after
        // download and going offline, the database finds two tickets for it.
        CheckTicketsActivity activity = check(1, 2);
        read(activity, R.id.check_purchase_toggle, "12345678901");
        TestSupport.waitFor(() -> result(activity).equals("Entrada no encontrada"));

        download();
        SyncManager.instance.online = false;
        read(activity, R.id.check_purchase_toggle, "12345678901");
        AlertDialog dialog = dialog();
        assertEquals("¿Validar 2 entradas?", message(dialog));
        click(dialog, BUTTON_POSITIVE);
        TestSupport.waitFor(() -> result(activity).equals("2 entradas aceptadas"));
    }
}
