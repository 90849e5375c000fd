package util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TextView;

import database.TicketDbHelper;

import es.tortenor.controldeaccesosataquilla30.R;

import java.util.List;

/**
 * Keeps the count of accepted tickets of a check screen, and reloads it from the database when the
 * background synchronization broadcasts "TICKETS_SYNCHRONIZED".
 */
public class SummaryReceiver extends BroadcastReceiver {

    public final Activity activity;
    public final List<Integer> sessionIds;
    public final List<String> zoneNames;
    public int acceptedCount;

    public SummaryReceiver(Activity activity, List<Integer> sessionIds, List<String> zoneNames) {
        this.activity = activity;
        this.sessionIds = sessionIds;
        this.zoneNames = zoneNames;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        new LoadTask(intent).execute((Void) null);
    }

    /** Shows the count in the summary view of the check layouts. */
    public void refresh() {
        TextView summaryText = activity.findViewById(R.id.summary_text);
        summaryText.setText(activity.getString(R.string.summary_accepted, acceptedCount));
    }

    /** Reloads the accepted count; the intent is the broadcast that asked for it, or null. */
    public class LoadTask extends AsyncTask<Void, Void, Integer> {

        public final Intent intent;

        public LoadTask(Intent intent) {
            this.intent = intent;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return new TicketDbHelper(activity, 0).countResults(sessionIds, zoneNames, true);
        }

        @Override
        protected void onPostExecute(Integer count) {
            acceptedCount = count;
            refresh();
        }
    }
}
