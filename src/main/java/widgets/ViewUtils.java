package widgets;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import util.Utils;

public class ViewUtils {

    /** Shows the progress bar in place of the view, or the view again. */
    public static void showProgress(ProgressBar progressBar, View view, boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        view.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    public static void showError(Activity activity, int titleId, int messageId) {
        Utils.showMessage(activity, titleId, activity.getString(messageId));
    }
}
