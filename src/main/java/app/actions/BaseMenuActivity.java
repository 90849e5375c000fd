/*
 * Supplies the shared options menu for the activities that extend it: it inflates the main menu,
 * appends the stored username to the logout item's title, and routes each selection to the
 * settings screen, the reports screen or a logout confirmation. Before confirming logout it counts
 * rows in "tickets_results" still flagged with to_send = 1 and uses that count to pick the
 * confirmation message. The positive button hands this activity to ActionClickListener, which
 * releases the sync manager, clears the stored credentials and opens the login screen; the
 * negative button only dismisses the dialog.
 */
package app.actions;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import database.TicketDbHelper;

import es.tortenor.controldeaccesosataquilla30.R;
import es.tortenor.controldeaccesosataquilla30.ui.ReportsActivity;
import es.tortenor.controldeaccesosataquilla30.ui.settings.SettingsActivity;

/**
 * The superclass for generic menu-containing activities.
 *
 * @see AppCompatActivity
 */
public abstract class BaseMenuActivity extends AppCompatActivity {

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        // Get the stored username.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String username = sharedPrefs.getString("USERNAME", null);
        // Change the logout menu item title with the stored username.
        MenuItem menuItem = menu.findItem(R.id.menu_logout);
        // When no username is stored, getString returns null and string concatenation appends "
        // (null)" to the existing title.
        menuItem.setTitle(menuItem.getTitle() + " (" + username + ")");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings:
                Intent intentSettings = new Intent(this, SettingsActivity.class);
                startActivity(intentSettings);
                return true;
            case R.id.menu_reports:
                Intent intentReports = new Intent(this, ReportsActivity.class);
                startActivity(intentReports);
                return true;
            case R.id.menu_logout:
                // Check if there's any ticket pending to be sent.
                TicketDbHelper dbAccess = new TicketDbHelper(this, 1);
                SQLiteDatabase db = dbAccess.db;
                // Counts only the rows still waiting to be sent; any nonzero count switches the
                // dialog to the message that warns about unsent tickets.
                long numTickets = DatabaseUtils.queryNumEntries(db, "tickets_results",
                        "to_send = 1");
                int message = (numTickets == 0) ? R.string.confirmation_logout :
                        R.string.confirmation_logout_to_send;
                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
                dialog.setTitle(R.string.confirmation);
                dialog.setMessage(message);
                // The listener receives this activity so that, on confirmation, it can read its
                // preferences and start the login activity from it.
                dialog.setPositiveButton(R.string.yes, new ActionClickListener(this));
                dialog.setNegativeButton(R.string.no, DismissClickListener.CANCEL_ACTION);
                dialog.create().show();
                return true;
            default:
                // Items not in this menu go to the superclass so its default handling still runs.
                return super.onOptionsItemSelected(item);
        }

    }

}
