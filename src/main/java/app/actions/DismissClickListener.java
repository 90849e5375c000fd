package app.actions;

import android.content.DialogInterface;

/**
 * A {@link DialogInterface.OnClickListener} implementation used to dismiss a dialog window without
 * executing any action.
 *
 */
public final class DismissClickListener implements DialogInterface.OnClickListener {

    /**
     * A special action which does nothing and just dismisses the window.
     */
    public static final DismissClickListener CANCEL_ACTION = new DismissClickListener(0);

    /**
     * A special action which does nothing and just dismisses the window.
     */
    public static final DismissClickListener CONFIRM_ACTION = new DismissClickListener(1);

    /**
     * Mode 2 has no case of its own and falls into the default branch.
     */
    public static final DismissClickListener OTHER_ACTION = new DismissClickListener(2);

    /**
     * Selects a branch in onClick. Every branch only dismisses, so all three constants behave the
     * same on click.
     */
    public final int mode;

    /**
     * Creates a new instance of <code>DismissClickListener</code>.
     *
     * @param mode The desired dismiss mode.
     */
    public DismissClickListener(int mode) {
        // No range check. Any int is accepted, and values other than 0 and 1 reach the default
        // branch.
        this.mode = mode;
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

        // The mode picks a branch but never changes the outcome: the dialog is always dismissed
        // and nothing else runs.
        switch (mode) {
            // Menu actions.
            case 0:
                dialog.dismiss();
                break;
            // Check ticket actions.
            case 1:
                dialog.dismiss();
                break;
            // Any other action is just dismissed.
            default:
                dialog.dismiss();
        }

    }
}
