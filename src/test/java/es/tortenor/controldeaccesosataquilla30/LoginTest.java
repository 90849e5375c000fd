/*
 * Drives LoginActivity's login button through good credentials, empty fields, a wrong password and
 * an unreachable server. It then checks that SettingsActivity shows default preference values and
 * stores edits. attempt() builds the activity once per test and reuses it, so later attempts see
 * the errors and preferences left by earlier ones. Only tests that call TestSupport.startServer
 * have a server, and the empty-field attempt runs before it is started.
 */
package es.tortenor.controldeaccesosataquilla30;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import api.ApiClient;
import app.tickets.SyncManager;
import es.tortenor.controldeaccesosataquilla30.ui.*;
import es.tortenor.controldeaccesosataquilla30.ui.settings.SettingsActivity;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Job 2: log in against the stand-in server, its error paths, the menu button; job 3: Settings. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginActivity login;

    private void attempt(String user, String password) throws InterruptedException {
        if (login == null) login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.userNameEditText.setText(user);
        login.passwordEditText.setText(password);
        login.findViewById(R.id.login_button).performClick();
        // loginTask going back to null marks the end of the background login, whatever its
        // outcome.
        TestSupport.waitFor(() -> login.loginTask == null);
    }

    @After
    public void tearDown() {
        TestSupport.tearDown();
    }

    @Test
    public void goodCredentialsOpenSessionsAndMenuOpensSettings() throws Exception {
        TestSupport.startServer();
        attempt("taquilla", "secreto");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
        assertEquals("taquilla", prefs.getString("USERNAME", null));
        assertEquals("secreto", prefs.getString("PASSWORD", null));
        // A successful login also stores an INSTANCE_ID, which SyncManager's client uses as its
        // clientId.
        assertNotNull(prefs.getString("INSTANCE_ID", null));
        // The logged-in client uploads under this id (TicketSyncTask's upload/<clientId>).
        assertEquals(prefs.getString("INSTANCE_ID", null), SyncManager.instance.client.clientId);
        assertTrue(login.isFinishing());
        assertEquals(SessionsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        login.findViewById(R.id.menu_button).performClick();
        // The menu button opens a popup; performIdentifierAction runs its settings item as a tap
        // would.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedInputShowsItsError() throws Exception {
        // No server is running yet, so both required-field errors with no dialog show that empty
        // input is refused before any request.
        attempt("", "");
        assertEquals("Campo obligatorio", login.userNameEditText.getError().toString());
        assertEquals("Campo obligatorio", login.passwordEditText.getError().toString());
        assertNull(ShadowDialog.getLatestDialog());

        TestSupport.startServer();
        // Wrong credentials are reported on the password field alone, not in a dialog.
        attempt("taquilla", "mala");
        assertNull(login.userNameEditText.getError());
        assertEquals("Usuario o contraseña incorrectos", login.passwordEditText.getError().toString());
        assertNull(ShadowDialog.getLatestDialog());

        int closed;
        // Port 0 makes the OS pick a free port; once the socket closes nothing listens there, so
        // the next login gets a refused connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(login).edit()
                .putString("preference_server_address", "http://127.0.0.1:" + closed + "/").commit();
        attempt("taquilla", "secreto");
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Error de conexión", message.getText().toString());
        // A failed connection shows a dialog, stores no credentials and keeps the login screen
        // open.
        assertNull(PreferenceManager.getDefaultSharedPreferences(login).getString("USERNAME", null));
        assertFalse(login.isFinishing());
    }

    @Test
    public void settingsShowTheReadPreferencesAndStoreChanges() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        EditTextPreference address = f.findPreference("preference_server_address");
        CheckBoxPreference camera = f.findPreference("preference_use_camera");
        // These are the defaults when nothing is stored: camera on, normal orientation, and code
        // lengths from 8 to 25.
        assertEquals("http://127.0.0.1:8080/", address.getText());
        assertTrue(camera.isChecked());
        assertFalse(((CheckBoxPreference) f.findPreference("preference_reverse_screen_orientation")).isChecked());
        assertEquals("8", ((EditTextPreference) f.findPreference("preference_minimum_code_length")).getText());
        assertEquals("25", ((EditTextPreference) f.findPreference("preference_maximum_code_length")).getText());

        // The address is stored without a trailing slash, and ApiClient appends one when building
        // baseUrl; the checkbox click saves false under preference_use_camera.
        address.setText("http://127.0.0.1:9/x");
        camera.performClick();
        assertEquals("http://127.0.0.1:9/x/", new ApiClient(activity).baseUrl);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("preference_use_camera", true));
    }
}
