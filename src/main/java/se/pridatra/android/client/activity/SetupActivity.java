/*
 * Runs the first-run setup screen as a state machine kept in the short field state. The steps run
 * from the connection check through license registration, EULA, an optional activation SMS and the
 * account check, ending on a success page. Network results arrive through public callbacks such as
 * onEulaReceived, onSetupEvent and onError. Each callback switches to the UI thread, sets state
 * and calls updateView, which rebuilds the whole layout for that state. Button handlers move the
 * machine forward and start the next request. Setup data and dialog flags are written in
 * onSaveInstanceState and read back in onCreate, so a recreated activity redraws the same step and
 * reopens its dialogs.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.config.DebugManager;
import se.pridatra.android.client.config.DebugPreferences;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.core.AppCore;
import se.pridatra.core.Settings;
import se.pridatra.util.Util;

/**
 * All setup progress lives in this activity's fields. The only values written elsewhere are
 * Settings.autoSwitchRoute and, in debug mode, the debug preference.
 */
public class SetupActivity extends BaseActivity {

    /**
     * The numeric order of these states matters. onCreate restores the extra fields only when
     * state is above STATE_REGISTERING, and onSetupEvent moves from STATE_RESOLVING_PRODUCTS to
     * STATE_SUCCESSFULL with state++ (7 + 1 = 8).
     */
    private static final short STATE_FAILED = -1;
    private static final short STATE_SHOW_MESSAGE = 0;
    private static final short STATE_REGISTERING = 1;
    private static final short STATE_ACTIVATING = 2;
    private static final short STATE_EULA = 3;
    private static final short STATE_ACTIVATION_CODE = 4;
    private static final short STATE_SENDING_SMS = 5;
    private static final short STATE_FAILED_SMS = 6;
    private static final short STATE_RESOLVING_PRODUCTS = 7;
    private static final short STATE_SUCCESSFULL = 8;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. Each put and get must use the same
     * key, or the restored value falls back to its default.
     */
    private static final String STATE_KEY = "State";
    private static final String EULA_KEY = "EULA";
    private static final String BOX_KEY = "EULABoxChecked";
    private static final String ERROR_KEY = "ErrorMessage";
    private static final String ACT_CODE_KEY = "ActivationData";
    private static final String EULA_SCROLL_KEY = "ReadEULADialogIsUp";
    private static final String EXIT_DIALOG_KEY = "ExitDialogIsUp";
    private static final String NO_CONNECTION_ONE_TIME_KEY = "OneShotNoConnection";
    private static final String NO_CONNECTION_KEY = "NoConnectionDialogIsUp";

    /** Current state of the setup */
    private short state = STATE_SHOW_MESSAGE;
    /** True when the user has agreed to the Eula */
    private boolean eulaChecked = false;
    /** Indicates if we should show the Eula dialog */
    private boolean readEulaDialogIsUp = false;
    /** Indicates if we should show the Exit dialog */
    private boolean exitDialogIsUp = false;
    /** Indicates if we should show the no connection dialog */
    private boolean noConnectionDialogIsUp = false;
    /** Indicates if we should show the no connection dialog once */
    private boolean oneShotNoConnection = false;
    /** Contains the activation code */
    private String activationData = null;
    /** Contains a error message */
    private String errorMessage = null;
    /** contains the Eula */
    private String eula = "";
    /** Contains the Intent to proceed to after SetupActivity */
    private Intent overrideIntent = null;
    /** The AlertDialog that shows the Eula */
    private AlertDialog readEulaDialog = null;
    /** The AlertDialog instance of the exit dialog */
    private AlertDialog exitDialog = null;

    /** BroadcastReceiver that listens for failed send sms */
    private FailedSmsReceiver smsReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // checkReady comes from BaseActivity. When it returns false nothing below runs, so no view
        // is set and no request starts.
        if (!checkReady(false)) {
            return;
        }

