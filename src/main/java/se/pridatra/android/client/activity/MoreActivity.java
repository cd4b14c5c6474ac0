/*
 * Builds the More menu from fixed entries plus service entries loaded from a local data source,
 * and runs the tapped entry's action. onResume rebuilds the menu and opens the services loader
 * asynchronously. The loader reports back through onError, which, on a null exception, appends one
 * MenuItem2 per loaded Notice. Fixed entries use a string resource id as their action id and
 * service entries use their Notice type; the click listener switches on that id, sending service
 * types to handleService and starting activities for the rest. Replies to service requests arrive
 * in onEvent, which runs the dialog, dial, login and browser steps on the UI thread.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.Tracker;
import se.pridatra.android.client.loader.TelephonyNetwork;
import se.pridatra.android.client.n.DatabaseErrorListener;
import se.pridatra.android.client.n.ServiceNames;
import se.pridatra.android.client.n.ServicesDataSource;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.CompositeAdapter.AdapterItem;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.android.hybrid.HybridMapManager;
import se.pridatra.android.hybrid.HybridSettings;
import se.pridatra.core.AppCore;
import se.pridatra.core.Settings;
import se.pridatra.model.Notice;
import se.pridatra.model.Page;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.support.Services;
import se.pridatra.util.Util;

public class MoreActivity extends BaseActivity implements MessageListener, DatabaseErrorListener {

	ServicesDataSource servicesLoader = null;
	List<Notice> services = null;
	CompositeAdapter<AdapterItem> menuAdapter;

	/**
	 * Dismisses the loading dialog shown in onResume when the hybrid map manager posts message 6;
	 * other message codes are ignored.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 6: {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!checkReady()) {
			return;
		}

		setContentView(R.layout.activity_more);
		// Created once per activity instance; onPause closes it and each onResume opens it again
		// asynchronously.
		servicesLoader = new ServicesDataSource(this);

		setTitle(getString(R.string.BUTTON_SERVICES_MORE));
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (servicesLoader != null) {
			servicesLoader.close();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!restarting && checkReady()) {
			// A fresh adapter is built on each resume, so service items from an earlier load
			// disappear until the async open completes again.
			buildMenu();
			
			if (servicesLoader != null) {
				servicesLoader.openAsync(this);
			}
			
				// The loading dialog is shown only while hybrid maps are enabled, location is
				// possible and no hybrid map exists yet; messageHandler dismisses it later.
				if (HybridSettings.isEnabled() && Util.canLocate() && !HybridMapManager.getInstance().hasHybridMap()) {
					// Hybrid map not available yet, still loading
					Services.logger.log("hybrid not initialized yet, showing dialog");
					progressDialog = showProgressDialog(this, getText(R.string.GENERAL_LOADING), null);
					// Make sure messageHandler is invoked when requests are ready 
					HybridMapManager.getInstance().setHandler(messageHandler);				
				}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// analytics
		Tracker.logEvent(this, "Clicked more");
	}

	private void buildMenu() {
		// Fixed items use string resource ids as action ids, so they match the case labels in the
		// click listener.
		menuAdapter = new CompositeAdapter<AdapterItem>(this, R.layout.composite_list_item_level_1_with_icon);

		if (Settings.getInstance().hasHighResBitmap) {
			menuAdapter.addItem(new MenuItem2("settings_hybrid_sic", getString(R.string.HYBRID_SETTINGS_TITLE), R.string.HYBRID_SETTINGS_TITLE));
		}
		menuAdapter.addItem(new MenuItem2("help_sic", getString(R.string.BUTTON_HELP), R.string.BUTTON_HELP));

		if (Settings.getInstance().useCache) {
			menuAdapter.addItem(new MenuItem2("public_transport_sic", getString(R.string.BUTTON_PUBLIC_TRANSPORT), R.string.BUTTON_PUBLIC_TRANSPORT));
		}

		menuAdapter.addItem(new MenuItem2("trip_report_sic", getString(R.string.MY_TRIPS), R.string.MY_TRIPS));

		// list
		ListView listView = (ListView)findViewById(R.id.moreMenuListView);

		listView.setAdapter(menuAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = null;

				// No header is added, so position indexes the adapter directly.
				Object item = menuAdapter.getItem(position);
				if (item instanceof MenuItem2) {					
					MenuItem2 menuItem = (MenuItem2)item;

					final Notice service = menuItem.service;

					// Service entries return their Notice type, so types 1, 2, 3 and 11 reach
					// handleService; fixed entries return their string resource id.
					switch (menuItem.getActionId()) {
						// Service types
						case 1:
						case 2:
						case 3:
						case 11: {
							// Notices with extra text must be confirmed first; cancel only
							// dismisses the dialog.
							if (service.extra != null) {
								DialogInterface.OnClickListener serviceListener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										handleService(service);
									}
								};

								DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								};

								showConfirmDialog(service.text, service.extra, service.detail, serviceListener, service.subtitle, cancelListener);
							} else {
								handleService(service);
							}
							break;
						}

						case R.string.BUTTON_HELP: {
							intent = ActivityIntents.createIntent(MoreActivity.this, FaqActivity.class);
							break;
						}
						
						case R.string.BUTTON_PUBLIC_TRANSPORT: {
							// Just enter find page to select search parameters
							intent = ActivityIntents.createIntent(MoreActivity.this, PublicTransportFindActivity.class);
							
							// The origin is registered as null and the destination as a
							// placeholder page whose name is a prompt; the target activity
							// receives only the registry ids.
							intent.putExtra("fromDestinationId", ObjectRegistry.register(null));

							Page destination = new Page();
							destination.setName(getString(R.string.PUBLIC_TRANSPORT_PLEASE_SELECT_A_DESTINATION));

							intent.putExtra("toDestinationId", ObjectRegistry.register(destination));
							break;
						}

						case R.string.BUTTON_SIMULATE: {
							intent = ActivityIntents.createIntent(MoreActivity.this, LocationRecordingSelectActivity.class);
							break;
						}

						case R.string.BUTTON_SIMULATE_STOP: {
														
							stopSimulation();
							
							break;
						}
						
						case R.string.HYBRID_SETTINGS_TITLE: {

							intent = ActivityIntents.createIntent(MoreActivity.this, MyMapsActivity.class);
							
							break;
						}

						case R.string.INVITE_A_FRIEND: {						
							intent = ActivityIntents.createIntent(MoreActivity.this, InviteActivity.class);					
							break;
						}

						case R.string.MY_TRIPS: {							
							intent = ActivityIntents.createIntent(MoreActivity.this, MyTripsActivity.class);							
							break;
						}

						default:
							break;
					}
				}	else {
					Log.e("MoreActivity", "Strange item " + item);
				}

				// Cases that act in place, such as stopping the simulation or handling a service,
				// leave intent null.
				if (intent != null) {
					ActivityIntents.startActivity(MoreActivity.this, intent);
				}
			}
		});

		menuAdapter.notifyDataSetChanged();
	}

	private void handleService(final Notice service) {
		// Types 1 and 11 send a server request whose reply arrives in onEvent; type 2 opens the
		// dialer with the code as the number; type 3 opens the code as a URI; any other type does
		// nothing.
		switch (service.type) {
			case 1:
			case 11: {
				Request request = Request.serviceRequest(service, AppCore.getInstance().mapController.getLastPosition(), this);
				showProgress(null, getString(R.string.GENERAL_PLEASE_WAIT), request);
				break;
			}

			case 2: {
				try {
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:" + service.code));
					startActivity(callIntent);
				} catch (Exception e) {
					showErrorDialog("Failed to make phone call");
					Log.e("MoreActivity", "Failed to invoke call", e);
				}
				break;
			}

			case 3: {
				Intent serviceIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(service.code));
				startActivity(serviceIntent);
				break;
			}

		}
	}

	private void refreshServicesMenu() {
		// Locked on the activity so two refreshes cannot interleave their additions; it returns
		// quietly while services are not loaded or the menu is not built yet.
		synchronized (this) {
			if (services == null || menuAdapter == null)
				return;

			for (Notice service : services) {					  										 
					// Service items are appended after the fixed entries.
					menuAdapter.addItem(new MenuItem2(service));
			}

			menuAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onError(Throwable exception) {
		// A null exception means the loader opened successfully; only then are services read, and
		// failures are only logged.
		if (exception == null) {
			services = servicesLoader.getAll();
			refreshServicesMenu();
		}	else {
			Log.e("MoreActivity", "Failed to load services", exception);
		}
	}

	@Override
	public void onEvent(Request request, int eventId, Object arg) {
		// Call or open local browser on main thread
		String[] args = (String[])arg;
		final String header = args[0];
		final String message = args[1];
		final String callNumber = args[2];
		final String user = args[3];
		final String password = args[4];
		final String url = args[5];
		// Dialogs and intents are started on the UI thread, so everything after reading the
		// arguments runs there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideProgress();

				if (message != null) {
					// Several steps can run for one reply; for example, a reply with both message
					// and url shows the dialog and then opens the browser.
					showDialog(header, message);
				}
				
				if (callNumber != null) {
					try {
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						callIntent.setData(Uri.parse("tel:" + callNumber));
						startActivity(callIntent);
					} catch (Exception e) {
						showErrorDialog("Failed to make phone call");
						Log.e("MoreActivity", "Failed to invoke call", e);
					}
				}
				
				// The cast assumes Services.network is a TelephonyNetwork whenever a user is
				// returned.
				if (user != null) {
					((TelephonyNetwork) Services.network).authenticate(user, password, 0);
				}
				
				if (url != null) {
					Intent serviceIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
					MoreActivity.this.startActivity(serviceIntent);
				}
			}
		});
	}

	/**
	 * Menu row that is either a fixed entry (icon name, label, action id) or a service entry built
	 * from a Notice; when a service is set, it decides the title, icon and action id.
	 */
	public class MenuItem2 extends AdapterItem {

		Notice service = null;
		String label = null;
		String iconName = null;
		int actionId = -1;
		
		public MenuItem2(String iconName, String label, int actionId) {
			this.iconName = iconName;
			this.label = label;
			this.actionId = actionId;
		}

		public MenuItem2(Notice service) {
			this.service = service;
		}

		@Override
		public String getTitle() {
			if (service != null) {
				return service.text;
			}	else {
				return label;
			}
		}

		@Override
		public void loadImage(ImageView imageView) {
			// Service entries get their icon name from ServiceNames; fixed entries use the name
			// they were given.
			String resId = service != null ? ServiceNames.getServiceKey(service) : iconName;

			int normalResourceId = getResources().getIdentifier(resId, "drawable", getApplicationContext().getPackageName());
			// getIdentifier returns 0 when no drawable has that name, so a missing _selected
			// variant falls back to the plain icon.
			int selectedResourceId = getResources().getIdentifier(resId + "_selected", "drawable", getApplicationContext().getPackageName());
			if (selectedResourceId != 0) {
				StateListDrawable drawable = new StateListDrawable();
				drawable.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(selectedResourceId));
				drawable.addState(new int[] { android.R.attr.state_focused }, getResources().getDrawable(selectedResourceId));
				// The empty state set goes last because StateListDrawable uses the first state
				// that matches.
				drawable.addState(new int[] { }, getResources().getDrawable(normalResourceId));
				imageView.setImageDrawable(drawable);
			} else {
				imageView.setImageResource(normalResourceId);
			}
				
		}

		public int getActionId() { 
			return service != null ? service.type : actionId;
		}
	}
}
