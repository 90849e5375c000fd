/*
 * Shows the tickets tied to a code passed in the intent, lets the user check some of them, and
 * validates the checked codes, listing one result row per code. On create, LoadTicketsTask reads
 * tickets from the local database when the code is a valid card number, and searches the server
 * otherwise. A failed or empty load ends in a dialog whose OK button closes the activity. Tickets
 * whose accessOn time is zero start checked and enable the check button. CheckCodesTask validates
 * each code online when the sync manager allows it and falls back to the database otherwise. Both
 * tasks share sessionIds and zoneNames from the intent and report network state through markBusy
 * and markIdle.
 */
package es.tortenor.controldeaccesosataquilla30.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import es.tortenor.controldeaccesosataquilla30.R;

import api.ApiClient;
import api.ApiException;
import database.TicketDbHelper;
import model.Ticket;
import model.TicketResult;
import parsers.ResponseParser;
import app.tickets.AccessCard;
import app.tickets.SyncManager;
import util.Utils;
import widgets.ResultAdapter;
import widgets.TicketAdapter;
import widgets.ViewUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;

public class ShowPurchaseActivity extends AppCompatActivity
  implements View.OnClickListener, AdapterView.OnItemClickListener {

  public ListView resultsList;

  public ListView ticketsList;

  public Button checkCodesButton;

  /**
   * Session ids from the "chosenSessionsIds" extra; they limit the server search, the card lookup
   * and every validation.
   */
  public List<Integer> sessionIds;

  public String ticketCode;

  public TicketDbHelper database;

  public SyncManager repository;

  public ProgressBar progressBar;

  public ArrayList<String> zoneNames;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Button closeButton;

    super.onCreate(savedInstanceState);
    setContentView(R.layout.show_purchase);

    Intent intent = this.getIntent();
    ticketCode = intent.getStringExtra("INTENT_EXTRA_CODE");
    sessionIds = intent.getIntegerArrayListExtra("chosenSessionsIds");
    zoneNames = intent.getStringArrayListExtra("chosenZonesNames");

    checkCodesButton = findViewById(R.id.check_codes_button);
    closeButton = findViewById(R.id.close_button);
    ticketsList = findViewById(R.id.tickets_list);
    resultsList = findViewById(R.id.results_list);
    progressBar = findViewById(R.id.progress_bar);

    checkCodesButton.setOnClickListener(this);
    closeButton.setOnClickListener(this);
    ticketsList.setOnItemClickListener(this);

    repository = SyncManager.instance;
    database = new TicketDbHelper(this, 0);

    // load tickets pending
    LoadTicketsTask loader = new LoadTicketsTask();
    loader.execute((Void) null);
  }


  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.check_codes_button:
        // Gathers the code of each checked row in list order. With nothing checked the method
        // returns without showing the spinner or starting a task.
        ArrayList<String> codes = new ArrayList<>();
        int count = ticketsList.getCount();
        for (int k = 0; k < count; k++) {
          if (ticketsList.isItemChecked(k)) {
            Ticket ticket = (Ticket) ticketsList.getItemAtPosition(k);
            String code = ticket.code;
            codes.add(code);
          }
        }

        if (codes.isEmpty() ) {
          return;
        }

        ViewUtils.showProgress(progressBar, resultsList, true);
        CheckCodesTask checkTask = new CheckCodesTask(codes);
        checkTask.execute((Void) null);
        break;

      case R.id.close_button:
        finish();
        break;
    }
  }


  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    int count = ticketsList.getCount();
    for (int k = 0; k < count; k++) {
      if (ticketsList.isItemChecked(k)) {
        checkCodesButton.setEnabled(true);
        return;
      }
    }

    // Not selected items
    checkCodesButton.setEnabled(false);
  }


  /**
   * Background task that validates that a card or ticket code can enter the controlled area
   */
  public class CheckCodesTask extends AsyncTask<Void, Void, List<TicketResult>> {
    public final List<String> codes;

    public CheckCodesTask(List<String> codes) {
      this.codes = codes;
    }

    @Override
    public List<TicketResult> doInBackground(Void... params) {

      ArrayList<TicketResult> results = new ArrayList<>();

      for (String code: codes) {
        TicketResult result = null;

        try {
          // When canSync() is false no exception occurs; control falls out of the try and the code
          // goes to the offline check below.
          if (repository.canSync()) {
            ApiClient client = new ApiClient(ShowPurchaseActivity.this);
            result = client.validateTicket(code, sessionIds, zoneNames);
            database.saveResult(result);
            results.add(result);
            // continue skips the offline path, so a code validated online is not checked or saved
            // a second time.
            continue;
          }
        }
        catch (ConnectException | SocketTimeoutException | UnknownHostException | NoRouteToHostException e) {
          // These subclasses of IOException must be caught before the IOException clause below. A
          // network failure marks the manager busy, and the code is then checked offline.
          repository.markBusy();
        }
        catch (JSONException | IOException e) {
          // Parse and other I/O failures are only logged; the code still gets an offline result.
          e.printStackTrace();
        }
        catch(ApiException e){
          // An API rejection marks the manager idle but still falls through to the offline check.
          repository.markIdle();
        }

        // If we get here, the online validation was not possible. The code must be verified
        // exclusively against the database data
        result = database.checkTicket(code, sessionIds, zoneNames);
        // Only a status of 0 from the local check marks the ticket used in the database; any other
        // status is just saved as a result.
        if (result.status == 0) {
          database.markUsed(result);
        }

        database.saveResult(result);

        results.add(result);
      }

      return results;
    }


    @Override
    public void onPostExecute(List<TicketResult> results) {
      ArrayList<String> descriptions = new ArrayList<>();

      for (TicketResult result: results) {
        // Each description is the code followed by its localized message. descriptions and results
        // keep the same order, so the adapter can pair row k with result k.
        String message = result.code + " " + result.getMessage(ShowPurchaseActivity.this);
        descriptions.add(message);
      }

      ViewUtils.showProgress(progressBar, resultsList, false);

      // Activate adapter to show results
      ResultAdapter<TicketResult> arrayAdapter = new ResultAdapter<>
              (ShowPurchaseActivity.this, android.R.layout.simple_list_item_1, descriptions, results);
      resultsList.setAdapter(arrayAdapter);
    }
  }


  /**
   * Background task that loads the tickets of the searched code
   */
  public class LoadTicketsTask extends AsyncTask<Void, Void, List<Ticket>> {

    /**
     * errorResId keeps this value on the card path and after a successful search.
     */
    public static final int NO_ERROR = 0;

    public final ShowPurchaseActivity activity = ShowPurchaseActivity.this;

    public int errorResId = NO_ERROR;
    
    @Override
    public List<Ticket> doInBackground(Void... params) {
      // If input is a card load database tickets
      if (AccessCard.isValidCardNumber(ticketCode)) {
        // Card numbers never reach the network, so errorResId stays NO_ERROR on this path.
        return database.findPurchaseTickets(ticketCode, sessionIds);
      }

      // In other case make a server search
      List<Ticket> tickets = null;
      ApiClient client;

      try {
        client = repository.obtainClient(ShowPurchaseActivity.this);
        Objects.requireNonNull(client);
        // The code is URL-encoded as UTF-8 so it forms a single path segment, and session ids are
        // joined with commas. For example, ids 3 and 7 with code "A B" give "search/3,7/A+B".
        String encodedCode = URLEncoder.encode(ticketCode, "utf-8");
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("Authorization", "Bearer " + client.auth.token);
        String response = client.request("search/" + TextUtils.join(",", sessionIds) + "/" + encodedCode,
                8000, 12000, headers, null);
        // Reached only when the request returned without an exception.
        repository.markIdle();

        tickets = ResponseParser.parseTickets(response);
      }
      catch (ConnectException |SocketTimeoutException|UnknownHostException|NoRouteToHostException e) {
        // Caught before IOException for the same subclass reason as in CheckCodesTask; the manager
        // is marked busy here.
        repository.markBusy();
        errorResId = R.string.connection_error;
      }
      catch (JSONException e) {
        errorResId = R.string.parser_error;
      }
      catch (ApiException e) {
        errorResId = R.string.authentication_error;
      }
      catch (IOException e) {
        errorResId = R.string.synchronization_error;
      }

      // Stays null after any caught failure, which lets onPostExecute tell a failure from an empty
      // search.
      return tickets;
    }


    @Override
    public void onPostExecute(final List<Ticket> tickets) {
      if (Utils.isNullOrEmpty(tickets)) {
        // Show error message and close
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ShowPurchaseActivity.this);
        builder.setTitle( R.string.error );
        // A null list shows the stored failure message, such as connection_error. An empty list
        // shows ticket_result_not_found instead.
        int messageId = tickets == null
                ? errorResId
                : R.string.ticket_result_not_found;
        builder.setMessage(messageId);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            finish();
          }
        };
        // The dialog's only button closes the activity, so this screen never stays open without
        // tickets.
        builder.setPositiveButton("OK", listener);

        builder.create().show();
        return;
      }

      // Activate adapter to show tickets
      TicketAdapter arrayAdapter = new TicketAdapter<>
              (ShowPurchaseActivity.this, android.R.layout.simple_list_item_multiple_choice, tickets);
      ticketsList.setAdapter(arrayAdapter);

      // Pre-checks rows whose accessOn is 0 ms, the pending tickets. This relies on list row k
      // matching tickets.get(k).
      int count = ticketsList.getCount();
      for (int k = 0; k < count; k++) {
        // Row k is checked when tickets.get(k) has an accessOn time of 0 ms, and unchecked
        // otherwise.
        ticketsList.setItemChecked(k, tickets.get(k).accessOn.getTime() == 0);
      }


      // Enable the check button if there's any pending ticket
      for (Ticket ticket: tickets) {
        // The first pending ticket enables the button. With none pending, the button keeps the
        // state set by the layout until a row is tapped.
        if (ticket.accessOn.getTime() == 0) {
          checkCodesButton.setEnabled(true);
          break;
        }
      }
    }
  }
}
