/*
 * Lets the user choose zones for the sessions passed in the chosenSessions extra, then opens
 * CheckTicketsActivity. LoadZonesTask queries the distinct zone names for those sessions into
 * zoneNames and shows them as a multiple-choice list. If there are none, it skips this screen and
 * goes straight to ticket checking. zoneNames is saved across recreation so the query need not run
 * again. onItemClick keeps the zones button enabled only while a row is checked. Both buttons
 * forward chosenSessions, and the zones button adds the checked names as chosenZonesNames.
 */
package es.tortenor.controldeaccesosataquilla30.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import database.TicketDbHelper;

import es.tortenor.controldeaccesosataquilla30.R;

import java.util.ArrayList;

import model.Session;

import util.Utils;

public class ZonesActivity extends AppCompatActivity implements
        View.OnClickListener,
        AdapterView.OnItemClickListener {

    public ListView zonesList;
    public Button zonesButton;

    public ArrayList<Session> chosenSessions = null;
    public ArrayList<String> zoneNames;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setContentView(R.layout.zones);

        setSupportActionBar(findViewById(R.id.toolbar));

        Button button;

        button = findViewById(R.id.all_zones_button);
        button.setOnClickListener(this);

        zonesButton = findViewById(R.id.zones_button);
        zonesButton.setOnClickListener(this);

        zonesList = findViewById(R.id.zones_list);
        zonesList.setOnItemClickListener(this);

        // Read before the task starts, because LoadZonesTask builds its query from these sessions.
        chosenSessions =
                getIntent().getParcelableArrayListExtra(
                        "chosenSessions");

        // Zones are queried here only on a fresh start; after recreation the list comes back from
        // the "ZONES_READ" state in onRestoreInstanceState, which queries them when none was saved.
        if (savedState == null)
            new LoadZonesTask().execute((Void) null);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // No zone names are passed here, so the next screen receives only the sessions.
            case R.id.all_zones_button:
                Intent intent = new Intent(ZonesActivity.this,
                        CheckTicketsActivity.class);
                intent.putParcelableArrayListExtra(
                        "chosenSessions",
                        chosenSessions);
                startActivity(intent);
                break;
            case R.id.zones_button:
                ArrayList<String> chosenZoneNames = new ArrayList<>();
                // Collects the checked rows in list order; if nothing is checked, the click starts
                // no activity.
                int count = zonesList.getCount();
                for (int i = 0; i < count; i ++) {
                    if (zonesList.isItemChecked(i))
                        chosenZoneNames.add((String) zonesList.
                                getItemAtPosition(i));
                }
                if (!chosenZoneNames.isEmpty()) {
                    intent = new Intent(this, CheckTicketsActivity.class);
                    intent.putParcelableArrayListExtra(
                            "chosenSessions",
                            chosenSessions);
                    intent.putStringArrayListExtra(
                            "chosenZonesNames",
                            chosenZoneNames);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Scans rows and returns at the first checked one, so the button stays enabled while any
        // row is checked. The clicked position is ignored, which is why onRestoreInstanceState can
        // call this with placeholder arguments.
        int count = zonesList.getCount();
        for (int i = 0; i < count; i++) {
            if (zonesList.isItemChecked(i)) {
                zonesButton.setEnabled(true);
                return;
            }
        }
        zonesButton.setEnabled(false);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        zoneNames = savedInstanceState.getStringArrayList("ZONES_READ");
        // If no list was saved (the query was still running), it runs again.
        if (zoneNames == null) {
            super.onRestoreInstanceState(savedInstanceState);
            new LoadZonesTask().execute((Void) null);
            return;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_multiple_choice, zoneNames);

        zonesList.setAdapter(adapter);
        // After setAdapter, which clears the checked rows, so the saved ones come back.
        super.onRestoreInstanceState(savedInstanceState);
        // Recomputes the zones button state from the restored checks, since restoring fires no
        // item click.
        onItemClick(zonesList, null, 0, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Stores null if the query has not finished yet; onRestoreInstanceState reads that null as
        // a cue to query again.
        outState.putStringArrayList("ZONES_READ", zoneNames);

        super.onSaveInstanceState(outState);
    }

    public class LoadZonesTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... params) {
            ArrayList<Integer> chosenSessionIds;
            // These ids come from the sessions received in the intent extra and feed the IN clause
            // below.
            chosenSessionIds = Utils.getSessionIds(chosenSessions);
            Cursor cursor;

                // Make the query to the database
                TicketDbHelper dbAccess = new TicketDbHelper(ZonesActivity.this,
                        1);
                SQLiteDatabase db = dbAccess.db;

                String[] columns = {"name"};

                // For session ids 3 and 7 this builds "id_session IN (3,7)".
                String selection = new StringBuilder(
                        "id_session IN (").
                        append(TextUtils.join(",", chosenSessionIds)).
                        append(")").toString();

                // The distinct flag (true) drops repeated names when a zone belongs to several
                // sessions; rows come back sorted by name in descending order.
                cursor = db.query(true,
                        "zones",
                        columns,
                        selection,
                        null,
                        null,
                        null,
                        "name DESC",
                        null);

                // Fill zoneNames ArrayList
                ArrayList<String> names = new ArrayList<>();
                while (cursor.moveToNext())
                    names.add(cursor.getString(0));
                cursor.close();
                // Assigned only after the loop, so zoneNames goes from one complete list to the
                // next, never a partly filled one.
                zoneNames = names;

            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            // With no zones for these sessions, it acts as if all zones were chosen and finishes,
            // so Back skips this empty screen.
            if (zoneNames.isEmpty()) {

                Intent intent = new Intent(ZonesActivity.this,
                        CheckTicketsActivity.class);
                intent.putParcelableArrayListExtra(
                        "chosenSessions",
                        chosenSessions);
                startActivity(intent);
                finish();
            }
            else {

                ArrayAdapter<String> adapter = new ArrayAdapter<>(ZonesActivity
                        .this, android.R.layout.simple_list_item_multiple_choice,
                        zoneNames);

                // Runs on the UI thread after the query, so the adapter is set where views may be
                // touched.
                zonesList.setAdapter(adapter);
            }
        }
    }
}
