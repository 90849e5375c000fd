package es.tortenor.controldeaccesosataquilla30.ui;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import es.tortenor.controldeaccesosataquilla30.R;

import app.actions.BaseMenuActivity;
import app.actions.ReportFragment;
import database.TicketDbHelper;
import model.Session;
import widgets.SessionAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists sessions whose date has passed, read from the local database. Tapping one opens a
 * ReportFragment for it.
 */
public class ReportsActivity extends BaseMenuActivity
        implements AdapterView.OnItemClickListener {

  public ListView sessionsList;

  public List<Session> sessions = null;


  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.reports);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // Create sessions list view
    sessionsList = findViewById(R.id.sessions_list);
    sessionsList.setOnItemClickListener(this);

    // Start a background task to load the data
    if (savedInstanceState == null) {
      SessionsLoadTask loader = new SessionsLoadTask();
      loader.execute((Void) null);
    }
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // Hides the reports entry of the shared menu while on this screen.
    menu.findItem(R.id.menu_reports).setVisible(false);
    return true;
  }


  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    // Obtain session from the clicked view
    Session session = (Session) parent.getItemAtPosition(position);

    // Create a new dialog fragment
    Bundle arguments = new Bundle();
    // The session travels as a Parcelable under "ARGUMENT_SESSION".
    arguments.putParcelable("ARGUMENT_SESSION", session);
    ReportFragment dialogFragment = new ReportFragment();
    dialogFragment.setArguments(arguments);
    FragmentManager fragmentManager = getSupportFragmentManager();
    dialogFragment.show(fragmentManager, "ReportDialogFragment");
  }

  /**
   * Called to restore the activity state.
   * <p>
   * If a session list has been previously loaded it will be restored.
   *
   * @param savedInstanceState container of the previous activity state
   */
  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    // This is null if the state was saved before the loader finished. No loader runs on
    // recreation, so in that case the list stays empty.
    sessions = savedInstanceState.getParcelableArrayList("OLD_SESSIONS_LOADED");
    if (sessions == null) {
      return;
    }

    SessionAdapter<Session> arrayAdapter = new SessionAdapter<>
            (this, android.R.layout.simple_list_item_1, sessions);
    sessionsList.setAdapter(arrayAdapter);
  }


  /**
   * Called prior to the activity destruction.
   * <p>
   * The session list will be saved to avoid loading it again from the database.
   *
   * @param savedInstanceState container of the session list
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // The cast holds because both the loader and the restore path assign an ArrayList.
    ArrayList<Session> parcelables = (ArrayList<Session>) sessions;
    savedInstanceState.putParcelableArrayList("OLD_SESSIONS_LOADED", parcelables);
    super.onSaveInstanceState(savedInstanceState);
  }


  /**
   * Task that loads in the background the list of sessions whose date has already passed
   */
  public class SessionsLoadTask extends AsyncTask<Void, Void, Void> {

    @Override
    public Void doInBackground(Void... params) {
      TicketDbHelper database = new TicketDbHelper(ReportsActivity.this, 1);
      String[] columns = {"id_session", "title", "date", "source_id", "count_tickets", "last_synchronization"};
      // Dates are compared in epoch milliseconds. For example, a session dated now - 3600000 (one
      // hour ago) is included, and one dated in the future is not.
      String selection = "date < " + System.currentTimeMillis();
      // Newest sessions come first.
      Cursor cursor = database.db.query("sessions", columns, selection, null, null, null,
              "date DESC");
      ArrayList<Session> list = new ArrayList<>();
      while (cursor.moveToNext()) {
        Session session = new Session();
        // Cursor indices follow the order of the columns array.
        session.id = cursor.getInt(0);
        session.title = cursor.getString(1);
        session.date = new Date(cursor.getLong(2));
        session.sourceId = cursor.getInt(3);
        session.ticketCount = cursor.getInt(4);
        session.lastSynchronization = new Date(cursor.getLong(5));
        list.add(session);
      }
      cursor.close();
      // Assigned on the background thread. onPostExecute reads it on the main thread once this
      // returns.
      sessions = list;
      return null;
    }


    @Override
    public void onPostExecute(Void result) {
      SessionAdapter<Session> arrayAdapter = new SessionAdapter<>
              (ReportsActivity.this, android.R.layout.simple_list_item_1, sessions);
      sessionsList.setAdapter(arrayAdapter);
    }
  }
}
