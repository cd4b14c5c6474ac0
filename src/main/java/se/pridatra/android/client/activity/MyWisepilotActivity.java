/*
 * Shows an account screen: a text with the config version and the bytes received, and a menu built
 * once a purchase request returns a Journey. onCreate starts that request. onEvent type 16 hides
 * the progress and calls populateMenu, which adds entries for profile, subscriptions and license
 * information, one entry for each leg of kind 1, and an upgrade entry when timeZoneOffset is
 * positive. Taps are dispatched on the entry's code. Leg entries keep code -1 and fall to the
 * default branch. License information fetches the EULA only while eulaText is empty and shows it
 * from eulaText afterwards.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.PurchaseManager;
import se.pridatra.android.client.Tracker;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.core.AppCore;
import se.pridatra.core.Settings;
import se.pridatra.model.Journey;
import se.pridatra.model.JourneyLeg;
import se.pridatra.request.DataReader;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.util.Util;

public class MyWisepilotActivity extends BaseActivity implements MessageListener{
	/**
	 * Assigned in populateMenu, the same UI-thread call that adds the profile entry. So it is set
	 * before the profile branch or getCredentials can read it.
	 */
	private Journey journey;
	private AlertDialog eulaDialog;
	private CompositeAdapter<CompositeAdapter.AdapterItem> adapter;
	
	/**
	 * Empty means the EULA has not been fetched yet. Event type 29 fills it.
	 */
	private String eulaText = "";


	/**
	 * Menu row of one of two kinds: a fixed entry with a code and title, or a journey leg titled
	 * by its line name with code -1.
	 */
	private class MenuEntry extends CompositeAdapter.AdapterItem {
		private JourneyLeg journeyLeg = null;
		private short code = -1;
		private String title = "";


	
		public MenuEntry(JourneyLeg journeyLeg) {
			this.journeyLeg = journeyLeg;
			this.title = journeyLeg.lineName;
		}
		
		public MenuEntry(short code, String title) {
			this.code = code;
			this.title = title;
		}
		
		public short getCode() {
			return this.code;
		}
		
		public JourneyLeg getLicense() {
			return this.journeyLeg;
		}
		
		@Override
		public String getTitle() {
			return this.title;
		}

		@Override
		public void loadImage(ImageView iv) {
			// Not used in this adapter
		}
	}

	/**
	 * Shows MyWisepilot.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!checkReady()){
			return;
		}

		setContentView(R.layout.activity_my_wisepilot);
		setTitle(this.getString(R.string.MOBILE_SHOP_MY_WISEPILOT));

		ListView listView = (ListView) findViewById(android.R.id.list);
		TextView wisepilotText = (TextView) findViewById(R.id.my_wisepilot_text);
		
		// Display available data.
		final String data = 
			Util.formatResource(633, AppCore.getInstance().getConfigVersion()) + "\n";

		wisepilotText.setText(data + this.getString(R.string.GENERAL_DATA_RECEIVED) + ": " + DataReader.formatReceivedBytes());

		this.adapter = new CompositeAdapter<CompositeAdapter.AdapterItem>(this, R.layout.composite_list_item_level_1_no_icon);
		// The list stays empty until this request answers with event type 16.
		final Request r = PurchaseManager.createPurchaseRequest(this, 1, this);
		showProgress(null, Util.getString(326), r);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent;
				MenuEntry menuEntry = (MenuEntry)parent.getItemAtPosition(position);
				short code = menuEntry.getCode();
				
				switch (code)
				{
					case 1102: // License information
						// The first tap requests the EULA and the event handler shows it. Later
						// taps show the cached text directly.
						if(eulaText.equals("")){
							final Request r2 = Request.eulaRequest(MyWisepilotActivity.this);
							showProgress(null, getString(R.string.GENERAL_PLEASE_WAIT), r2);
						}
						else{
							showEula();
						}
						break;
					case 1404:
						final Settings settings = Settings.getInstance();

						AlertDialog ad;
						// Title and message come from settings.licenseKey and settings.licenseUrl.
						// The download button opens settings.lastQuery.
						ad = createDialog(settings.licenseKey, settings.licenseUrl, R.string.BUTTON_CANCEL, null, R.string.BUTTON_DOWNLOAD,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id)
								{
									openDownload(settings.lastQuery);
								}
							});

						ad.show();
						break;
					case 404:
						intent = new Intent(MyWisepilotActivity.this, MyProfileActivity.class);
						intent.putExtra("credentials", getCredentials());					
						// The email extra is added only when the journey owner is non-null and not
						// blank.
						if(MyWisepilotActivity.this.journey.getOwner() != null &&
						    MyWisepilotActivity.this.journey.getOwner().trim().length() > 0){
							    intent.putExtra("email", MyWisepilotActivity.this.journey.getOwner());					    
						}
						MyWisepilotActivity.this.startActivity(intent);
						break;
					case 405:
						intent = new Intent(MyWisepilotActivity.this, MyServicesActivity.class);
						MyWisepilotActivity.this.startActivity(intent);
						break;
					default:						
						intent = new Intent(MyWisepilotActivity.this, EnterCodeActivity.class);
						// The leg goes through ObjectRegistry. Only its registration id is put on
						// the intent, under the ObjectRegistry.namespace key.
						int intentId = ObjectRegistry.register(menuEntry.getLicense());
						intent.putExtra(ObjectRegistry.namespace, intentId);
						MyWisepilotActivity.this.startActivity(intent);
						break;
				}
			}
			
		});
		

	}
	
   /**
    * Starts with a user id line and a blank line. It then adds the destination name on its own
    * line, the origin name after the login label, and the via name after the password label. Each
    * of the three is added only when it is non-null and non-empty.
    */
   protected String getCredentials(){
		StringBuffer sb = new StringBuffer();
    	
    	sb.append(getString(R.string.GENERAL_USER_ID)+": "+AppCore.getInstance().networkHandler.getUserId());
    	sb.append("\n\n");
    	
    	if(this.journey.getDestinationName() != null && this.journey.getDestinationName().length() > 0){
    		sb.append(this.journey.getDestinationName());
    		sb.append("\n");
    	}
    	if(this.journey.getOriginName() != null && this.journey.getOriginName().length() > 0){
    		sb.append(getString(R.string.GENERAL_LOGIN)+": "+this.journey.getOriginName());
    		sb.append("\n");
    	}
    	if(this.journey.getViaName() != null && this.journey.getViaName().length() > 0){
    		sb.append(getString(R.string.GENERAL_PASSWORD)+": "+this.journey.getViaName());
    	}
    	return sb.toString();
    }
	
	protected void onPause() {
		super.onPause();
	}
	protected void onStart() {
		super.onStart();
		Tracker.logEvent(this, "My WP page viewed");
	}


	protected void onResume() {
		super.onResume();
		if(restarting || !checkReady())
		{
			return;
		}

		// A failure to find or lay out the list is logged as a warning and does not stop the
		// resume.
		try
		{
			View listView = findViewById(android.R.id.list);
			listView.requestLayout();
		}
		catch (Exception e)
		{
			Log.w("MyWisepilotActivity", "Minor startup error", e);
		}
	}

	protected void onDestroy()
	{
		// Dismisses any progress still shown for the purchase or EULA request.
		hideProgress();
		super.onDestroy();
	}
	
	/**
	 * Both handled types move their work to the UI thread. Other types are ignored here, so their
	 * progress stays shown.
	 */
	public void onEvent(Request r, int type, final Object obj) {
		switch(type){
			case 16: // licenses
				runOnUiThread(new Runnable() {
					public void run(){
						hideProgress();
						populateMenu((Journey) obj);
					}
				});			
				break;
			case 29: // EULA text
				runOnUiThread(new Runnable() {
					public void run(){
						eulaText = (String) obj;
						hideProgress();
						showEula();
					}
				});	
				break;
			default:
				break;
		}
	}
	/**
	 * Any byte event hides the progress before the base class handles it.
	 */
	public void onByteEvent(Request r, int type, byte percent, Object obj) {
		hideProgress();
		super.onByteEvent(r, type, percent, obj);
	}
	
	/**
	 * The OK button cancels the dialog. A failure while showing it is logged and not thrown.
	 */
	private void showEula(){
		eulaDialog = createDialog(getString(R.string.ACTIVATION_EULA), eulaText, R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					eulaDialog.cancel();
				}
			});	
		
		try {
			eulaDialog.show();
		}
		catch (Throwable e) {
			Log.e("MyWisepilotActivity", "Failed to show eula", e);
		}
	}
	
	
	/**
	 * Fixed entries come first in a set order, then the legs, then the optional upgrade entry.
	 * Each call adds to the rows already present.
	 */
	private void populateMenu(Journey journey){
		this.adapter.addItem(new MyWisepilotActivity.MenuEntry((short)404, this.getString(R.string.MOBILE_SHOP_MY_PROFILE)));
		this.adapter.addItem(new MyWisepilotActivity.MenuEntry((short)405, this.getString(R.string.MOBILE_SHOP_SUBSCRIPTIONS)));
		this.adapter.addItem(new MyWisepilotActivity.MenuEntry((short)1102, this.getString(R.string.MOBILE_SHOP_LICENSE_INFORMATION))); 
		this.journey = journey;
		Vector licenses = journey.getLegs();

    	for (int i = 0, size = licenses.size(); i < size; i++)
    	{
    		JourneyLeg license = (JourneyLeg) licenses.elementAt(i);
    		// Only legs of kind 1 get a menu entry.
    		if (license.kind == 1)
    			this.adapter.addItem(new MyWisepilotActivity.MenuEntry(license));
    	}
    	
    	if(Settings.getInstance().timeZoneOffset > 0){
    		this.adapter.addItem(new MyWisepilotActivity.MenuEntry((short)1404, this.getString(R.string.UPGRADE_AVAILABLE_TITLE))); 
    	}
    	
    	this.adapter.notifyDataSetChanged();
	}
}
