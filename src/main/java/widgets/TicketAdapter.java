/*
 * Renders each ticket row as its code, then " - " and the zone name when there is one, plus a
 * second line with the default locale's date and time of accessOn when that time is nonzero. View
 * creation and recycling stay with ArrayAdapter.
 */
package widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.List;

import model.Ticket;

/** Lists tickets by code and zone, with the time of use of the used ones. */
public class TicketAdapter<T extends Ticket> extends ArrayAdapter<T> {

    public TicketAdapter(Context context, int resource, List<T> tickets) {
        super(context, resource, tickets);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast needs the row layout's root to be a TextView.
        TextView view = (TextView) super.getView(position, convertView, parent);
        Ticket ticket = getItem(position);
        String text = ticket.code + (ticket.zoneName == null ? "" : " - " + ticket.zoneName);
        if (ticket.accessOn.getTime() != 0) {
            text += "\n" + DateFormat.getDateTimeInstance().format(ticket.accessOn);
        }
        view.setText(text);
        return view;
    }
}
