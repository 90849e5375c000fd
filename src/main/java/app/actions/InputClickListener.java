package app.actions;

import android.content.DialogInterface;
import android.widget.EditText;

import app.tickets.AccessCard;

import es.tortenor.controldeaccesosataquilla30.ui.CheckTicketsActivity;

import java.util.List;
import java.util.Objects;

/**
 * A {@link DialogInterface.OnClickListener} implementation used to get some data inside a dialog.
 *
 */
public final class InputClickListener implements DialogInterface.OnClickListener {

    /**
     * Type depends on mode: the check activity for 0, the lookup task for 1.
     */
    public final Object target;
    /**
     * An EditText for mode 0, a List for mode 1.
     */
    public final Object payload;
    public final int mode;

    /**
     * Creates a new instance of <code>InputClickListener</code> to submit an introduced ticket code.
     *
     * @param activity The ticket check activity.
     * @param payload  The user view where the ticket code has been introduced.
     */
    public InputClickListener(CheckTicketsActivity activity, EditText payload) {
        mode = 0;
        this.target = activity;
        this.payload = payload;
    }

    /**
     * Creates a new instance of <code>InputClickListener</code> to confirm a ticket purchase check.
     *
     * @param task The ticket purchase lookup.
     */
    public InputClickListener(CheckTicketsActivity.LookupPurchaseTask task, List payload) {
        mode = 1;
        this.target = task;
        this.payload = payload;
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
        // Any mode other than 0 continues a lookup. Each cast matches what the corresponding
        // constructor stored.
        switch (mode) {
            case 0:
                CheckTicketsActivity activity = (CheckTicketsActivity) target;
                EditText code = (EditText) payload;
                // Throws before the entered text is read if the activity is null.
                Objects.requireNonNull(activity);
                // Send the entered code.
                String enteredCode = code.getText().toString();
                activity.submitTicket(new AccessCard(enteredCode, false));
                dialog.dismiss();
                break;
            default:
                CheckTicketsActivity.LookupPurchaseTask task = (CheckTicketsActivity.LookupPurchaseTask) target;
                List tickets = (List) payload;
                // Continue with the check.
                task.activity
                        .new ValidateBatchTask(task.ticket, tickets)
                        .execute((Void) null);
                // Runs right after scheduling, without waiting for validation to finish.
                dialog.dismiss();
                break;
        }

    }
}