        if (savedInstanceState != null) {

            // getShort returns 0 when the key is missing, which is STATE_SHOW_MESSAGE.
            // onSaveInstanceState skips the key for that state, so both sides agree.
            state = savedInstanceState.getShort(STATE_KEY);

            // Steps that were waiting on the network restart their request after recreation; for
            // state 0 that is the connection check.
            if (state == STATE_SHOW_MESSAGE) {
                attachToCore();
                AppCore.getInstance().networkHandler.checkConnection();
            }
            else if (state == STATE_REGISTERING && eula == "") {
                attachToCore();
                // Sends the license registration again for a recreated registering step.
                AppCore.getInstance().networkHandler.registerLicense();
            }

            else if (state == STATE_RESOLVING_PRODUCTS) {
                attachToCore();
                // With Application.isQnx the account is checked against Build.SERIAL; otherwise
                // plain checkAccount is used. The continue button and onProductsSuccessful use the
                // same branch.
                if (Application.isQnx) {
                    String uniqueId = android.os.Build.SERIAL;
                    AppCore.getInstance().networkHandler.checkAccountForDevice(uniqueId);
                } else {
                    AppCore.getInstance().networkHandler.checkAccount();
                }
            } else if (state == STATE_SENDING_SMS) {
                // Reattach and register a new receiver. The SMS was already sent, and its failure
                // arrives through FailedSmsReceiver.
                attachToCore();
                // A new receiver is registered for this instance; the previous instance
                // unregistered its own in onDestroy.
                IntentFilter intentFilter = new IntentFilter("FAILED_SEND_SMS");
                smsReceiver = new FailedSmsReceiver();
                registerReceiver(smsReceiver, intentFilter);
            }

            // Restore the rest of the state once past registering
            if (state > STATE_REGISTERING) {
                // Only states above STATE_REGISTERING restore these. For STATE_FAILED (-1), 0 and
                // 1 the fields keep their defaults, so a recreated failure screen shows the
                // network or service text instead of a saved errorMessage.
                eulaChecked = savedInstanceState.getBoolean(BOX_KEY);
                eula = savedInstanceState.getString(EULA_KEY);
                errorMessage = savedInstanceState.getString(ERROR_KEY);
                // The second argument keeps the field's current value when the key is absent.
                readEulaDialogIsUp = savedInstanceState.getBoolean(EULA_SCROLL_KEY, readEulaDialogIsUp);
                exitDialogIsUp = savedInstanceState.getBoolean(EXIT_DIALOG_KEY, exitDialogIsUp);
                noConnectionDialogIsUp = savedInstanceState.getBoolean(NO_CONNECTION_KEY, noConnectionDialogIsUp);
                oneShotNoConnection = savedInstanceState.getBoolean(NO_CONNECTION_ONE_TIME_KEY, oneShotNoConnection);
                activationData = savedInstanceState.getString(ACT_CODE_KEY);
            }

            // If the eula is missing fetch it
            if (state == STATE_ACTIVATING && eula.trim().length() == 0) {
                // A recreated activating step with blank EULA text asks for it again, and
                // onEulaReceived then moves the state on.
                attachToCore();
                AppCore.getInstance().networkHandler.requestEula();
            }
        }
        else {

            // Fetch the start state from the intent
            Intent intent = getIntent();
            if (intent != null) {
                // With no intent or no "state" extra the start state is 0, the connection check.
                state = intent.getShortExtra("state", (short) 0);
            }

            // When present, overrideIntent replaces the map screen as the target of the Done
            // button.
            overrideIntent = intent != null ? (Intent) intent.getParcelableExtra("overrideIntent") : null;

            attachToCore();

            // Starting in STATE_ACTIVATION_CODE sends no request; that screen waits for the
            // continue button to send the SMS. Every other start state begins with a connection
            // check.
            if (state == STATE_ACTIVATING) {
                AppCore.getInstance().networkHandler.requestEula();
            } else if (state != STATE_ACTIVATION_CODE) {
                AppCore.getInstance().networkHandler.checkConnection();
            }
        }

