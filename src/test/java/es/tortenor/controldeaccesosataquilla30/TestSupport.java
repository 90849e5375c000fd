package es.tortenor.controldeaccesosataquilla30;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import app.tickets.SyncManager;

import java.util.function.BooleanSupplier;

import ticketserver.TicketServer;

/** Starts the stand-in server for a test, points the app at it, and waits on background work. */
public final class TestSupport {

    public static TicketServer server;

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the server on a free loopback port and stores its address in the settings. */
    public static void startServer() throws Exception {
        server = new TicketServer(0, "stubs/server/data.json");
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("preference_server_address", "http://127.0.0.1:" + server.port() + "/").commit();
    }

    /** Stores the credentials a login leaves behind. */
    public static void storeLogin() {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("USERNAME", "taquilla")
                .putString("PASSWORD", "secreto").putString("INSTANCE_ID", "abc123").commit();
    }

    /** Runs the main looper until the condition holds (background tasks run on their own threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static void tearDown() {
        SyncManager.instance.release();
        SyncManager.instance.online = true;
        SyncManager.instance.busyCount = 0;
        SyncManager.instance.backoffStart = 0;
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
