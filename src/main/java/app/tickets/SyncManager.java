/*
 * Keeps sync state shared by every sync run in one static instance: an executor, a database
 * handle, an API client, an online flag and a busy counter with a back-off start time.
 * obtainClient and login create and authenticate the client, and login also stores the credentials
 * and a random instance id. release shuts down the executor and drops the client and database.
 * markBusy, markIdle and canSync together throttle syncing: once the counter reaches its limit of
 * two, canSync refuses for a minute after the latest markBusy.
 */
package app.tickets;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import api.ApiClient;
import api.ApiException;

import org.json.JSONException;

public class SyncManager {

    public static final SyncManager instance = new SyncManager();

    public ScheduledThreadPoolExecutor executor;

    public boolean online;

    /**
     * Stays between 0 and 2, because markBusy stops incrementing at 2.
     */
    public int busyCount;

    public long backoffStart;

    public SQLiteDatabase database;

    public ApiClient client;

    public SyncManager() {
        this.executor = null;
        this.online = true;
        this.busyCount = 0;
        this.backoffStart = 0;
        this.database = null;
        this.client = null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning always fails, so no copy of the shared state can be made through clone.
        throw new CloneNotSupportedException("Clone is not allowed.");
    }

    public synchronized void release() {
        // shutdown lets queued tasks finish; the field is cleared so a later user must create a
        // new executor.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            executor = null;
        }
        client = null;
        // The client is dropped even when no database is open.
        if (database == null) return;
        database.close();
        database = null;
    }

    public void markBusy() {
        if (busyCount < 2) {
            busyCount++;
        }
        // The back-off period restarts on every call while at the limit
        if (busyCount == 2) {
            backoffStart = SystemClock.elapsedRealtime();
        }
    }

    public void markIdle() {
        if (busyCount > 0) {
            busyCount--;
            // Any decrement clears the back-off, so after going from 2 to 1 canSync is decided by
            // the count alone.
            backoffStart = 0;
        }
    }

    public synchronized ApiClient obtainClient(Context context) throws IOException, ApiException, JSONException {
        if (client == null) {
            client = new ApiClient(context);
        }
        // A null auth means not logged in, so the stored credentials are reused; if login throws,
        // auth stays null and the next call tries again.
        if (client.auth == null) {
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            final String username = settings.getString("USERNAME", null);
            final String password = settings.getString("PASSWORD", null);
            client.login(username, password);
            online = true;
        }
        return client;
    }

    public synchronized void login(Context context, String username, String password) throws IOException, ApiException, JSONException {
        client = new ApiClient(context);
        client.login(username, password);
        online = true;
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString("USERNAME", username);
        editor.putString("PASSWORD", password);
        // The id is generated once: 0x100000 plus a value below 0xf00000 gives 0x100000 to
        // 0xffffff, so it always has six hex digits.
        if (TextUtils.isEmpty(settings.getString("INSTANCE_ID", null))) {
            editor.putString("INSTANCE_ID", Integer.toHexString(0x100000 + new Random().nextInt(0xf00000)));
        }
        editor.apply();
        // apply updates the in-memory preferences at once, so the id just put is readable here.
        client.clientId = settings.getString("INSTANCE_ID", null);
    }

    // Sync is allowed while online, unless busy at the limit for less than a minute
    public boolean canSync() {
        // For example, at the limit with the last markBusy 30 s ago this is false; after 61 s it
        // is true again.
        return online && (busyCount < 2 || SystemClock.elapsedRealtime() - backoffStart > 60000);
    }
}
