/*
 * Checks ticket codes in CheckTicketsActivity opened for session 1. Codes come from the camera
 * handler, from one multi-character key event as a scanner sends, or from the typed-code dialog.
 * Each test asserts the result text, its background colour, the accepted count in the summary and
 * rows of the local tables. setUp prepares media, the camera permission, the test server and a
 * stored login before any activity is built. The offline test downloads sessions and tickets and
 * then stops the server, so checks fall back to the database.
 */
package es.tortenor.controldeaccesosataquilla30;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import app.tickets.AccessCard;
import app.tickets.SessionSynchronizer;
import app.tickets.SyncManager;
import app.tickets.TicketSyncTask;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import database.TicketDbHelper;
import es.tortenor.controldeaccesosataquilla30.ui.CheckTicketsActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import model.Session;
import model.TicketResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job 6: a code from camera, scanner or keyboard is checked online by the server, else by the db. */
@RunWith(RobolectricTestRunner.class)
public class CheckTicketTest {

    private CheckTicketsActivity act;

    @Before
    public void setUp() throws Exception {
        // MediaInfo(100, 0) gives every data source a 100 ms duration and no preparation delay, so
        // the sound players can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TestSupport.startServer();
        TestSupport.storeLogin();
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    /**
     * The zones extra is added only when names are given; open() with none leaves it out entirely.
     */
    private void open(String... zones) throws Exception {
        Session session = new Session();
        session.id = 1;
        Intent intent = new Intent(TestSupport.context(), CheckTicketsActivity.class)
                .putParcelableArrayListExtra("chosenSessions", new ArrayList<>(List.of(session)));
        if (zones.length > 0) intent.putStringArrayListExtra("chosenZonesNames", new ArrayList<>(Arrays.asList(zones)));
        act = Robolectric.buildActivity(CheckTicketsActivity.class, intent).setup().get();
        // The summary is filled in after setup; waiting until it is non-empty keeps reads from
        // racing the first count.
        TestSupport.waitFor(() -> summary().length() > 0);
    }

    /** Lets ms pass, gives a code through input and returns the result shown. */
    private String read(long ms, Runnable input) throws Exception {
        // Advancing the looper lets time pass since the previous read; reads in one flow use 2100
        // ms so each code is taken, not dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        act.resultText.setText("");
        input.run();
        TestSupport.waitFor(() -> !act.processing && act.resultText.length() > 0);
        return act.resultText.getText().toString();
    }

    private Runnable camera(String code) {
        return () -> act.handleResult(new Result(code, null, null, BarcodeFormat.CODE_128));
    }

    private Runnable scanner(String text) {
        return () -> assertTrue(act.dispatchKeyEvent(new KeyEvent(0, text, 0, 0)));
    }

    private Runnable typed(String code) {
        return () -> {
            // The image opens an AlertDialog whose custom frame holds an EditText as its first
            // child; the positive button submits what is set there.
            act.findViewById(R.id.typing_code_image).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(code);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        };
    }

    private String summary() {
        return ((TextView) act.findViewById(R.id.summary_text)).getText().toString();
    }

    private int color() {
        return ((ColorDrawable) ((TransitionDrawable) act.resultText.getBackground()).getDrawable(0)).getColor();
    }

    private long query(String sql, String code) {
        // longForQuery returns the first column of the first row and throws SQLiteDoneException
        // when no row matches, so each call also requires the row to exist.
        return DatabaseUtils.longForQuery(SyncManager.instance.database, sql, new String[]{code});
    }

    @Test
    public void checksTicketsOnline() throws Exception {
        open("Pista");
        assertEquals("Entrada válida (online)", read(0, camera("TKA100000001")));
        assertEquals(Color.GREEN, color());
        assertTrue(act.acceptedPlayer.isPlaying());
        assertEquals("Aceptadas: 1", summary());
        // An online check still stores its result, with to_send 0; the same accepted read made
        // offline is stored with 1.
        assertEquals(0, query("SELECT to_send FROM tickets_results WHERE result = 0 AND code = ?", "TKA100000001"));
        String again = read(2100, scanner("*TKA100000001*"));
        assertTrue(again, again.startsWith("Entrada ya usada") && again.endsWith("(online)"));
        assertEquals(Color.RED, color());
        // In zone Pista the server gives TKG400000001 a wrong-zone answer; the summary stays at 1
        // because only accepted reads count.
        assertEquals("Zona incorrecta (online)", read(2100, typed("TKG400000001")));
        assertEquals("Entrada no válida (online)", read(2100, typed("TKC200000001")));
        assertEquals("Entrada no encontrada (online)", read(2100, typed("NOPE00000001")));
        assertEquals("Aceptadas: 1", summary());
    }

    @Test
    public void checksOfflineByDbRules() throws Exception {
        // run() is called directly, so sessions and tickets are in the database before the server
        // is stopped.
        TicketSyncTask sync = new TicketSyncTask(TestSupport.context());
        sync.sessions = new SessionSynchronizer(TestSupport.context()).downloadSessions();
        sync.run();
        TestSupport.server.stop();
        open("Pista");
        assertEquals("Entrada válida (offline)", read(0, camera("TKA100000001")));
        assertEquals("Aceptadas: 1", summary());
        // Offline acceptance stamps access_on in the tickets table and queues the result with
        // to_send 1.
        assertNotEquals(0, query("SELECT access_on FROM tickets WHERE code = ?", "TKA100000001"));
        assertEquals(1, query("SELECT to_send FROM tickets_results WHERE result = 0 AND code = ?", "TKA100000001"));
        String again = read(2100, camera("TKA100000001"));
        assertTrue(again, again.startsWith("Entrada ya usada") && again.endsWith("(offline)"));

        TicketDbHelper db = act.ticketStore;
        List<Integer> one = List.of(1);
        // Asked for sessions 2 and 3, TKA100000001 yields status 3 and reports sessionId 2.
        TicketResult missing = db.checkTicket("TKA100000001", List.of(2, 3), null);
        assertEquals(3, missing.status);
        assertEquals(2, missing.sessionId);
        // Statuses follow the zone list: TKU300000001 gives 4 with Grada but 1 with Pista, where
        // the result carries message parameters. With null zones, TKG400000001, refused in zone
        // Pista online, gives 0.
        assertEquals(2, db.checkTicket("TKC200000001", one, List.of("Grada")).status);
        assertEquals(4, db.checkTicket("TKU300000001", one, List.of("Grada")).status);
        TicketResult used = db.checkTicket("TKU300000001", one, List.of("Pista"));
        assertEquals(1, used.status);
        assertNotNull(used.messageParams);
        assertEquals(0, db.checkTicket("TKG400000001", one, null).status);
    }

    @Test
    public void dropsCodesByLengthAndDebounce() throws Exception {
        open();
        // The default limits are 8 and 25 characters, so a 7-letter code and a 26-letter code are
        // refused outright.
        assertFalse(act.submitTicket(new AccessCard("ABCDEFG", false)));
        assertFalse(act.submitTicket(new AccessCard("ABCDEFGHIJKLMNOPQRSTUVWXYZ", false)));
        // Scanner text with an asterisk at both ends is stored without them; with only a leading
        // one the whole 24-character text, asterisk included, is kept.
        read(0, scanner("*ABCDEFGH*"));
        assertEquals("ABCDEFGH", act.lastTicket.cardNumber);
        read(2100, scanner("*ABCDEFGHIJKLMNOPQRSTUVW"));
        assertEquals("*ABCDEFGHIJKLMNOPQRSTUVW", act.lastTicket.cardNumber);

        read(2100, camera("TKA100000001"));
        // Timeline from the camera read: at 200 ms another code is refused. At 1000 ms
        // submitTicket returns false for the same code, yet a camera read of it right after still
        // shows its used result. 500 ms later another code is still refused, and 800 ms after that
        // it is accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(act.submitTicket(new AccessCard("TKA100000002", false)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertFalse(act.submitTicket(new AccessCard("TKA100000001", true)));
        assertTrue(read(0, camera("TKA100000001")).startsWith("Entrada ya usada"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(act.submitTicket(new AccessCard("TKA100000002", false)));
        assertEquals("Entrada válida (online)", read(800, camera("TKA100000002")));
    }

    @Test
    public void noCameraReverseLayoutAndSummaryBroadcast() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(TestSupport.context()).edit()
                .putBoolean("preference_use_camera", false)
                .putBoolean("preference_reverse_screen_orientation", true).commit();
        open();
        View frame = act.findViewById(R.id.content_frame);
        // With the camera off its frame is hidden; the reverse orientation setting places it
        // second in its parent and requests reverse portrait.
        assertEquals(View.GONE, frame.getVisibility());
        assertEquals(1, ((ViewGroup) frame.getParent()).indexOfChild(frame));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, act.getRequestedOrientation());
        assertEquals(80, act.findViewById(R.id.typing_code_image).getLayoutParams().width);

        assertEquals("Aceptadas: 0", summary());
        // The result checkTicket builds for an unknown code is forced to status 0 and saved
        // directly; the summary is expected to reread it on the TICKETS_SYNCHRONIZED broadcast.
        TicketResult result = act.ticketStore.checkTicket("NOPE00000001", List.of(1), null);
        result.status = 0;
        act.ticketStore.saveResult(result);
        LocalBroadcastManager.getInstance(act).sendBroadcast(new Intent("TICKETS_SYNCHRONIZED"));
        TestSupport.waitFor(() -> summary().equals("Aceptadas: 1"));
    }
}
