/*
 * Launches SplashScreenActivity on a fresh Robolectric application and checks which screen it
 * starts, which depends only on whether a USERNAME preference is stored.
 */
package es.tortenor.controldeaccesosataquilla30;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import es.tortenor.controldeaccesosataquilla30.ui.LoginActivity;
import es.tortenor.controldeaccesosataquilla30.ui.SessionsActivity;
import es.tortenor.controldeaccesosataquilla30.ui.SplashScreenActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 1: the launcher fades its image in, then opens login, or sessions with a stored user. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Intent launch() throws InterruptedException {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        // Advances the main looper by two seconds of fake time so the delayed work posted by the
        // splash runs now. waitFor then covers anything that finishes later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.waitFor(splash::isFinishing);
        // The shadow was taken before the activity finished and still holds the intent it started.
        return shadow.getNextStartedActivity();
    }

    @Test
    public void freshInstallOpensLogin() throws Exception {
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void storedUserOpensSessions() throws Exception {
        // Only a username is stored; no password or server address is needed to reach the sessions
        // screen.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.context()).edit().putString("USERNAME", "u").commit();
        assertEquals(SessionsActivity.class.getName(), launch().getComponent().getClassName());
    }
}
