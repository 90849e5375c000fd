/*
 * Shows a splash image that fades in through the alpha animation, then routes the user. When the
 * animation ends, a Timer waits 300 ms and opens LoginActivity if the default shared preferences
 * hold no USERNAME key, or SessionsActivity if they do. It then finishes the splash so Back cannot
 * return to it.
 */
package es.tortenor.controldeaccesosataquilla30.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import es.tortenor.controldeaccesosataquilla30.R;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity extends AppCompatActivity implements Animation.AnimationListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha);
        // The activity listens to its own animation, and only onAnimationEnd acts, so routing
        // never starts before the fade completes.
        animation.setAnimationListener(this);
        ImageView image = findViewById(R.id.splash_image);
        image.startAnimation(animation);
    }

    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Timer timer = new Timer();
        // The task runs on the Timer's own thread rather than the UI thread, 300 ms after the
        // animation ends.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SplashScreenActivity.this);

                Intent intent;

                // Only whether the key exists matters, not its value, so even an empty stored
                // username leads to SessionsActivity.
                if (!settings.contains("USERNAME")) {
                    intent = new Intent(SplashScreenActivity.this,
                            LoginActivity.class);
                } else {
                    intent = new Intent(SplashScreenActivity.this,
                            SessionsActivity.class);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                startActivity(intent);
                finish();
            }
        }, 300);
    }

    public void onAnimationRepeat(Animation animation) {
    }
}
