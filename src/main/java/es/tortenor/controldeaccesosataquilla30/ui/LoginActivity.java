/*
 * Shows a login form and signs the user in against SyncManager.instance without blocking the UI
 * thread. The login button and the Enter key on the password field both call attemptLogin. The
 * menu button opens a popup whose settings item starts SettingsActivity. attemptLogin checks that
 * both fields are non-empty, shows a spinner and starts a LoginTask. The task records an error
 * string resource for network, parse or unexpected failures. On success the activity opens
 * SessionsActivity and finishes; otherwise it hides the spinner and shows either an error dialog
 * or an incorrect-login error on the password field.
 */
package es.tortenor.controldeaccesosataquilla30.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import es.tortenor.controldeaccesosataquilla30.R;
import es.tortenor.controldeaccesosataquilla30.ui.settings.SettingsActivity;

import api.ApiException;
import app.tickets.SyncManager;
import widgets.ViewUtils;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;

public class LoginActivity extends AppCompatActivity
        implements View.OnClickListener, TextView.OnEditorActionListener, PopupMenu.OnMenuItemClickListener {

  public ScrollView scrollView;

  public ProgressBar progressBar;

  public EditText userNameEditText;

  public EditText passwordEditText;

  /**
   * Non-null exactly while a login runs: attemptLogin returns early when it is set, and
   * onPostExecute resets it, so every outcome must pass through onPostExecute.
   */
  public LoginTask loginTask = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login);

    // Setup all the UI fields
    scrollView = findViewById(R.id.login_scroll);
    progressBar = findViewById(R.id.progress_bar);
    userNameEditText = findViewById(R.id.user_name_edit_text);
    passwordEditText = findViewById(R.id.password_edit_text);
    Button menuButton = findViewById(R.id.menu_button);
    Button loginButton = findViewById(R.id.login_button);

    // Define button actions
    passwordEditText.setOnEditorActionListener(this);
    menuButton.setOnClickListener(this);
    loginButton.setOnClickListener(this);
  }


  @Override
  public void onClick(View view) {

    switch (view.getId()) {
      case R.id.login_button:
        attemptLogin();
        break;
      case R.id.menu_button: {
        PopupMenu popupMenu = new PopupMenu(this, view);
        MenuInflater inflater = popupMenu.getMenuInflater();
        Menu menu = popupMenu.getMenu();

        inflater.inflate(R.menu.login_menu, menu);

        popupMenu.setOnMenuItemClickListener(this);

        popupMenu.show();

        break;
      }
    }
  }


  @Override
  public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
    // The id test comes first, so keyEvent is only read for IME_NULL actions. Any other field or
    // action returns false and is left to the default handling.
    if (textView.getId() == R.id.password_edit_text && id == EditorInfo.IME_NULL
            && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
      attemptLogin();
      return true;
    }
    else {
      return false;
    }
  }

  @Override
  public boolean onMenuItemClick(MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      case R.id.menu_settings: {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        return true;
      }
      default:
        // Returning false leaves unknown popup items unhandled.
        return false;
    }
  }


  public final void attemptLogin() {
    // Check if there is a task in execution
    if (loginTask != null) {
      return;
    }

    // Remove previous errors
    userNameEditText.setError(null);
    passwordEditText.setError(null);

    View view = null;

    // Get input values
    String userName = userNameEditText.getText().toString();
    String password = passwordEditText.getText().toString();

    // Validate the password
    if (TextUtils.isEmpty(password)) {
      passwordEditText.setError(getString(R.string.error_field_required));
      view = passwordEditText;
    }

    // Validate user name
    if (TextUtils.isEmpty(userName)) {
      userNameEditText.setError(getString(R.string.error_field_required));
      view = userNameEditText;
    }

    // Focus on the first error found
    if (view != null) {
      view.requestFocus();
    }
    // No errors found, log in the user
    else {
      // Show a progress spinner while login is running
      ViewUtils.showProgress(progressBar, scrollView, true);
      // The task is stored before it runs, so a second tap during the login hits the early return
      // above.
      loginTask = new LoginTask(userName, password);
      loginTask.execute((Void) null);
    }
  }


  /**
   * Represents an asynchronous login task to authenticate the user.
   */
  public class LoginTask extends AsyncTask<Void, Void, Boolean> {

    public final String username;
    public final String password;
    /**
     * Stays 0 on success and on ApiException; onPostExecute reads 0 with a false result as
     * rejected credentials rather than as a failure needing a dialog.
     */
    public int errorResId = 0;

    public LoginTask(String username, String password) {
      this.username = username;
      this.password = password;
    }

    @Override
    public Boolean doInBackground(Void... params) {
      boolean ok = false;
      SyncManager repository = SyncManager.instance;

      try {
        repository.login(LoginActivity.this, username, password);
        ok = true;
      }
      catch (ConnectException | SocketTimeoutException | UnknownHostException | NoRouteToHostException e) {
        errorResId = R.string.connection_error;
        // Connection-type failures also mark the shared manager offline, which other screens read
        // through the same instance.
        repository.online = false;
      }
      catch (ApiException e) {
        // An ApiException leaves errorResId at 0, so the user sees the incorrect-login error on
        // the password field instead of an error dialog.
        ok = false;
      }
      catch (JSONException e) {
        errorResId = R.string.parser_error;
      }
      catch (Exception e) {
        errorResId = R.string.unspecified_error;
        e.printStackTrace();
      }

      return ok;
    }


    @Override
    public void onPostExecute(final Boolean success) {
      // Cleared before branching so that a new attempt can start after any failure.
      loginTask = null;

      // The success branch leaves the spinner visible because the activity finishes right after
      // starting SessionsActivity.
      if (success) {
        Intent intent = new Intent(LoginActivity.this, SessionsActivity.class);
        startActivity(intent);
        finish();
      }
      else if (errorResId != 0) {
        ViewUtils.showProgress(progressBar, scrollView, false);
        ViewUtils.showError(LoginActivity.this, R.string.error, errorResId);
      }
      else {
        ViewUtils.showProgress(progressBar, scrollView, false);
        passwordEditText.setError(getString(R.string.error_incorrect_login));
        passwordEditText.requestFocus();
      }
    }
  }
}
