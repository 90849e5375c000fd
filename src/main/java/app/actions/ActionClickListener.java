package app.actions;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.preference.PreferenceManager;

import app.tickets.AccessCard;
import app.tickets.SyncManager;

import es.tortenor.controldeaccesosataquilla30.ui.CheckTicketsActivity;
import es.tortenor.controldeaccesosataquilla30.ui.LoginActivity;
import es.tortenor.controldeaccesosataquilla30.ui.ShowPurchaseActivity;

import java.util.Objects;

/**
 *
 * A {@link DialogInterface.OnClickListener} implementation used to perform certain actions by
 * clicking a button in a dialog.
 *
 */
public final class ActionClickListener implements DialogInterface.OnClickListener {

    /**
     * Holds the object given to the constructor; its runtime type always matches mode, and onClick
     * casts it by mode.
     */
    public final Object target;
    /**
     * 0 logs out, 1 confirms a purchase check, 2 closes the purchase screen. Only the constructors
     * set it.
     */
    public final int mode;

    /**
     * Creates a new instance of <code>ActionClickListener</code> to log out the specified menu
     * base activity.
     *
     * @param base The menu base activity.
     */
    public ActionClickListener(BaseMenuActivity base) {
        mode = 0;
        target = base;
    }

    /**
     * Creates a new instance of <code>ActionClickListener</code> to confirm a ticket purchase check.
     *
     * @param lookup The ticket purchase lookup.
     */
    public ActionClickListener(CheckTicketsActivity.LookupPurchaseTask lookup) {
        mode = 1;
        target = lookup;
    }

    /**
     * Creates a new instance of <code>ActionClickListener</code> to close the purchase screen.
     *
     * @param loadTickets The ticket load task.
     */
    public ActionClickListener(ShowPurchaseActivity.LoadTicketsTask loadTickets) {
        mode = 2;
        target = loadTickets;
    }

    /**
     * <p>Called when a button in the dialog is clicked.
     *
     * <p>As part of the default implementation for this, the dialog will be dismissed.
     *
     * @param dialog The dialog that received the click.
     * @param which  The button that was clicked (e.g.
     *               {@link DialogInterface#BUTTON1}) or the position
     *               of the item clicked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Each branch casts target to the type its constructor stored. Mode and target are final
        // and set together, so the cast cannot mismatch.
        switch (mode) {
            case 0:
                BaseMenuActivity base = (BaseMenuActivity) target;
                // Throws before the sync manager is released or preferences are touched if the
                // listener was built with null.
                Objects.requireNonNull(base);
                // Release the synchronization manager.
                SyncManager.instance.release();
                // Remove the preferences to make the user sign in again.
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(base);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // With both keys gone the login screen asks for credentials again. apply() writes
                // asynchronously, so the click does not block on disk.
                editor.remove("USERNAME");
                editor.remove("PASSWORD");
                editor.apply();
                Intent intentHome = new Intent(base, LoginActivity.class);
                // CLEAR_TASK with NEW_TASK finishes every activity in the current task, so Back
                // cannot return to the menu after logout.
                intentHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                base.startActivity(intentHome);
                dialog.dismiss();
                break;
            case 1:
                CheckTicketsActivity.LookupPurchaseTask lookup = (CheckTicketsActivity.LookupPurchaseTask) target;
                // Clear the shown result.
                lookup.activity.showResult(null, Color.WHITE, false,
                        null);
                lookup.activity.purchaseToggles.resetMode();
                // Set the ticket card.
                AccessCard previous = lookup.ticket;
                // finishValidation receives this same card object, so it sees the updated attempt
                // count.
                previous.failedAttempts = 2;
                // Finish the ticket validation.
                CheckTicketsActivity.finishValidation(lookup.activity, previous);
                dialog.dismiss();
                break;
            // Any mode other than 0 or 1 closes the purchase screen.
            default:
                ShowPurchaseActivity.LoadTicketsTask loadTickets = (ShowPurchaseActivity.LoadTicketsTask) target;
                Objects.requireNonNull(loadTickets);
                // The dialog is dismissed before the activity finishes, so it is not left attached
                // to a finishing window.
                dialog.dismiss();
                loadTickets.activity.finish();
                break;
        }
    }
}