        updateView();
        setTitle(R.string.GENERAL_WELCOME);
    }

    public void resetToStart() {
        // Can be called from any thread. The reset runs on the UI thread because updateView
        // replaces the content view.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                state = STATE_SHOW_MESSAGE;
                attachToCore();
                AppCore.getInstance().networkHandler.checkConnection();
                updateView();
            }
        });

    }

    /**
     * Handles event codes 134 and 135, and acts only in STATE_REGISTERING or
     * STATE_RESOLVING_PRODUCTS. Any other code or state is ignored, and every change runs on the
     * UI thread.
     */
    public void onSetupEvent(short code) {
        switch (code)
        {
            case 134:

                // With debug mode on, code 134 also stores debugEnabled in DebugPreferences.
                if (DebugManager.isDebugModeEnabled()) {
                    DebugPreferences.getInstance(this.getApplicationContext()).setDebugEnabled(true);
                }

                // In the registering step, code 134 only reattaches and redraws. state is left
                // unchanged, so moving on depends on another callback.
                if (state == STATE_REGISTERING) {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            attachToCore();
                            updateView();
                        }
                    });
                }
                else if (state == SetupActivity.STATE_RESOLVING_PRODUCTS) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // state++ turns 7 into 8, STATE_SUCCESSFULL. The cleared flag means
                            // the success page opens no extra dialog.
                            oneShotNoConnection = false;
                            state++;
                            updateView();
                        }
                    });
                }
                break;
            case 135:
                // Like the other branches, this one changes state and redraws on the UI thread.
                if (state == STATE_REGISTERING) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // In the registering step, code 135 ends on the failure screen.
                            state = STATE_FAILED;
                            updateView();
                        }
                    });
                }
                else if (state == SetupActivity.STATE_RESOLVING_PRODUCTS) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Code 135 still reaches the success page (7 + 1 = 8), but with
                            // oneShotNoConnection true, so updateView shows the no-connection
                            // dialog once.
                            oneShotNoConnection = true;
                            state++;
                            updateView();
                        }
                    });
                }
                break;
            default:
                break;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // State 0 is not stored; onCreate reads the missing key back as 0.
        if (state != 0) {
            outState.putShort(STATE_KEY, state);
        }

        outState.putBoolean(BOX_KEY, eulaChecked);

        // Null strings are skipped, so getString in onCreate returns null for them.
        if (eula != null)
            outState.putString(EULA_KEY, eula);

        if (errorMessage != null)
            outState.putString(ERROR_KEY, errorMessage);

        if (activationData != null)
            outState.putString(ACT_CODE_KEY, activationData);

        // The flags are saved while the dialogs themselves are dismissed below. After recreation,
        // updateView reopens each dialog whose flag is still true.
        outState.putBoolean(EULA_SCROLL_KEY, readEulaDialogIsUp);

        outState.putBoolean(EXIT_DIALOG_KEY, exitDialogIsUp);

        outState.putBoolean(NO_CONNECTION_ONE_TIME_KEY, oneShotNoConnection);
        outState.putBoolean(NO_CONNECTION_KEY, noConnectionDialogIsUp);

        // Dialogs are closed before the activity is torn down; the saved flags bring them back.
        if (readEulaDialog != null)
            readEulaDialog.dismiss();

        if (exitDialog != null)
            exitDialog.dismiss();


        // messageDialog is the inherited field that showNoConnectionDialog assigns.
        if (messageDialog != null)
            messageDialog.dismiss();

        super.onSaveInstanceState(outState);
    }

    private void updateView() {
        // Each call inflates activity_setup again, so listeners and view state from the previous
        // call are replaced. Every state change in this class ends with a call here.
        setContentView(R.layout.activity_setup);

        setTitle(R.string.GENERAL_WELCOME);

        final RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.setup_layout);

        final Button button = (Button) this.findViewById(R.id.continueButton);

        // The continue button picks the next state from the current one, redraws, and for
        // STATE_RESOLVING_PRODUCTS starts the account check.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (state == SetupActivity.STATE_EULA) {

                    // Accepting the EULA sets autoSwitchRoute and schedules a save, so later
                    // onEulaReceived calls skip the EULA screen. With a product code in
                    // activationData the next step is the activation SMS; otherwise it is the
                    // account check.
                    Settings.getInstance().autoSwitchRoute = true;
                    Settings.getInstance().scheduleSave();

                    if (activationData != null) {
                        state = SetupActivity.STATE_ACTIVATION_CODE;
                    }
                    else {
                        state = SetupActivity.STATE_RESOLVING_PRODUCTS;
                    }
                }
                else if (state == STATE_ACTIVATION_CODE) {

                    // The receiver is registered before the SMS is sent, so a FAILED_SEND_SMS
                    // broadcast that follows reaches onSmsFailed. onDestroy unregisters it.
                    IntentFilter intentFilter = new IntentFilter("FAILED_SEND_SMS");
                    smsReceiver = new FailedSmsReceiver();
                    registerReceiver(smsReceiver, intentFilter);

                    attachToCore();
                    AppCore.getInstance().networkHandler.sendActivationSms(false);
                    state = STATE_SENDING_SMS;
                }
                else {
                    // Any other state, such as the failure screen, retries by going straight to
                    // the account check.
                    state = SetupActivity.STATE_RESOLVING_PRODUCTS;
                }

                // The view is redrawn first, so the STATE_RESOLVING_PRODUCTS spinner is up before
                // the account request starts.
                updateView();
                if ( state == STATE_RESOLVING_PRODUCTS) {
                    if (Application.isQnx) {
                        String uniqueId = android.os.Build.SERIAL;
                        AppCore.getInstance().networkHandler.checkAccountForDevice(uniqueId);
                    } else {
                        AppCore.getInstance().networkHandler.checkAccount();
                    }
                }
            }

        });

        Button doneButton = (Button) this.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (overrideIntent != null) {
                    // FLAG_ACTIVITY_CLEAR_TOP is added to the supplied intent. Without one, the
                    // map screen is opened instead.
                    overrideIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(overrideIntent);
                }
                else {
                    Intent mapIntent = ActivityIntents.createIntent(SetupActivity.this, ShowMapActivity.class);
                    ActivityIntents.startActivity(SetupActivity.this, mapIntent);
                }
            }
        });

        final LinearLayout regProfileLayout = (LinearLayout) this.findViewById(R.id.registerProfileButton);
        final TextView regProfileLayoutText = (TextView) this.findViewById(R.id.registerProfileButtonText);

        final LinearLayout readButton = (LinearLayout) this.findViewById(R.id.readButton);
        final TextView readButtonText = (TextView) this.findViewById(R.id.readButtonText);
        final ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.eula_progress_bar);
        final CheckBox eulaCheckBox = (CheckBox) this.findViewById(R.id.eula_check);
        final TextView eulaTextView = (TextView) this.findViewById(R.id.eulaText);
        final ScrollView scrollView = (ScrollView) findViewById(R.id.successful_text_scroll);
        final RelativeLayout doneLayout = (RelativeLayout) findViewById(R.id.doneLayout);
        final RelativeLayout bottomBar = (RelativeLayout) this.findViewById(R.id.layout_bottom_bar);
        final ScrollView eulaScroll = (ScrollView) this.findViewById(R.id.setup_eula_image_scroll);

        // Every child is detached from setup_layout, and each case then re-adds only its own
        // views, in display order. The references found above stay valid, so those views can be
        // added back.
        layout.removeAllViews();

        // The continue button starts enabled only when the EULA box was checked; several cases
        // below override this.
        if (eulaChecked) {
            button.setEnabled(true);
        }
        else {
            button.setEnabled(false);
        }

        switch (state)
        {
            // -1
            case STATE_FAILED:

                layout.addView(eulaTextView);

                // The message is chosen in order: a non-blank errorMessage, then the network
                // failure text when no network is available, otherwise the service-unavailable
                // text.
                if (errorMessage != null && errorMessage.trim().length() > 0) {
                    eulaTextView.setText(errorMessage);
                }
                else if (!ClientUtils.isNetworkAvailable(this)) {
                    eulaTextView.setText(R.string.INFO_NETWORK_COMMUNICATION_FAILURE);
                }
                else {
                    eulaTextView.setText(getString(R.string.INFO_SERVICE_TEMPORARILY_UNAVAILABLE));
                }

                layout.addView(bottomBar);
                break;
            // 0
            case STATE_SHOW_MESSAGE:

                layout.addView(progressBar);
                layout.addView(eulaTextView);
                layout.addView(bottomBar);
                eulaTextView.setText(getString(R.string.ACTIVATION_CHECKING_INTERNET_SETTINGS_PLEASE_WAIT) + "...");

                break;
            // 1
            case STATE_REGISTERING:

                layout.addView(progressBar);
                layout.addView(eulaTextView);
                layout.addView(bottomBar);
                eulaTextView.setText(getString(R.string.ACTIVATION_REGISTERING_LICENSE_PLEASE_WAIT) + "...");

                break;
            // 2
            case STATE_ACTIVATING:

                layout.addView(progressBar);
                layout.addView(eulaTextView);
                layout.addView(bottomBar);
                eulaTextView.setText(getString(R.string.ACTIVATION_RETRIEVING_END_USER_AGREEMENT_PLEASE_WAIT) + "...");

                break;
            // 3
            case STATE_EULA:

                // The EULA step shows the scroll area with the checkbox and read link; the full
                // text opens in a dialog.
                layout.addView(eulaScroll);

                // post delays the scroll until after layout, when the content height is known.
                eulaScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        eulaScroll.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });

                // The checkbox keeps eulaChecked and the continue button in step. eulaChecked
                // survives recreation through BOX_KEY.
                eulaCheckBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (((CheckBox) v).isChecked()) {
                            eulaChecked = true;
                            button.setEnabled(true);
                        }
                        else {
                            eulaChecked = false;
                            button.setEnabled(false);
                        }
                    }
                });

                // Underlines the whole label so it reads as a link.
                SpannableString spanString = new SpannableString(readButtonText.getText());
                spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);

                readButtonText.setText(spanString);

                readButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showEulaDialog();
                    }
                });

                layout.addView(bottomBar);

                // Reopens the EULA dialog after recreation.
                if (readEulaDialogIsUp)
                    showEulaDialog();
                break;
            // 4
            case STATE_ACTIVATION_CODE:

                layout.addView(eulaTextView);
                // Unlike the default above, the button is enabled here whatever the EULA flag.
                button.setEnabled(true);
                // Util.formatResource fills the text with the configured app name.
                eulaTextView.setText(Util.formatResource(776, AppCore.getInstance().settings.getString("configAppName")));
                layout.addView(bottomBar);
                break;

            // 5
            case STATE_SENDING_SMS:

                layout.addView(progressBar);
                layout.addView(eulaTextView);
                layout.addView(bottomBar);
                button.setEnabled(false);
                eulaTextView.setText(getString(R.string.ACTIVATION_IN_PROGRESS_PLEASE_WAIT) + "...");
                break;

            // 6
            case STATE_FAILED_SMS:

                layout.addView(eulaTextView);
                button.setEnabled(false);
                eulaTextView.setText(R.string.GENERAL_FAILED_TO_SEND_SMS);
                layout.addView(bottomBar);

                break;

            // 7
            case STATE_RESOLVING_PRODUCTS:

                layout.addView(progressBar);
                layout.addView(eulaTextView);
                // The button stays disabled while the account is checked; onSetupEvent moves on
                // from here.
                button.setEnabled(false);
                eulaTextView.setText(getString(R.string.ACTIVATION_YOUR_ACCOUNT_WILL_NOW_BE_CHECKED));
                layout.addView(bottomBar);
                break;

            // 8
            case STATE_SUCCESSFULL:
                // The title and text views are looked up inside the scroll view, which is added to
                // the layout as one unit.
                final TextView successfulText = (TextView) scrollView.findViewById(R.id.successfulText);
                final TextView successfulTitle = (TextView) scrollView.findViewById(R.id.successfulTitle);

                layout.addView(scrollView);

                // Try to split the message
                String infoText;
                // Uses the network handler's activation message when present, otherwise the
                // built-in success string.
                if (AppCore.getInstance().networkHandler.getActivationMessage() != null) {
                    infoText = AppCore.getInstance().networkHandler.getActivationMessage();
                } else {
                    infoText = getString(R.string.ACTIVATION_SETUP_SUCCESSFUL);
                }

                String fHalf = "";
                // The text is split at its first period into a title and a body. For "Setup done.
                // Enjoy" the period is at 10, so the title is "Setup done" and, since 17 > 12, the
                // body is " Enjoy". For "Done." the body becomes empty. With no period, or one at
                // index 0, the title is empty and the whole text is the body.
                int index = infoText.indexOf(".");
                if (index > 0) {
                    fHalf = infoText.substring(0, index);

                    if (infoText.length() > index + 2) {
                        infoText = infoText.substring(index + 1);
                    } else {
                        infoText = "";
                    }
                }

                successfulTitle.setText(fHalf);
                successfulText.setText(infoText);

                SpannableString spanString2 = new SpannableString(regProfileLayoutText.getText());
                spanString2.setSpan(new UnderlineSpan(), 0, spanString2.length(), 0);

                regProfileLayoutText.setText(spanString2);

                layout.addView(regProfileLayout);
                // The underlined profile link opens MyProfileActivity through openProfile.
                regProfileLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openProfile();
                    }
                });

                layout.addView(doneLayout);

                // The one-shot flag shows the no-connection dialog once and is then cleared.
                // noConnectionDialogIsUp reopens it after recreation until OK is pressed.
                if (oneShotNoConnection) {
                    showNoConnectionDialog();
                    oneShotNoConnection = false;
                }
                else if (noConnectionDialogIsUp) {
                    showNoConnectionDialog();
                }

                break;

        }

        // The exit dialog can sit over any state, so it is checked after the switch.
        if (exitDialogIsUp)
            showExitDialog();

    }

    protected void openProfile() {
        Intent myProfIntent = new Intent(this, MyProfileActivity.class);
        myProfIntent.putExtra("makeRequest", true);
        myProfIntent.putExtra("goToHome", true);
        // FLAG_ACTIVITY_NO_HISTORY keeps the profile screen out of the back stack once the user
        // leaves it.
        myProfIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        startActivity(myProfIntent);
    }

    public void showNoConnectionDialog() {
        // The flag is set before the dialog is built, so it is saved even if show fails; only OK
        // clears it.
        noConnectionDialogIsUp = true;

        messageDialog = createDialog(null, getString(R.string.INFO_SERVICE_TEMPORARILY_UNAVAILABLE), R.string.BUTTON_OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                    int whichButton) {
                noConnectionDialogIsUp = false;
                messageDialog.cancel();
            }
        });

        // Nothing is shown while the activity is finishing, and any error from show is swallowed
        // with the flag still set.
        if (!isFinishing()) {
            try {
                messageDialog.show();
            } catch (Throwable t) {
                // Cannot show dialog
            }
        }
    }

    public void showEulaDialog() {
        // Shows the stored eula text. readEulaDialogIsUp lets updateView reopen the dialog after
        // recreation.
        readEulaDialogIsUp = true;
        readEulaDialog = createDialog(getString(R.string.ACTIVATION_EULA), eula, R.string.BUTTON_OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                    int whichButton) {
                readEulaDialogIsUp = false;
                readEulaDialog.cancel();
            }
        });

        if (!isFinishing()) {
            try {
                readEulaDialog.show();
            } catch (Throwable t) {
                // Cannot show dialog
            }
        }
    }

    public void showExitDialog() {
        exitDialogIsUp = true;
        // Cancel only closes the dialog. Exit finishes the activity when it is the task root and
        // otherwise sends the whole task to the back; it leaves exitDialogIsUp true.
        exitDialog = createDialog(null, getString(R.string.INFO_DO_YOU_WISH_TO_EXIT), R.string.BUTTON_CANCEL, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                    int whichButton) {
                exitDialogIsUp = false;
                exitDialog.cancel();

            }
        }, R.string.GENERAL_EXIT, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,
                    int whichButton) {

                if (isTaskRoot()) {
                    finish();
                }
                else {
                    moveTaskToBack(true);
                }
            }
        });

        try {
            if (!isFinishing()) {
                exitDialog.show();
            }
        } catch (Exception e) {
            Log.d("SetupActivity", "Unable to show exit dialog.");
            // Could not show dialog

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (smsReceiver != null) {
            // Unregisters the SMS receiver registered by onCreate or the continue button.
            unregisterReceiver(smsReceiver);
        }

        if (exitDialog != null) {
            exitDialog.dismiss();
        }
    }

    public void startRegistering() {
        // Shows the registering spinner first, then sends registerLicense; a result comes back
        // through onSetupEvent or another callback.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                state = STATE_REGISTERING;
                updateView();
                AppCore.getInstance().networkHandler.registerLicense();
            }
        });

    }

    public void onEulaReceived(final String eulaString, final String productCode) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // A non-null productCode stored in activationData later routes the flow through
                // the activation SMS step.
                activationData = productCode;
                eula = eulaString;

                int nextState;
                // With autoSwitchRoute false, the EULA screen shows. Once the EULA is accepted the
                // setting is true, so a later call jumps straight to STATE_ACTIVATION_CODE, or to
                // STATE_RESOLVING_PRODUCTS when productCode is null.
                if (!Settings.getInstance().autoSwitchRoute) {
                    nextState = STATE_EULA;
                } else {
                    nextState = (productCode != null) ? STATE_ACTIVATION_CODE : STATE_RESOLVING_PRODUCTS;
                }

                state = (short) nextState;

                updateView();
            }
        });
    }

    public void onSmsFailed() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Reached from FailedSmsReceiver. On this screen the continue button stays
                // disabled.
                state = STATE_FAILED_SMS;
                updateView();
            }
        });
    }

    public void onProductsSuccessful(String lastUpdated, String dayDifference) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Goes back to the account-check step, draws its spinner, then sends the request.
                state = STATE_RESOLVING_PRODUCTS;
                updateView();
                if (Application.isQnx) {
                    String uniqueId = android.os.Build.SERIAL;
                    AppCore.getInstance().networkHandler.checkAccountForDevice(uniqueId);
                } else {
                    AppCore.getInstance().networkHandler.checkAccount();
                }
            }
        });
    }

    public void onError(final String errorCode) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // A null code keeps any earlier errorMessage, so the failure screen can still show
                // it.
                if (errorCode != null)
                    errorMessage = errorCode;

                state = STATE_FAILED;
                updateView();
            }
        });
    }

    public void onSetupFailed(final String message) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Unlike onError, a null message clears errorMessage, so the failure screen falls
                // back to the network or service text.
                errorMessage = message;
                state = STATE_FAILED;
                updateView();
            }
        });
    }

    public void showEula(final String eulaString) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Shows the EULA step with the given text and leaves activationData as it was.
                eula = eulaString;
                state = STATE_EULA;
                updateView();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back opens the exit dialog except on the success page, where it does nothing;
        // super.onBackPressed is never called.
        if (state != STATE_SUCCESSFULL) {
            showExitDialog();
        }
    }

    /* BroadcastReceiver that listens for failed send sms */
    private class FailedSmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a FAILED_SEND_SMS broadcast changes state.
            if (intent.getAction().equals("FAILED_SEND_SMS")) {
                onSmsFailed();
            }
        }
    }

}
