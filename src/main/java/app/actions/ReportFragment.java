/*
 * Shows a report dialog for one session, taken from the "ARGUMENT_SESSION" argument. A background
 * task reads the session's stored ticket results, counts its accepted tickets and fetches
 * invitation statistics through the sync manager's client. The task passes these to onPostExecute
 * through its fields (tickets, acceptedCount) and its return value, and onPostExecute fills the
 * report views on the UI thread. If the invitation fetch fails, a connection-error toast replaces
 * the invitation figures, but the ticket counts are still shown.
 */
package app.actions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import api.ApiException;
import database.TicketDbHelper;
import model.InvitationStats;
import model.Session;
import model.TicketResult;
import parsers.InvitationStatsParser;
import app.tickets.SyncManager;
import util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ReportFragment extends DialogFragment {

    public View rootView;
    public SyncManager dataSource;
    public Session session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(es.tortenor.controldeaccesosataquilla30.R.layout.report, container, false);
        // Hides the dialog's title bar so only the inflated report layout is visible.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dataSource = SyncManager.instance;
        // Get the current session.
        session = getArguments().getParcelable("ARGUMENT_SESSION");

        TextView reportTitle = rootView.findViewById(es.tortenor.controldeaccesosataquilla30.R.id.report_title);
        TextView reportDate = rootView.findViewById(es.tortenor.controldeaccesosataquilla30.R.id.report_date);
        reportTitle.setText(session.title);
        reportDate.setText(session.getDateText());
        // Load the report details.
        new LoadReportTask().execute((Void) null);
        return rootView;
    }

    /**
     * A nested loading task which aggregates the data shown in the report.
     */
    public class LoadReportTask extends AsyncTask<Void, List, List> {

        public final Context context;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * writes visible on the UI thread.
         */
        public List<TicketResult> tickets;
        public int acceptedCount;

        public LoadReportTask() {
            context = getContext();
        }

        @Override
        protected List doInBackground(Void... values) {
            // Get the result and sending state of the session's tickets.
            TicketDbHelper dbAccess = new TicketDbHelper(context, 1);
            int id = session.id;
            String[] fieldsTicket = {"result", "to_send"};
            String selection = "id_session = " + id;
            Cursor cursorTicketsReceived = dbAccess.db.query("tickets_results",
                    fieldsTicket, selection, null, null, null, null);
            List<TicketResult> resultsTickets = new ArrayList<>();

            while (cursorTicketsReceived.moveToNext()) {
                TicketResult ticketResult = new TicketResult();
                ticketResult.status = cursorTicketsReceived.getInt(0);
                // The to_send column is stored as an integer, and only the value 1 marks a result
                // as still pending.
                ticketResult.toSend = cursorTicketsReceived.getInt(1) == 1;
                resultsTickets.add(ticketResult);
            }

            cursorTicketsReceived.close();
            tickets = resultsTickets;
            // Count the accepted tickets of the session.
            TicketDbHelper ticketDbHelper = new TicketDbHelper(context, 0);
            List<Integer> sessionIds = new ArrayList<>();
            sessionIds.add(session.id);
            // Stays null if the fetch or the parsing throws, and onPostExecute treats that as a
            // connection error.
            List<InvitationStats> invitationsStats = null;
            acceptedCount = ticketDbHelper.countResults(sessionIds, null, true);
            // Get the invitations.
            try {
                String invitationsApi = dataSource.obtainClient(context)
                        .fetchInvitations(session.id);
                invitationsStats = InvitationStatsParser.parse(session.id,
                        invitationsApi);
            } catch (IOException | JSONException | ApiException e) {
                e.printStackTrace();
            }

            return invitationsStats;
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * <p>
         * <p>This method won't be invoked if the task was cancelled.</p>
         */
        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(List data) {
            // Calculate the ticket status.
            List<InvitationStats> invitationEvents = data;
            // The total comes from the session's own ticketCount, not from the number of rows read
            // in the background.
            int total = session.ticketCount;
            int errors = 0;
            int toSend = 0;

            for (TicketResult result : tickets) {
                int status = result.status;
                // Status 0 adds to toSend only while the row is still flagged for sending, status
                // 4 is skipped, and every other status counts as an error. For example, statuses 0
                // (pending), 0 (sent), 4 and 2 give toSend 1 and errors 1.
                switch (status) {
                    case 0:
                        if (result.toSend) {
                            toSend++;
                        }
                        break;
                    case 4:
                        break;
                    default:
                        errors++;
                }
            }
            // Load ticket status info data into the report panel.
            TextView textTotal = rootView.findViewById(es.tortenor.controldeaccesosataquilla30.R.id.total_tickets_text);
            TextView textAccepted = rootView.findViewById(es.tortenor.controldeaccesosataquilla30.R.id.accepted_tickets_text);
            textTotal.setText(Integer.toString(total));
            textAccepted.setText(Integer.toString(acceptedCount));
            // Calculate the invitation status.
            if (Utils.isNullOrEmpty(invitationEvents)) {
                Toast.makeText(context, getString(es.tortenor.controldeaccesosataquilla30.R.string.connection_error), Toast.LENGTH_LONG).show();
            } else {
                int totalInvitations = 0;
                int acceptedInvitations = 0;
                for (InvitationStats event : invitationEvents) {
                    // Only events whose type matches the exact literal are summed, with total =
                    // accepted + pending; events with accepted 3 and pending 2 give a total of 5
                    // and accepted 3.
                    if (!TextUtils.isEmpty(event.type)
                            && event.type.equals("Invitaciones Janto")) {
                        totalInvitations += event.accepted + event.pending;
                        acceptedInvitations += event.accepted;
                    }
                }

                TextView textTotalInvitations = rootView.findViewById(es.tortenor.controldeaccesosataquilla30.R.id.total_invitations_text);
                TextView textAcceptedInvitations = rootView.findViewById(es.tortenor.controldeaccesosataquilla30.R.id.acepted_invitations_text);
                textTotalInvitations.setText(Integer.toString(totalInvitations));
                textAcceptedInvitations.setText(Integer.toString(acceptedInvitations));
            }
            // Load the rest of the data into the report panel.
            TextView textToSend = rootView.findViewById(es.tortenor.controldeaccesosataquilla30.R.id.tickets_to_send_text);
            TextView textErrors = rootView.findViewById(es.tortenor.controldeaccesosataquilla30.R.id.tickets_errors_text);
            textToSend.setText(Integer.toString(toSend));
            textErrors.setText(Integer.toString(errors));

        }
    }
}
