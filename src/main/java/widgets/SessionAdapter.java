/*
 * Shows each session as a two-line row, the title above its formatted date, in place of the
 * toString text that ArrayAdapter would show.
 */
package widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import model.Session;

/** Lists sessions by title and date. */
public class SessionAdapter<T extends Session> extends ArrayAdapter<T> {

    public SessionAdapter(Context context, int resource, List<T> sessions) {
        super(context, resource, sessions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the row resource to be a single TextView.
        TextView view = (TextView) super.getView(position, convertView, parent);
        Session session = getItem(position);
        view.setText(session.title + "\n" + session.getDateText());
        return view;
    }
}
