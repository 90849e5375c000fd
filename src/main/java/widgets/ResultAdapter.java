/*
 * An ArrayAdapter of description strings that colours each row by the status of the result at the
 * same position. The two lists must therefore stay aligned and of equal length. Status 0 shows
 * dark green, and any other status shows red.
 */
package widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import model.TicketResult;

/** Lists the descriptions of results, each coloured by its result's status. */
public class ResultAdapter<T extends TicketResult> extends ArrayAdapter<String> {

    public final List<T> results;

    public ResultAdapter(Context context, int resource, List<String> descriptions, List<T> results) {
        super(context, resource, descriptions);
        this.results = results;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass fills in the text; the cast requires the row layout to be a TextView.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTextColor(results.get(position).status == 0 ? Color.rgb(0, 128, 0) : Color.RED);
        return view;
    }
}
