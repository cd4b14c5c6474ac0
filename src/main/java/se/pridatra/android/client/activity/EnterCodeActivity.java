/*
 * Takes an extension or upgrade code typed by the user for one journey leg and submits it. The leg
 * arrives through ObjectRegistry: onCreate takes it out with unregister, and onSaveInstanceState
 * registers it again and stores the new id in the bundle. submitCode either sends a 20-character
 * code through the network handler or sends any other non-empty code as an upgrade request.
 * Replies come back through onEvent, onByteEvent or onRegistered, which clear the progress dialog
 * and show the outcome in resultDialog.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.ShopEventHandler;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.core.AppCore;
import se.pridatra.model.JourneyLeg;
import se.pridatra.model.PoiEntry;
import se.pridatra.request.Favourites;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.util.Util;

public class EnterCodeActivity extends BaseActivity implements MessageListener
{
	/**
	 * The leg being extended; the activity finishes at once if it cannot be found.
	 */
	private JourneyLeg proposal = null;
	/**
	 * First step of the proposal, which supplies the title code and the description text.
	 */
	private PoiEntry proposalItem = null;
	private ProgressDialog progressDialog;
	/**
	 * Kept so that onSaveInstanceState can dismiss a result dialog that is still open.
	 */
	private AlertDialog resultDialog = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        if (!checkReady())
            return;

		setContentView(R.layout.activity_enter_code);
		setTitle(getString(R.string.BUTTON_ENTER_EXTENSION_CODE));

		final Intent intent = getIntent();
		int proposalId = -1;
		// A saved id takes priority; the intent is read only when no saved id exists, and its
		// extra defaults to 0.
		if ( savedInstanceState != null)
			proposalId = savedInstanceState.getInt("Proposal", -1);
		if ( intent != null && proposalId == -1 )
			proposalId = intent.getIntExtra(ObjectRegistry.namespace, 0);

		proposal = (JourneyLeg) ObjectRegistry.unregister(proposalId);
		// A screen restored after the app was stopped finds the registry empty, and closes.
		if (proposal == null) {
			finish();
			return;
		}

		// Assumes the leg has at least one step and that the first step is a PoiEntry.
		proposalItem = (PoiEntry)proposal.getSteps().get(0);
		// A null or blank code falls back to the stop's subtitle as the title.
		if (proposalItem.code == null || proposalItem.code.trim().equals(""))
		{
			setTitle(proposal.stop.getSubtitle());
		}
		else
			{
			setTitle(proposalItem.code);
			}

		((TextView)findViewById(R.id.descriptionText)).setText(proposalItem.category);
		((Button)findViewById(R.id.submitButton)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				submitCode();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
        if (!restarting && checkReady())
            return;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The proposal is registered again because onCreate took it out with unregister; the
		// returned id is what a recreated activity reads back.
		outState.putInt("Proposal", ObjectRegistry.register(proposal));
		// Dialogs are closed before the state is saved, so none is left showing across recreation.
		dismissAlert(this.resultDialog);
		this.hideProgress();

		super.onSaveInstanceState(outState);
	}

	private void showProgress(String title, String msg, final  Request request)
	{
		progressDialog = createProgressDialog(this, title, msg, false, false, null);
	}

	public void hideProgress()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void onMessage(final String message)
	{
        showDialog(null, message);
	}

    public void showDialog(final String title, final String message)
    {
        // Favourites are asked to refresh before any result dialog is shown, whatever the message
        // says.
        Favourites.getInstance().requestFavourites(true, false);

        // The dialog work is posted to the UI thread, so this method can be called from any
        // thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                hideProgress();

                String actualTitle = title;
                // A null title falls back to the extend button's label.
                if ( actualTitle == null )
                    actualTitle = getString(R.string.BUTTON_EXTEND);

                resultDialog = EnterCodeActivity.this.createDialog(actualTitle, message, R.string.BUTTON_OK);
                resultDialog.show();
            }
        });
    }

	public void showWrongCodeError(final Object target)
	{
		hideProgress();

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
	    		// The dialog appears only when target is null; otherwise the call only closes the
	    		// progress dialog.
	    		if (target == null)
				{
					resultDialog = EnterCodeActivity.this.createDialog(EnterCodeActivity.this.getString(R.string.BUTTON_EXTEND),
																																	EnterCodeActivity.this.getString(R.string.INFO_SECURITY_WRONG_EXTENSION_CODE),
																																	R.string.BUTTON_OK);
					resultDialog.show();
				}
			}
		});
	}

	protected void submitCode()
	{
		String code = ClientUtils.stripPhoneFormatting(
				((EditText)findViewById(R.id.enterCodeField)).getText().toString().trim());
		// Example: "12345678901234567890" becomes "12345 67890 12345 67890"; input of any other
		// length is kept as it was after the first strip.
		if (code.length() == 20) // split in groups
		{
			StringBuffer codeDisplay = new StringBuffer(25);
			codeDisplay.append(code.substring(0, 5));
			codeDisplay.append(' ');
			codeDisplay.append(code.substring(5, 10));
			codeDisplay.append(' ');
			codeDisplay.append(code.substring(10, 15));
			codeDisplay.append(' ');
			codeDisplay.append(code.substring(15, 20));

			code = codeDisplay.toString();
		}

		// The length is measured on the re-stripped code, and that stripped form is what the
		// 20-character path sends.
		String strippedCode = ClientUtils.stripPhoneFormatting(code);
		int length = strippedCode.length();

		((ShopEventHandler)AppCore.getInstance().networkHandler.getDelegate()).setCurrentActivity(this);
		// Before this, the activity is set as current on the network handler's delegate. Exactly
		// 20 characters go to the network handler as an extension code, any other non-empty code
		// goes out as an upgrade request carrying the code, and an empty code gets the wrong-code
		// dialog with no request sent.
		if (length == 20)
		{
			showProgress(null, Util.getString(326), null);
			AppCore.getInstance().networkHandler.sendExtensionCode(strippedCode);
		}
		else if(length > 0)
		{
	        Request request = Request.upgradeRequest(code, this, null);
			showProgress(null, Util.getString(326), request);
		}
		else
		{
			resultDialog = EnterCodeActivity.this.createDialog(
					null, EnterCodeActivity.this.getString(R.string.INFO_SECURITY_WRONG_EXTENSION_CODE),
					R.string.BUTTON_OK);
			resultDialog.show();
		}
	}

    @Override
    public void onEvent(Request request, int messageId, Object data)
    {
        // Message 19 carries the result text either as a String or as the first element of an
        // Object[].
        if (messageId == 19)
        {
            if (data instanceof Object[])
            {
                Object[] array = (Object[])data;
            	onMessage((String)array[0]);
            }
            else if (data instanceof String)
            {
                onMessage((String)data);
            }
            else
            {
            	Log.e("EnterCodeActivity", "Unknown type of data " + data);
            }
        }
    }

    @Override
    public void onByteEvent(Request request, int messageId, byte responseCode, Object data)
    {
        hideProgress();
    	// Response code 69 shows the wrong-code message; every other code goes to BaseActivity's
    	// handling, after the progress dialog is closed.
    	if (responseCode == 69)
    	{
    		runOnUiThread(new Runnable()
    		{
    			@Override
    			public void run()
    			{
    				showDialog(null, getString(R.string.INFO_SECURITY_WRONG_EXTENSION_CODE));
    			}
    		});
    	}
    	else
        {
            super.onByteEvent(request, messageId, responseCode, data);
        }
    }

    /**
     * Handles a successful registration by clearing progress and showing the valid-registration
     * message; redirectConfPanel is not read.
     */
    public void onRegistered(String redirectConfPanel)
    {
        hideProgress();
        showDialog(null, getString(R.string.INFO_SETUP_PANEL_VALID_REG_INFO));
    }
}
