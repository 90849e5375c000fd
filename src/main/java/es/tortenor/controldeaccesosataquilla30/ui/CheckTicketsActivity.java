/*
 * Runs the ticket-checking screen. Codes come from the camera scanner, from a hardware scanner's
 * key events, or from a typed dialog, and all of them go through submitTicket. That method filters
 * each code by length and by timing against the previous attempt, then acts on the current
 * purchase mode. Single codes are checked by a background task: it asks the server when the sync
 * manager allows, and otherwise uses the local ticket database. The purchase modes either open a
 * purchase screen or look up a purchase's tickets and ask for confirmation. Every finished task
 * updates the result text, sound and counter, then calls finishValidation, which clears the
 * processing flag and re-arms the camera.
 */
package es.tortenor.controldeaccesosataquilla30.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import api.ApiClient;
import api.ApiException;

import app.actions.ActionClickListener;
import app.actions.DismissClickListener;
import app.actions.InputClickListener;

import database.TicketDbHelper;

import es.tortenor.controldeaccesosataquilla30.R;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import model.Ticket;
import model.TicketResult;

import org.json.JSONException;

import app.tickets.AccessCard;
import app.tickets.SyncManager;

import util.SummaryReceiver;
import util.Utils;

/**
 * The activity is its own scan-result handler, flashlight listener and click listener, so one
 * instance receives every input source.
 */
