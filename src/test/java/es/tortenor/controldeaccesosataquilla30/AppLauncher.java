/*
 * Launches the app under Robolectric as a user would, and prints where it lands. The server
 * address comes from the server system property and is written to default preferences, and the
 * splash activity is built and advanced until it finishes. The activity it started is then built
 * from that same intent, and its class name and the text and hint of each shown TextView are
 * printed. It makes no assertions.
 */
package es.tortenor.controldeaccesosataquilla30;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import es.tortenor.controldeaccesosataquilla30.ui.SplashScreenActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its launcher activity under Robolectric, pointed at a running stand-in server
 * (-Dserver=http://127.0.0.1:PORT/), and prints the screen it reaches. Run only by name (README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(TestSupport.context()).edit().putString(
                "preference_server_address", System.getProperty("server", "http://127.0.0.1:8080/")).commit();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The main looper is paused under Robolectric; idleFor runs every task scheduled within
        // the next two simulated seconds.
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.waitFor(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown is false if the view or any ancestor is hidden, so hidden text is skipped while
        // the walk still descends into every group.
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + " \"" + text.getText() + "\""
                    + (text.getHint() == null ? "" : " hint \"" + text.getHint() + "\""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
