/*
 * Takes a license key from the user, registers it through the network handler, then starts an
 * account check and opens the map. While this screen exists it is the network handler's delegate;
 * the previous delegate is kept and put back in onDestroy only if this screen is still the
 * delegate. Success arrives in onHeaderReceived. Request errors and failures go on to
 * BaseActivity's onByteEvent with sequence 12 or 20, and the remaining callbacks do nothing. The
 * key text is saved to preferences on pause and reloaded on resume when the field is empty.
 */
package se.pridatra.android.client.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.core.AppCore;
import se.pridatra.request.MessageListener;
import se.pridatra.request.ShortMessageListener;
import se.pridatra.request.UserListener;
import se.pridatra.request.UserManager;
import se.pridatra.android.client.Application;
import se.pridatra.util.Util;

public final class RegisterActivity extends BaseActivity implements
		UserListener
{
	private ProgressDialog progressDialog;
	private EditText licenseKeyEdit;
	/** The delegate this screen replaces (the app's ShopEventHandler); it gets the callbacks back when the screen goes. */
	private UserListener previousDelegate;

	/**
	 * Sends the typed key and shows a progress dialog, which onHeaderReceived or onRequestError
	 * dismisses.
	 */
	private void submitLicenseKey()
	{
		String key = ((EditText) findViewById(R.id.licenseKeyEditText))
				.getText().toString();
		AppCore.getInstance().networkHandler.registerKey(key);
		progressDialog = showProgressDialog(this,
								Util.getString(351),
								null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!checkReady())
		{
			return;
		}

		setContentView(R.layout.activity_register);

		licenseKeyEdit = (EditText) findViewById(R.id.licenseKeyEditText);
		licenseKeyEdit.setText("XXXXX-XXXXX-XXXXX-XXXXX");

		View btn = findViewById(R.id.registerButton);
		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				submitLicenseKey();
			}
		});

		// The current delegate must be read before it is replaced, or it could not be restored in
		// onDestroy.
		previousDelegate = AppCore.getInstance().networkHandler.getDelegate();
		AppCore.getInstance().networkHandler.setDelegate(this);

	}

	@Override
	protected void onDestroy()
	{
		// Restores only when this screen is still the delegate, so a delegate set later elsewhere
		// is not overwritten.
		if (AppCore.getInstance().networkHandler.getDelegate() == this)
		{
			AppCore.getInstance().networkHandler.setDelegate(previousDelegate);
		}
		super.onDestroy();
	}

	@Override
	public void onFailure(byte status, Object message)
	{
		// The failure is passed on with sequence 20 and no request.
		super.onByteEvent(null, 20, status, message);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (restarting)
		{
			return;
		}

		// Only an empty field is filled from preferences, so text already in the field is kept.
		if (licenseKeyEdit.getText().toString().equals(""))
		{
			String licenseKey = getSettings().getString(
					"licenseKeyEditText", "");
			licenseKeyEdit.setText(licenseKey);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// During a restart the key is not written to preferences.
		if (restarting)
		{
			return;
		}

		SharedPreferences.Editor e = getSettings()
				.edit();

		e.putString("licenseKeyEditText", licenseKeyEdit.getText()
				.toString());
		// commit writes the preference synchronously before onPause returns.
		e.commit();
	}

	@Override
	public void onRequestError(byte status, Object message)
	{

		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}

		// The progress dialog is removed first, then the error is passed on with sequence 12.
		super.onByteEvent(null, 12, status,
				message);
	}

	@Override
	public void onAckReceived(Object[] keys, Integer status)
	{

	}

	@Override
	public void onHeaderReceived(String firstValue, String secondValue, boolean flag, String thirdValue,
			String fourthValue)
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}

		Log.v("RegisterActivity", "registerOk");

		// After a successful registration the account is checked again; on QNX the device serial
		// is sent with the check.
		if (Application.isQnx)
		{
			String deviceId = Build.SERIAL;
			AppCore.getInstance().networkHandler.checkAccountForDevice(deviceId);
		}
		else
		{
			AppCore.getInstance().networkHandler.checkAccount();
		}

		// The map opens right after the check request is sent, without waiting for its answer;
		// finish removes this screen from the back stack.
		Intent result = new Intent(this, ShowMapActivity.class);
		startActivity(result);

		finish();
	}

	@Override
	public void onEulaFailed(byte status, Object message)
	{

	}

	@Override
	public void onQuotaExceeded(Object message)
	{

	}

	@Override
	public void onDataFailed(byte status, Object message)
	{

	}

	@Override
	public void onDisconnect()
	{
	}

	@Override
	public void onPendingRequest(ShortMessageListener listener)
	{

	}

	@Override
	public void onReady()
	{

	}

	@Override
	public void onRedirect(Object redirectTo, MessageListener originalListener)
	{

	}

	@Override
	public void onServerMessage(Object message)
	{

	}

	@Override
	public void onActivated()
	{

	}

	@Override
	public void onActivationFailed(String error)
	{

	}

	@Override
	public void onAuthFailed(Object message)
	{

	}

	@Override
	public void onConnectionFailed(byte status, Object message)
	{

	}

	@Override
	public void onEulaReceived(String url)
	{

	}

	/**
	 * Returns 0 as the transport, and shouldRetry below returns false.
	 */
	@Override
	public int getPreferredTransport(UserManager userManager)
	{
		return 0;
	}

	@Override
	public void onInvalidKey(String key)
	{

	}

	@Override
	public void onLogoutRequested(String reason)
	{

	}

	@Override
	public void onRejected(Object obj)
	{

	}

	@Override
	public void onResponseRejected(Object obj)
	{

	}

	@Override
	public void onSmsSent(String originator, String recipient)
	{
	}

	@Override
	public void onSocketError(byte status, Object message)
	{
	}

	@Override
	public boolean shouldRetry(UserManager userManager)
	{
		return false;
	}

	@Override
	public void onSubscriptionExtension(String from, String to,
			String serialNo, boolean autoSubscribe)
	{

	}
}