public class CheckTicketsActivity
        extends AppCompatActivity
        implements ZXingScannerView.ResultHandler, CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
    /**
     * Starting value of the purchase mode, the same as single-code validation.
     */
    public static final int NO_VALUE = 0;
    public SyncManager connection;
    public TextView resultText;
    public ZXingScannerView scannerView = null;
    public TicketDbHelper ticketStore;
    public ApiClient remoteService = null;
    public SummaryReceiver summary;
    public PurchaseToggleController purchaseToggles;
    /**
     * Taken from the launching intent in onCreate and passed unchanged to every server call and
     * local lookup, so all checks are limited to the sessions chosen there.
     */
    public ArrayList<Integer> chosenSessionIds;
    public ArrayList<String> chosenZoneNames;
    public int minCodeLength;
    public int maxCodeLength;
    /**
     * True while a code is being handled; submitTicket and dispatchKeyEvent ignore new input while
     * it is set. finishValidation and onResume clear it.
     */
    public boolean processing;
    /**
     * The last finished card, with its finish time and failure count, read by the throttle in
     * submitTicket; null until the first validation finishes.
     */
    public AccessCard lastTicket = null;
    /**
     * Created once in onCreate and restarted from the beginning by showResult on each result.
     */
    public MediaPlayer acceptedPlayer;
    public MediaPlayer errorPlayer;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        AccessCard ticket;
        String code;
        // An ACTION_MULTIPLE key event can carry a whole string in getCharacters, so a
        // keyboard-style scanner delivers the full code in one event rather than key by key.
        if(!processing && event.getAction() == KeyEvent.ACTION_MULTIPLE)
        {
            code = event.getCharacters();
            // One leading and one trailing asterisk are stripped only when both are present, so
            // "*AB12345*" becomes "AB12345" while "AB12345*" is kept as is.
            if(code.startsWith("*") && code.endsWith("*"))
            {
                code = code.substring(1, code.length() - 1);
            }
            ticket = new AccessCard(code, false);
            submitTicket(ticket);
            // The event is consumed even when submitTicket rejects the code, so scanner input
            // never reaches the focused view.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences;
        ViewGroup contentFrame;
        ToggleButton flashlightToggleButton;
        ImageView typingCodeImage;

        preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
        // The reversed orientation uses a layout with the buttons on top, so the buttons stay on
        // the same physical side of the device when it is held upside down.
        if(preferences.getBoolean("preference_reverse_screen_orientation", false))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            setContentView(R.layout.check_tickets_upper_buttons);
        } else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.check_tickets_lower_buttons);
        }

        resultText = findViewById(R.id.result_text);
        typingCodeImage = findViewById(R.id.typing_code_image);
        flashlightToggleButton = findViewById(R.id.flashlight_toggle);
        contentFrame = findViewById(R.id.content_frame);

        typingCodeImage.setOnClickListener(this);
        flashlightToggleButton.setOnCheckedChangeListener(this);

        // Chosen sessions arrive as parcelables and only their ids are kept; zone names are read
        // as plain strings.
        chosenSessionIds = Utils.getSessionIds(getIntent().getParcelableArrayListExtra("chosenSessions"));
        chosenZoneNames = getIntent().getStringArrayListExtra("chosenZonesNames");
        connection = SyncManager.instance;
        ticketStore = new TicketDbHelper(this, 0);
        summary = new SummaryReceiver(this, chosenSessionIds, chosenZoneNames);
        purchaseToggles = new CheckTicketsActivity.PurchaseToggleController();

        acceptedPlayer = MediaPlayer.create(this, R.raw.ticket_accepted);
        errorPlayer = MediaPlayer.create(this, R.raw.ticket_error);

        // Both limits are stored as strings in preferences and parsed here; with the defaults, a
        // code must be 8 to 25 characters long, both ends included.
        minCodeLength = Integer.parseInt(preferences.getString("preference_minimum_code_length", "8"));
        maxCodeLength = Integer.parseInt(preferences.getString("preference_maximum_code_length", "25"));
        // The camera path adds a scanner view limited to Code 39, Code 128 and QR; the other path
        // hides the camera frame and the flashlight toggle.
        if(preferences.getBoolean("preference_use_camera", true))
        {
            scannerView = new ZXingScannerView(this);
            ArrayList<BarcodeFormat> formats;

            formats = new ArrayList<BarcodeFormat>();
            formats.add(BarcodeFormat.CODE_39);
            formats.add(BarcodeFormat.CODE_128);
            formats.add(BarcodeFormat.QR_CODE);
            scannerView.setFormats(formats);

            contentFrame.addView(scannerView);

            String[] permissions = new String[]{Manifest.permission.CAMERA};
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                // Request code 10001 is matched in onRequestPermissionsResult, which starts the
                // camera or closes the screen.
                ActivityCompat.requestPermissions(this, permissions, 10001);
            }
        } else
        {
            ViewGroup.LayoutParams params;
            double multiplier;

            contentFrame.setVisibility(View.GONE);
            flashlightToggleButton.setVisibility(View.GONE);
            resultText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            // Without a camera preview there is spare room, so the three buttons grow by a
            // quarter; a 48 px wide button becomes 60 px, the fractional part being truncated by
            // the int cast.
            for(View view : new View[]{typingCodeImage, purchaseToggles.showPurchaseToggle, purchaseToggles.checkPurchaseToggle})
            {
                params = view.getLayoutParams();
                multiplier = 1.25;
                params.width = (int) (multiplier * params.width);
                params.height = (int) (multiplier * params.height);
                view.setLayoutParams(params);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(scannerView != null)
        {
            scannerView.stopCamera();
        }

        LocalBroadcastManager localBroadcastManager;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(summary);/* Stop listening for synchronization broadcasts */
    }

    @Override
    public void onDestroy()
    {
        // Created in onCreate. A validation that ends later finds null and plays no sound.
        for(MediaPlayer player : new MediaPlayer[]{acceptedPlayer, errorPlayer})
        {
            if(player != null)
            {
                player.release();
            }
        }
        acceptedPlayer = errorPlayer = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode)
        {
            case 10001:
                // An empty result array, as when the request is interrupted, is treated like a
                // denial and closes the screen.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    scannerView.startCamera();
                } else
                {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(scannerView != null)
        {
            scannerView.setResultHandler(this);
            scannerView.startCamera();
            scannerView.setAutoFocus(true);
        }

        LocalBroadcastManager localBroadcastManager;

        // Clears a flag that mode 1 leaves set when it opens ShowPurchaseActivity, so scanning
        // works again on return.
        processing = false;
        // Reloads the summary counts each time the screen comes back, since other screens or a
        // sync may have changed them.
        summary.new LoadTask(null).execute((Void) null);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Registration here pairs with the unregistration in onPause, so the summary only receives
        // sync broadcasts while the screen is in front.
        localBroadcastManager.registerReceiver(summary, new IntentFilter("TICKETS_SYNCHRONIZED"));
    }

    /**
     * Called by the scanner view with a decoded barcode; the text takes the same path as keyed and
     * typed codes.
     */
    public void handleResult(Result rawResult)
    {
        AccessCard ticket;
        ticket = new AccessCard(rawResult.getText(), false);
        submitTicket(ticket);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        switch(buttonView.getId())
        {
            case R.id.flashlight_toggle:
                // The flashlight toggle is hidden when the camera is not used, so this runs only
                // when scannerView exists.
                scannerView.setFlash(isChecked);
                break;
        }
    }

    /**
     * Synchronized because camera, key and dialog input can all call it. It returns true only when
     * the code was passed on to a task or a screen. Codes outside the length range, codes arriving
     * while processing, and codes caught by the throttle return false and are dropped.
     */
    public final synchronized boolean submitTicket(final AccessCard ticket)
    {
        if(!processing && ticket.cardNumber.length() >= minCodeLength && ticket.cardNumber.length() <= maxCodeLength)
        {
            final long now;
            boolean failedRecently;

            failedRecently = false;

            now = SystemClock.elapsedRealtime();
            if(lastTicket != null)
            {
                final long elapsedToLastAttempted;
                final boolean alreadyAttemptedRecently;

                /* Ignore repeated reads of the same code and reads too close to the previous one */
                elapsedToLastAttempted = now - lastTicket.lastUsed;
                // Example trace: the last code failed at 10000 ms and a different code arrives at
                // 11000 ms; 1000 < 1200, so it is dropped. At 11300 ms it passes unless it is the
                // same enabled code, which needs 2000 ms. Any code within 300 ms is dropped.
                alreadyAttemptedRecently = ticket.enabled && ticket.cardNumber.equals(lastTicket.cardNumber);
                failedRecently = (alreadyAttemptedRecently && elapsedToLastAttempted < 2000) ||
                        (lastTicket.failedAttempts == 1 && elapsedToLastAttempted < 1200) ||
                        (elapsedToLastAttempted < 300);
            }

            if(!failedRecently)
            {
                // Set before starting work so that reads arriving during the background task are
                // rejected at the top of this method.
                processing = true;
                switch(purchaseToggles.mode)
                {
                    case 0:
                        new ValidateCodeTask(ticket).execute((Void) null);
                        break;
                    case 1:
                        // Mode 1 clears the result text and returns to mode 0 before leaving, so
                        // the next scan after coming back validates normally.
                        showResult(null, Color.WHITE, false, null);
                        purchaseToggles.resetMode();

                        Intent showPurchaseIntent = new Intent(this, ShowPurchaseActivity.class);
                        showPurchaseIntent.putExtra("INTENT_EXTRA_CODE", ticket.cardNumber);
                        showPurchaseIntent.putIntegerArrayListExtra("chosenSessionsIds", chosenSessionIds);
                        showPurchaseIntent.putStringArrayListExtra("chosenZonesNames", chosenZoneNames);
                        startActivity(showPurchaseIntent);
                        break;
                    case 2:
                        new LookupPurchaseTask(ticket).execute(((Void) null));
                        break;
                }
                // Mode 1 does not call finishValidation, so processing stays true until onResume
                // clears it.
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View view)
    {
        EditText codeText;
        MaterialAlertDialogBuilder builder;

        switch(view.getId())
        {
            case R.id.typing_code_image:
                codeText = new EditText(this);
                builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle("Introduzca el código manualmente:");
                builder.setIcon(R.drawable.cursor);
                builder.setView(codeText);
                builder.setPositiveButton(android.R.string.ok, new
                        InputClickListener(this, codeText));
                builder.setNegativeButton(android.R.string.cancel, DismissClickListener.CONFIRM_ACTION);
                builder.create().show();
                break;
        }
    }

    /**
     * Static and given the activity explicitly, so every task ends the same way. A ticket whose
     * failedAttempts is 2 is not recorded; lastTicket and the throttle then keep using the
     * previous card.
     */
    public static void finishValidation(CheckTicketsActivity activity, AccessCard ticket)
    {
        if(ticket.failedAttempts != 2)
        {
            activity.lastTicket = ticket;
            // The time is taken when validation ends, not when the code was read, so the 300, 1200
            // and 2000 ms windows count from the shown result.
            ticket.lastUsed = SystemClock.elapsedRealtime();
        }

        activity.processing = false;
        if(activity.scannerView != null)
        {
            // The scanner view stops after delivering a result; without this call, the camera
            // would stay frozen after the first scan.
            activity.scannerView.resumeCameraPreview(activity);
        }
    }

    /**
     * A null player leaves the result silent; a null text clears the label.
     */
    public final void showResult(final String text, final int color, boolean animateBackground, MediaPlayer player)
    {
        resultText.setText(text);
        if(animateBackground)
        {
            ColorDrawable[] colors;
            TransitionDrawable transition;

            colors = new ColorDrawable[]{new ColorDrawable(color), new ColorDrawable(Color.WHITE)};
            transition = new TransitionDrawable(colors);
            resultText.setBackground(transition);
            // The background starts in the given color and fades to white over 4000 ms, so the
            // verdict stays visible briefly and then clears.
            transition.startTransition(4000);
        } else
        {
            resultText.setBackground(new ColorDrawable(color));
        }

        if(player != null)
        {
            // A MediaPlayer that is stopped must be prepared again before start, so a sound still
            // playing is stopped and re-prepared to replay from the start.
            if(player.isPlaying())
            {
                player.stop();
                try
                {
                    player.prepare();
                }
                catch(java.io.IOException e)
                {
                }
            }
            player.start();
        }
    }

    /**
     * Keeps the two purchase toggles mutually exclusive and holds the mode that submitTicket acts
     * on.
     */
    public class PurchaseToggleController implements CompoundButton.OnCheckedChangeListener
    {
        public final ToggleButton showPurchaseToggle;
        public final ToggleButton checkPurchaseToggle;

        public int mode = NO_VALUE;/* 0 validates single codes, 1 shows the purchase of a code, 2 validates a whole purchase */

        public PurchaseToggleController()
        {
            showPurchaseToggle = findViewById(R.id.show_purchase_toggle);
            checkPurchaseToggle = findViewById(R.id.check_purchase_toggle);

            showPurchaseToggle.setOnCheckedChangeListener(this);
            checkPurchaseToggle.setOnCheckedChangeListener(this);
        }

        public final void enterMode(int newMode, ToggleButton other, int stringId)
        {
            // The other toggle's listener is detached while it is unchecked, so its cancel branch
            // does not run and show a cancel message.
            if(other.isChecked())
            {
                other.setOnCheckedChangeListener(null);
                other.setChecked(false);
                other.setOnCheckedChangeListener(this);
            }

            // Shows the instructions for the new mode on an opaque light-blue background.
            showResult(getString(stringId), 0xFF00AAFF, false, null);
            mode = newMode;
        }

        /**
         * Unchecks whichever toggle matches the mode with its listener detached. Otherwise the
         * cancel message from onCheckedChanged would replace the result text that the caller has
         * just shown.
         */
        public void resetMode()
        {
            if(mode == 1)
            {
                showPurchaseToggle.setOnCheckedChangeListener(null);
                showPurchaseToggle.setChecked(false);
                mode = 0;
                showPurchaseToggle.setOnCheckedChangeListener(this);
            }
            if(mode == 2)
            {
                checkPurchaseToggle.setOnCheckedChangeListener(null);
                checkPurchaseToggle.setChecked(false);
                mode = 0;
                checkPurchaseToggle.setOnCheckedChangeListener(this);
            }
        }

        /**
         * Checking a toggle enters its mode; unchecking by hand shows a cancel message and returns
         * to mode 0. Any id other than the show toggle is treated as the check-purchase toggle.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            int message;
            if(isChecked)
            {
                switch(buttonView.getId())
                {
                    case R.id.check_purchase_toggle:
                        enterMode(2, showPurchaseToggle, R.string.check_purchase_instructions);
                        break;

                    case R.id.show_purchase_toggle:
                        enterMode(1, checkPurchaseToggle, R.string.show_purchase_instructions);
                        break;
                }
            } else
            {
                switch(buttonView.getId())
                {
                    case R.id.show_purchase_toggle:
                        message = R.string.cancel_show_purchase;
                        break;
                    default:
                        message = R.string.cancel_check_purchase;
                        break;
                }

                showResult(getString(message), Color.WHITE, false, null);
                mode = 0;
            }
        }
    }

    /**
     * Validates one code in the background. online records whether the server answered, and
     * errorMessage holds any failure to show once the task is back on the UI thread.
     */
    public class ValidateCodeTask
            extends AsyncTask<Void, Void, TicketResult>
    {
        public final AccessCard ticket;
        public String errorMessage = null;
        public boolean online = false;

        public ValidateCodeTask(AccessCard ticket)
        {
            this.ticket = ticket;
        }

        @Override
        public TicketResult doInBackground(Void... params)
        {
            TicketResult ticketResult;

            // Connection failures only mark the sync manager busy and fall back quietly. Parse,
            // I/O, authentication and other failures also fall back but record a message. When
            // canSync is false, the local check runs directly.
            try
            {
                /* try to connect with the server */
                if(connection.canSync())
                {
                    // The API client is created lazily and kept on the activity, so all three task
                    // types share it.
                    if(remoteService == null)
                    {
                        remoteService = new ApiClient(CheckTicketsActivity.this);
                    }
                    ticketResult = remoteService.validateTicket(ticket.cardNumber, chosenSessionIds, chosenZoneNames);
                    ticketStore.saveResult(ticketResult);
                    online = true;
                    return ticketResult;
                }
            }
            catch(ConnectException | SocketTimeoutException | UnknownHostException | NoRouteToHostException conEx)
            {
                /* pass through */
                connection.markBusy();
            }
            catch(JSONException e)
            {
                errorMessage = getString(R.string.parser_error);
            }
            catch(IOException e)
            {
                errorMessage = getString(R.string.io_error);
            }
            catch(ApiException e)
            {
                errorMessage = getString(R.string.authentication_error);
            }
            catch(Exception e)
            {
                errorMessage = e.toString();/* some unexpected error */
            }
            /* if we got here, it's because we could not connect remotely or an
             * error occurred. */
            ticketResult = ticketStore.checkTicket(ticket.cardNumber, chosenSessionIds, chosenZoneNames);
            // Status 0 means accepted; the offline path marks the ticket used locally before
            // saving the result, so a second scan is refused even without the server.
            if(ticketResult.status == 0)
            {
                ticketStore.markUsed(ticketResult);
            }
            ticketStore.saveResult(ticketResult);
            online = false;
            return ticketResult;
        }

        @Override
        public void onPostExecute(TicketResult result)
        {
            String resultText;
            int color;
            MediaPlayer player;

            // A recorded error is shown in a dialog, while the local verdict below is still
            // displayed.
            if(errorMessage != null)
            {
                Utils.showMessage(CheckTicketsActivity.this, R.string.error, errorMessage);
            }
            // Only accepted tickets raise the counter, and refresh redraws the summary straight
            // away rather than waiting for the next sync broadcast.
            if(result.status == 0)
            {
                summary.acceptedCount++;
                summary.refresh();
            }
            resultText = result.getMessage(CheckTicketsActivity.this);
            color = (result.status == 0) ? Color.GREEN : Color.RED;
            player = (result.status == 0) ? acceptedPlayer : errorPlayer;
            // The suffix tells the operator whether the server or the local database gave the
            // verdict.
            resultText += online ? " (online)" : " (offline)";

            showResult(resultText, color, true, player);

            // A failure sets 1, which makes the throttle in submitTicket wait 1200 ms before the
            // next code.
            ticket.failedAttempts = (result.status == 0) ? 0 : 1;

            finishValidation(CheckTicketsActivity.this, ticket);
        }
    }

    /**
     * Validates every ticket of a purchase at once. purchaseTickets is used only when the server
     * cannot be reached, and it supplies the codes to check locally.
     */
    public class ValidateBatchTask
            extends AsyncTask<Void, Void, List<TicketResult>>
    {
        public final AccessCard ticket;
        public final List<Ticket> purchaseTickets;
        public String errorMessage = null;

        public ValidateBatchTask(AccessCard ticket, List<Ticket> purchaseTickets)
        {
            this.ticket = ticket;
            this.purchaseTickets = purchaseTickets;
        }

        @Override
        public List<TicketResult> doInBackground(Void... params)
        {
            List<TicketResult> ticketResults;

            try
            {
                /* try to connect with the server */
                if(connection.canSync())
                {
                    if(remoteService == null)
                    {
                        remoteService = new ApiClient(CheckTicketsActivity.this);
                    }
                    // The server validates the whole purchase from the scanned code; results are
                    // saved locally, and no error message is set on this path.
                    ticketResults = remoteService.validatePurchase(ticket.cardNumber, chosenSessionIds, chosenZoneNames);
                    ticketStore.saveResults(ticketResults);
                    return ticketResults;
                }
            }
            catch(ConnectException | SocketTimeoutException | UnknownHostException | NoRouteToHostException conEx)
            {
                /* pass through */
                connection.markBusy();
            }
            catch(JSONException e)
            {
                errorMessage = getString(R.string.parser_error);
            }
            catch(IOException e)
            {
                errorMessage = getString(R.string.io_error);
            }
            catch(ApiException e)
            {
                errorMessage = getString(R.string.authentication_error);
            }
            catch(Exception e)
            {
                errorMessage = e.toString();/* some unexpected error */
            }
            ArrayList<String> codes;

            // The offline path checks each ticket of the purchase one by one against the chosen
            // sessions and zones.
            codes = new ArrayList<String>();
            for(Ticket purchaseTicket : purchaseTickets)
            {
                codes.add(purchaseTicket.code);
            }
            /* if we got here, it's because we could not connect remotely or an
             * error occurred. */
            ArrayList<TicketResult> acceptedResults;

            ticketResults = new ArrayList<TicketResult>();
            acceptedResults = new ArrayList<TicketResult>();
            for(String code : codes)
            {
                TicketResult ticketResult;

                ticketResult = ticketStore.checkTicket(code, chosenSessionIds, chosenZoneNames);
                ticketResults.add(ticketResult);
                if(ticketResult.status == 0)
                {
                    acceptedResults.add(ticketResult);
                }
            }
            // Accepted tickets are marked used in one call, which is skipped when none were
            // accepted.
            if(!acceptedResults.isEmpty())
            {
                ticketStore.markAllUsed(acceptedResults);
            }
            ticketStore.saveResults(ticketResults);
            return ticketResults;
        }

        @Override
        public void onPostExecute(List<TicketResult> results)
        {
            String resultText;
            int color;
            MediaPlayer player;
            int acceptedCount;
            int totalCount;

            if(errorMessage != null)
            {
                Utils.showMessage(CheckTicketsActivity.this, R.string.error, errorMessage);
            }

            acceptedCount = 0;
            for(TicketResult result : results)
            {
                if(result.status == 0)
                {
                    acceptedCount++;
                }
            }
            // With 3 accepted out of 5 the message receives 3 and 2; an empty list counts as none
            // accepted.
            totalCount = results.size();
            // No accepted ticket gives red with the error sound, all accepted gives green with the
            // accepted sound, and a partial result gives light orange, also with the error sound.
            if(acceptedCount == 0)
            {
                resultText = getString(R.string.purchase_result_none_accepted);
                color = Color.RED;
                player = errorPlayer;
            } else if(acceptedCount == totalCount)
            {
                resultText = getResources().getQuantityString(R.plurals.purchase_result_accepted, acceptedCount, acceptedCount);
                color = Color.GREEN;
                player = acceptedPlayer;
            } else
            {
                resultText = getString(R.string.purchase_result_some_accepted, acceptedCount, totalCount - acceptedCount);
                color = ContextCompat.getColor(CheckTicketsActivity.this, R.color.lightOrange);
                player = errorPlayer;
            }

            showResult(resultText, color, true, player);
            summary.acceptedCount += acceptedCount;
            summary.refresh();

            // The purchase mode ends after each batch, so the next scan is a single-code check
            // again.
            purchaseToggles.resetMode();

            // Only a complete acceptance counts as success; with 3 of 5 accepted, failedAttempts
            // becomes 1. An empty list gives 0 == 0, so it becomes 0.
            ticket.failedAttempts = (acceptedCount == totalCount) ? 0 : 1;

            finishValidation(CheckTicketsActivity.this, ticket);
        }
    }

    public class LookupPurchaseTask
            extends AsyncTask<Void, Void, List<Ticket>>
    {
        /**
         * Exposes the enclosing activity to the dialog listeners, which receive this task.
         */
        public final CheckTicketsActivity activity = CheckTicketsActivity.this;
        public final AccessCard ticket;
        public String errorMessage = null;

        public LookupPurchaseTask(AccessCard ticket)
        {
            this.ticket = ticket;
        }

        @Override
        public List<Ticket> doInBackground(Void... params)
        {
            List<Ticket> ticketList;

            ticketList = null;
            // Codes that pass AccessCard.isValidCardNumber are looked up only in the local
            // database; all other codes go to the server, with no local fallback.
            if(AccessCard.isValidCardNumber(ticket.cardNumber))
            { /* if it's a local card, look for it locally */
                ticketList = ticketStore.findPurchaseTickets(ticket.cardNumber, chosenSessionIds);
            } else
            { /* else, check with the Internet */
                try
                {
                    if(remoteService == null)
                    {
                        remoteService = new ApiClient(CheckTicketsActivity.this);
                    }
                    ticketList = remoteService.findPurchaseTickets(ticket.cardNumber, chosenSessionIds);
                    return ticketList;
                }
                catch(ConnectException | SocketTimeoutException | UnknownHostException | NoRouteToHostException conEx)
                {
                    connection.markBusy();
                    // Unlike the validation tasks, a connection failure here also records a
                    // message, because there is no local result to show instead.
                    errorMessage = getString(R.string.connection_error);
                }
                catch(JSONException jsonEx)
                {
                    errorMessage = getString(R.string.parser_error);
                }
                catch(IOException ioEx)
                {
                    errorMessage = getString(R.string.io_error);
                }
                catch(ApiException authEx)
                {
                    errorMessage = getString(R.string.authentication_error);
                }
                catch(Exception ex)
                {
                    errorMessage = ex.toString();/* some unexpected error */
                }
            }
            // Null after any server failure; onPostExecute uses that null to show errorMessage
            // instead of the not-found text.
            return ticketList;
        }

        @Override
        public void onPostExecute(List<Ticket> list)
        {
            final MaterialAlertDialogBuilder builder;

            // A null list shows the recorded error and an empty list shows not found; both end the
            // purchase mode and count as a failed attempt.
            if(Utils.isNullOrEmpty(list))
            {
                showResult((list == null) ? errorMessage : getString(R.string.ticket_result_not_found), Color.RED, true, errorPlayer);
                purchaseToggles.resetMode();
                ticket.failedAttempts = 1;
                finishValidation(CheckTicketsActivity.this, ticket);
            } else
            {
                // The confirmation states how many tickets the purchase has. This branch does not
                // call finishValidation, so processing stays set while the dialog is showing.
                builder = new MaterialAlertDialogBuilder(CheckTicketsActivity.this);
                builder.setTitle(R.string.confirmation);

                String message = getResources().getQuantityString(R.plurals.check_purchase_confirmation,
                        list.size(), list.size());
                builder.setMessage(message);

                // The positive button receives the task and the ticket list; the negative button
                // receives only the task.
                builder.setPositiveButton(R.string.yes,new InputClickListener(this,list));
                builder.setNegativeButton(R.string.no,new ActionClickListener(this));
                builder.create().show();
            }
        }
    }
}
