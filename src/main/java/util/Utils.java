/*
 * Small static helpers for the screens: collecting session ids in list order, treating null and
 * empty lists alike, and showing a one-button Material dialog.
 */
package util;

import android.app.Activity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import model.Session;

public class Utils {

    public static ArrayList<Integer> getSessionIds(List<Session> sessions) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Session session : sessions) {
            ids.add(session.id);
        }
        return ids;
    }

    public static boolean isNullOrEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static void showMessage(Activity activity, int titleId, String message) {
        // The OK button has no listener, so tapping it only dismisses the dialog.
        new MaterialAlertDialogBuilder(activity)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
