/*
 * Shows the user's login text and an editable email, loads the profile through a purchase request
 * when the Intent sets makeRequest, and sends email changes as a profile update. Three booleans
 * record which dialogs are up; onSaveInstanceState writes them to the bundle and then dismisses
 * the dialogs, and populateFields reopens them after recreation. Server results arrive in onEvent:
 * event 16 fills credentials and email and repopulates the screen, and event 58 shows the returned
 * confirmation text. goToHome makes Back open ShowMapActivity.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.core.AppCore;
import se.pridatra.model.Journey;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.util.Util;
import se.pridatra.android.client.PurchaseManager;
import se.pridatra.android.client.util.ActivityIntents;

public class MyProfileActivity extends BaseActivity implements MessageListener {
	private boolean progressDialogShown = false;
	private boolean profileUpdatedDialogShown = false;
	private boolean emailInvalidDialogShown = false;
	private String profileUpdatedMessage = "";
	private String credentials = null;
	private String email = null;
	private AlertDialog profileUpdatedDialog = null;
	private AlertDialog emailInvalidDialog = null;
	private ProgressDialog progressDialog = null;

	boolean goToHome = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkReady()) {
			return;
		}
		setContentView(R.layout.activity_my_profile);
		setTitle(getString(R.string.MOBILE_SHOP_MY_PROFILE));

		if (savedInstanceState != null) {
			progressDialogShown = savedInstanceState.getBoolean("ProgressDialogIsUp");
			profileUpdatedDialogShown = savedInstanceState.getBoolean("ProfileUpdatedDialogIsUp");
			emailInvalidDialogShown = savedInstanceState.getBoolean("EmailInvalidDialogIsUp");
			profileUpdatedMessage = savedInstanceState.getString("ProfileUpdatedMessage");
			goToHome = savedInstanceState.getBoolean("goToHome");
		}

		Intent intent = getIntent();
		if (intent != null) {
			credentials = intent.getStringExtra("credentials");
			email = intent.getStringExtra("email");
			// An Intent value overwrites the goToHome restored from the bundle just above,
			// defaulting to false when the extra is absent.
			goToHome = intent.getBooleanExtra("goToHome", false);
		}

		if (intent != null && intent.getBooleanExtra("makeRequest", false)) {
			// This activity is passed as listener, so the request's results come back through
			// onEvent and onByteEvent.
			final Request req = PurchaseManager.createPurchaseRequest(this, 1, this);
			showProgress(null, Util.getString(326), req);
		}

		populateFields();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (restarting == false) {
			if (checkReady()) {
				return;
			}
		}
	}

	private void populateFields() {
		final TextView TVlogin = (TextView) findViewById(R.id.login_text);

		// The login text is replaced only by non-blank credentials; otherwise the layout's own
		// text stays.
		if (credentials != null && credentials.trim().length() > 0) {
			TVlogin.setText(credentials);
		}

		final EditText emailEdit = (EditText) findViewById(R.id.email_edit);
		if (email != null && email.trim().length() > 0) {
			emailEdit.setText(email);
		} else {
			emailEdit.setText("");
		}

		// After recreation, a progress dialog that was up is reopened with a new profile update
		// for the current email field, since no request object survives the save. When onEvent
		// calls this method, dismissProgressDialog has already cleared the flag, so no request is
		// sent again then.
		if (progressDialogShown) {
			final Request request = Request.profileUpdate(null, emailEdit.getText().toString(), MyProfileActivity.this);
			showProgressDialog(null, getString(R.string.GENERAL_UPDATING_PROFILE), request);
		}

		if (profileUpdatedDialogShown) {
			showProfileUpdatedDialog();
		}

		if (emailInvalidDialogShown) {
			showEmailInvalidDialog();
		}

		Button saveButton = (Button) findViewById(R.id.save_button);
		saveButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validate email adress ...
				if ((emailEdit.getText().length() == 0) || Util.isEmail(emailEdit.getText().toString())) {

					// "Email Address" ok, send to server
					email = emailEdit.getText().toString();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((EditText) findViewById(R.id.email_edit)).setText(email);
						}
					});

					Request request = Request.profileUpdate(null, emailEdit.getText().toString(), MyProfileActivity.this);
					showProgressDialog(null, getString(R.string.GENERAL_UPDATING_PROFILE), request);
					// Setting the flag after the request starts makes a rotation during the update
					// resend it from populateFields.
					progressDialogShown = true;
				} else {
					MyProfileActivity.this.showEmailInvalidDialog();
					MyProfileActivity.this.emailInvalidDialogShown = true;
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean("ProgressDialogIsUp", progressDialogShown);
		savedInstanceState.putBoolean("ProfileUpdatedDialogIsUp", profileUpdatedDialogShown);
		savedInstanceState.putBoolean("EmailInvalidDialogIsUp", emailInvalidDialogShown);
		savedInstanceState.putString("ProfileUpdatedMessage", profileUpdatedMessage);

		dismissProgressDialog();
		dismissProfileUpdatedDialog();
		dismissEmailInvalidDialog();

		savedInstanceState.putBoolean("goToHome", goToHome);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onByteEvent(final Request request, final int eventType, final byte responseCode, final Object responseData) {
		dismissProgressDialog();
		// This stays false after the dismiss call has cleared it, so a later save will not reopen
		// the progress dialog.
		progressDialogShown = false;
		super.onByteEvent(request, eventType, responseCode, responseData);
	}

	public void showEmailInvalidDialog() {
		emailInvalidDialog = createDialog(null, getString(R.string.INFO_PLEASE_ENTER_A_VALID_EMAIL_ADRESS), R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyProfileActivity.this.dismissEmailInvalidDialog();
			}
		});

		// The dialog is shown only while the activity is not finishing, and any Throwable from
		// show is dropped.
		if (isFinishing() == false) {
			try {
				emailInvalidDialog.show();
			} catch (Throwable e) {

			}
		}
	}

	public void showProfileUpdatedDialog() {
		profileUpdatedDialog = new AlertDialog.Builder(this).create();
		profileUpdatedDialog.setMessage(profileUpdatedMessage);
		profileUpdatedDialog.setButton(getString(R.string.BUTTON_OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyProfileActivity.this.dismissProfileUpdatedDialog();
			}
		});

		if (isFinishing() == false) {
			try {
				profileUpdatedDialog.show();
			} catch (Throwable e) {

			}
		}
	}

	private void showProgressDialog(String title, String message, final Request request) {
		// Cancelling cancels the request captured here; onByteEvent is the other path that
		// dismisses this dialog.
		progressDialog = createProgressDialog(this, title, message, false, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling cancels the request and clears the flag, so the dialog does
				// not come back after a rotation.
				request.cancel();
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialogShown = false;
			}
		});
	}

	private void dismissProgressDialog() {
		// Each dismiss helper works with no dialog open and always clears its flag, so calling it
		// twice has no further effect.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressDialogShown = false;
	}

	private void dismissProfileUpdatedDialog() {
		if (profileUpdatedDialog != null) {
			profileUpdatedDialog.dismiss();
			profileUpdatedDialog = null;
		}
		profileUpdatedDialogShown = false;
	}

	private void dismissEmailInvalidDialog() {
		if (emailInvalidDialog != null) {
			emailInvalidDialog.dismiss();
			emailInvalidDialog = null;
		}
		emailInvalidDialogShown = false;
	}

	@Override
	public void onEvent(Request request, final int eventType, final Object data) {
		switch (eventType) {
			case 16:
				// profile data received
				dismissProgressDialog();
				// The profile arrives as a Journey; buildProfileText makes the login text and the
				// owner field supplies the email.
				Journey profileJourney = (Journey) data;
				credentials = buildProfileText(profileJourney);
				email = profileJourney.getOwner();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						populateFields();
					}
				});
				break;
			case 58:
				// profile update confirmed with a message
				dismissProgressDialog();
				profileUpdatedMessage = (String) data;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showProfileUpdatedDialog();
						// The flag is set on the UI thread right after the dialog opens, so a
						// later save can reopen it with the same message.
						profileUpdatedDialogShown = true;
					}
				});
				break;
		}
	}

	/**
	 * Builds the user id line and a blank line, then the destination name, a login line from the
	 * origin name and a password line from the via name, each only when non-empty. With only an
	 * origin name "abc", the result is the id line, a blank line and "Login: abc".
	 */
	protected String buildProfileText(Journey profileJourney) {
		StringBuffer sb = new StringBuffer();

		sb.append(getString(R.string.GENERAL_USER_ID) + ": " + AppCore.getInstance().networkHandler.getUserId());
		sb.append("\n\n");

		if (profileJourney.getDestinationName() != null && profileJourney.getDestinationName().length() > 0) {
			sb.append(profileJourney.getDestinationName());
			sb.append("\n");
		}

		if (profileJourney.getOriginName() != null && profileJourney.getOriginName().length() > 0) {
			sb.append(getString(R.string.GENERAL_LOGIN) + ": " + profileJourney.getOriginName());
			sb.append("\n");
		}

		if (profileJourney.getViaName() != null && profileJourney.getViaName().length() > 0) {
			sb.append(getString(R.string.GENERAL_PASSWORD) + ": " + profileJourney.getViaName());
		}

		return sb.toString();
	}

	@Override
	public void onBackPressed() {
		// Starting ShowMapActivity here leaves this activity running instead of finishing it.
		if (goToHome) {
			startActivity(ActivityIntents.createIntent(this, ShowMapActivity.class));
		} else {
			super.onBackPressed();
		}
	}
}
