package es.tortenor.controldeaccesosataquilla30.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import es.tortenor.controldeaccesosataquilla30.R;

import api.ApiException;
import app.actions.BaseMenuActivity;
import app.tickets.SessionSynchronizer;
import database.TicketDbHelper;
import model.Session;
import app.tickets.SyncManager;
import widgets.SessionAdapter;
import widgets.ViewUtils;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Shows sessions as a multiple-choice list and passes the checked ones to ZonesActivity. Pulling
 * the list down synchronizes again.
 */
public class SessionsActivity extends BaseMenuActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

  public Button sessionsButton;

  public ListView sessionsList;

  public SwipeRefreshLayout refreshLayout;

  public List<Session> sessions = null;

  public ProgressBar progressBar;

  public SyncManager repository;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.sessions);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // Configure UI views
    sessionsButton = findViewById(R.id.sessions_button);
    sessionsButton.setOnClickListener(this);
    progressBar = findViewById(R.id.progress_bar);
    sessionsList = findViewById(R.id.sessions_list);
    refreshLayout = findViewById(R.id.swipe_refresh_sessions_list);
    sessionsList.setOnItemClickListener(this);
    refreshLayout.setOnRefreshListener(this);

    // Obtain the shared sync manager instance
    repository = SyncManager.instance;

    // Load session data in a background task
    if (savedInstanceState == null) {
      ViewUtils.showProgress(progressBar, sessionsList, true);
      LoadSessionsTask loader = new LoadSessionsTask();
      loader.execute((Void) null);
    }
  }

  @Override
  public void onDestroy() {
    // The shared SyncManager is released only when the activity is really going away, not on a
    // configuration change where the new instance keeps using it.
    if (!isChangingConfigurations()) {
      repository.release();
    }

    super.onDestroy();
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.sessions_button) {
      ArrayList<Session> chosenSessions = new ArrayList<>();

      // Collects checked rows in list order.
      int count = sessionsList.getCount();
      for (int k = 0; k < count; k++) {
        if (sessionsList.isItemChecked(k)) {
          Session session = (Session) sessionsList.getItemAtPosition(k);
          chosenSessions.add(session);
        }
      }

      // With nothing checked, the button does nothing.
      if (chosenSessions.size() > 0) {
        Intent intent = new Intent(this, ZonesActivity.class);
        intent.putParcelableArrayListExtra("chosenSessions", chosenSessions);
        startActivity(intent);
      }
    }
  }


  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The button stays enabled while at least one row is checked. The scan stops at the first
    // checked row.
    int count = sessionsList.getCount();
    for (int k = 0; k < count; k++) {
      if (sessionsList.isItemChecked(k)) {
        sessionsButton.setEnabled(true);
        return;
      }
    }

    // Not selected items
    sessionsButton.setEnabled(false);
  }


  // Synchronizes the sessions again when the list is pulled down
  @Override
  public void onRefresh() {
    // A new task is created on every pull because an AsyncTask can be executed only once.
    SessionRefreshTask refresher = new SessionRefreshTask();
    refresher.execute((Void) null);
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
    // This is null if the state was saved before loading finished. onCreate starts no loader on
    // recreation, so it starts here.
    sessions = savedInstanceState.getParcelableArrayList("SESSIONS_READ");
    if (sessions == null) {
      super.onRestoreInstanceState(savedInstanceState);
      ViewUtils.showProgress(progressBar, sessionsList, true);
      new LoadSessionsTask().execute((Void) null);
      return;
    }

    SessionAdapter<Session> arrayAdapter = new SessionAdapter<>
            (this, android.R.layout.simple_list_item_multiple_choice, sessions);
    sessionsList.setAdapter(arrayAdapter);
    // After setAdapter, which clears the checked rows, so the saved ones come back.
    super.onRestoreInstanceState(savedInstanceState);
    onItemClick(sessionsList, null, 0, 0);
  }


  /**
   * Called prior to the activity destruction.
   * <p>
   * The session list will be saved to avoid future network access.
   *
   * @param savedInstanceState container of the session list
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // The cast holds because sessions is always assigned an ArrayList or null.
    ArrayList<Session> parcelables = (ArrayList<Session>) sessions;
    savedInstanceState.putParcelableArrayList("SESSIONS_READ", parcelables);
    super.onSaveInstanceState(savedInstanceState);
  }

  /**
   * Background task that synchronizes the session data and loads
   * it in the session list view
   */
  public class LoadSessionsTask extends AsyncTask<Void, Void, Void> {

    /**
     * 0 means no error to report. Any other value is a string resource shown in a dialog.
     */
    public int errorResId = 0;
    
    @Override
    public Void doInBackground(Void... params) {
      // Synchronize session data with the server
      try {
        // online becomes true only when all three calls complete without throwing.
        SessionSynchronizer synchronizer = new SessionSynchronizer(SessionsActivity.this);
        sessions = synchronizer.downloadSessions();
        synchronizer.downloadZones(sessions);
        synchronizer.startTicketSync(sessions);
        repository.online = true;
      }
      catch (ConnectException | SocketTimeoutException | UnknownHostException | NoRouteToHostException e) {
        errorResId = R.string.connection_error;
        repository.online = false;
      }
      catch (ApiException e) {
        errorResId = R.string.authentication_error;
      }
      catch (JSONException e) {
        errorResId = R.string.parser_error;
        e.printStackTrace();
      }
      catch (Exception e) {
        errorResId = R.string.synchronization_error;
        e.printStackTrace();
      }

      // Load local sessions if synchronization failed
      if (sessions == null) {
        TicketDbHelper database = new TicketDbHelper(SessionsActivity.this, 1);
        sessions = database.loadSessions();
      }

      return null;
    }


    @Override
    public void onPostExecute(Void result) {
      // The error dialog does not replace the list. Any sessions obtained, including the local
      // fallback, are still shown.
      if (errorResId != 0) {
        ViewUtils.showError(SessionsActivity.this, R.string.error, errorResId);
      }

      SessionAdapter<Session> arrayAdapter = new SessionAdapter<>
              (SessionsActivity.this, android.R.layout.simple_list_item_multiple_choice, sessions);
      sessionsList.setAdapter(arrayAdapter);
      ViewUtils.showProgress(progressBar, sessionsList, false);
    }
  }


  /**
   * Background task that synchronizes the session data again, reloads
   * it in the session list view and ends the refresh animation
   */
  public class SessionRefreshTask extends LoadSessionsTask {

    @Override
    public void onPostExecute(Void result) {
      // setting the new adapter clears the checked rows, so the button is disabled to match. The
      // refresh animation then stops.
      super.onPostExecute(result);
      sessionsButton.setEnabled(false);
      refreshLayout.setRefreshing(false);
    }
  }
}
