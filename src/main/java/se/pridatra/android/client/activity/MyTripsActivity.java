/*
 * Lists the user's saved trips, fetched in pages of 15 through Request.tripReports, and lets the
 * user open, edit or delete them. loadTrips asks for the first page and loadMoreTrips for the next
 * one, starting at the current row count. The loadingMore flag tells handleEvent whether to
 * replace the rows or append to them. Results come in through onEvent, move to the UI thread, and
 * finish by sending message 1 to handler, which refreshes the list and reapplies edit mode. Edit
 * mode is held as each row's selected flag, which shows that row's delete button. A delete, or a
 * return from a started activity, reloads from the first page.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.CompositeAdapter.AdapterItem;
import se.pridatra.core.AppCore;
import se.pridatra.model.TripSummary;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.support.Services;
import se.pridatra.util.Util;

public class MyTripsActivity extends BaseActivity implements MessageListener
{
	/**
	 * Toggled from the options menu. When true, tapping a row opens EditTripActivity instead of
	 * TripReportDetailActivity, and every row is marked selected so its delete button shows.
	 */
	private boolean editMode = false;
	private CompositeAdapter<AdapterItem> adapter;
	private ListView listView;
	private View footerView;
	/**
	 * Set by handler message 2 and used in onResume, which reloads the first page and then clears
	 * the flag.
	 */
	private boolean needsReload = false;
	/**
	 * Set once any trip summary arrives. Together with an empty adapter it triggers the no-trips
	 * message.
	 */
	private boolean dataLoaded;
	/**
	 * True only while a "show more" request is outstanding. loadTrips resets it, so a later result
	 * from a first-page load replaces the rows.
	 */
	private boolean loadingMore = false;
	/**
	 * Supplies the TripItem stable ids. onCreate replaces it with a fresh counter, so ids start at
	 * 1 each time the activity is created.
	 */
	private static AtomicLong idCounter;
	

	

	/**
	 * List row for one trip summary entry. Its selected flag also serves as the per-row edit-mode
	 * state.
	 */
	public class TripItem extends AdapterItem
	{
		private long id;
		private TripSummary.Item trip;
		private boolean checked = false;
		
		public TripItem(TripSummary.Item trip)
		{
			this.trip = trip;
			// Each row gets the next counter value, so ids are unique for as long as the current
			// counter is in use.
			id = idCounter.incrementAndGet();
		}
		
		public TripSummary.Item getTrip()
		{
			return trip;
		}
		
		@Override
		public void loadImage(ImageView iv) 
		{
			iv.setImageResource(ClientUtils.getMyTripsIcon(trip.level));
		}
		
		@Override
		public String getTitle() 
		{
			return formatTripTitle(trip);
		}
		
		@Override
		public String getSubtitle() 
		{
			return trip.label;
		}
		
		@Override
		public long getStableId() {
			return id;
		}
		
		@Override
		public boolean isSelected()
		{
			return this.checked;
		}
		
		@Override
		public void setSelected(boolean selected)
		{
			this.checked = selected;
		}
		
		/**
		 * Shows the delete button area only on selected rows. The click listener is set again on
		 * every bind, so the button deletes whichever trip the holder is showing now.
		 */
		@Override
		public void bindViewHolder(CompositeAdapter.ViewHolder holder)
		{
			if(this.isSelected()) {
				holder.buttonLayout.setVisibility(LinearLayout.VISIBLE);
			} else {
				holder.buttonLayout.setVisibility(LinearLayout.GONE);
			}
			
			holder.buttonLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					requestDelete();	
				}
			});
		}
		
		private void requestDelete()
		{
			confirmDelete(this);
		}
	}

	/**
	 * Shows MyTrips.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When the app is not ready, the layout and list are never set up. onResume repeats the
		// check before it touches them.
		if(!checkReady())
		{
			return;
		}
		setContentView(R.layout.activity_my_trips);
		setTitle(getString(R.string.MY_TRIPS));
		
		//Setup trip list
		idCounter = new AtomicLong();		
		adapter = new CompositeAdapter<AdapterItem>(this, R.layout.composite_list_item_two_row_with_delete_no_dist);

		listView = (ListView) findViewById(R.id.tripsView);
		// Inflated against the list, but not attached. It is added as a footer only while more
		// trips remain to be fetched.
		footerView = getLayoutInflater().inflate(R.layout.my_trips_list_footer, listView, false);
		
		listView.setAdapter(adapter);
		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				AdapterItem item = adapter.getItem(position);
				// Every row added in this activity is a TripItem, so the cast holds for list
				// positions.
				int tripCode = ((TripItem)item).getTrip().code;
				
				// Rows whose trip code is negative do nothing when tapped.
				if (tripCode > -1)
				{
	                Intent intent = null;
	                if(editMode){
	                	intent = ActivityIntents.createIntent(MyTripsActivity.this, EditTripActivity.class);
	                } else {
						intent = ActivityIntents.createIntent(MyTripsActivity.this, TripReportDetailActivity.class);
	                }
                
					
                  if(intent != null){
                	 intent.putExtra("TripId", tripCode);
					 ActivityIntents.startActivity(MyTripsActivity.this, intent);		  
                  } 
                   
				}
			}
		});

	
		   listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo)
			{
				// Sends the list's context-menu build to the activity's own onCreateContextMenu,
				// which fills in the edit and delete entries.
				MyTripsActivity.this.onCreateContextMenu(menu, v, menuInfo);
				
			}
		});

		loadTrips();
	}

	@Override
	public void onResume(){
		super.onResume();
		if(restarting || ! checkReady()){
			return;
		}
		// Stored in a static field, so the handler of the most recently resumed instance is the
		// active one.
		activeHandler = this.handler;
		if(needsReload)
		{
			loadTrips();
			needsReload = false;
		}
		View listView = findViewById(R.id.tripsView);
		listView.requestLayout();
	}


	Handler handler = new Handler()	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
					// The scroll position is saved first because setting the adapter again moves
					// the list back to the top. setEditMode then reapplies the selected flag to
					// the rows just added.
					final int firstVisiblePosition = listView.getFirstVisiblePosition();
					adapter.notifyDataSetChanged();
					listView.setAdapter(adapter);
					listView.setSelection(firstVisiblePosition);
					setEditMode(editMode);
					break;
				case 2:
					needsReload = true;
					break;
			}
		}//handleMessage
	};


	private static Handler activeHandler;


	/**
	 * Called for request results, possibly off the UI thread, which is why handling is moved to
	 * the UI thread with runOnUiThread.
	 */
	public void onEvent(final Request r, final int type, final Object result)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				handleEvent(r, type, result);
			}
		});
	}

	private void handleEvent(Request r, int type, Object result)
	{
		// 61: trip summary
		if(type == 61)
		{
			TripSummary trips = (TripSummary)result;
			dataLoaded = true;
			// A null or empty result leaves the rows untouched. Message 1 is still sent and the
			// progress is still hidden.
			if(trips != null && trips.entries.length > 0)
			{
				// A first-page load clears the list; a "show more" result is appended to the
				// rows already shown.
				if (!loadingMore) {
					adapter.clearItems();
				}
				for (int i = 0; i < trips.entries.length; i++) {
					TripSummary.Item entry = trips.entries[i];
					adapter.addItem(new TripItem(entry));
				}
				if(editMode) {
					setEditMode(true); //Activates edit mode
				}
				// The footer stays while the row count is below trips.version. For example, with
				// 15 rows and a version of 20 the footer is added; after the next page adds 5
				// rows, 20 is not below 20 and the footer is removed.
				if(adapter.getCount() < trips.version) {
					Button showMoreButton = (Button) footerView.findViewById(R.id.showMoreButton);
					showMoreButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0)
						{
							loadMoreTrips(arg0); //arg0 is the button view
						}
					});
					// Posted to the list's message queue. The footer count check keeps the footer
					// from being added twice across pages.
					listView.post(new Runnable() {
						@Override
						public void run() {
							if (listView.getFooterViewsCount() == 0) {
								listView.addFooterView(footerView);	
							}
						}
					});
					
				} else {
					listView.post(new Runnable() {
						@Override
						public void run() {
							if (listView.getFooterViewsCount() > 0) {
								listView.removeFooterView(footerView);
							}
						}
					});
				}
			}
			handler.sendEmptyMessage(1);
			
			if (adapter.isEmpty() && dataLoaded) {
				this.runOnUiThread(new Runnable() {
					
					@Override
					public void run()
					{
						TextView noTripsMessage = new TextView(MyTripsActivity.this);
						LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.0f);
						// Turns 30 dp into pixels for the top margin; on a screen with density 2.0
						// that gives 60 px.
						int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
						txtParams.setMargins(0, margin, 0, 0);
						noTripsMessage.setLayoutParams(txtParams);
						noTripsMessage.setText(R.string.TRIPREPORT_NO_SAVED_TRIPS);
						noTripsMessage.setTextSize(16.0f);
						noTripsMessage.setGravity(Gravity.CENTER_HORIZONTAL);
						((LinearLayout)MyTripsActivity.this.findViewById(R.id.linearLayout)).addView(noTripsMessage);					
					}
				});
			}
		}
		// Runs for every event type, so any request result dismisses the progress shown by
		// loadTrips or loadMoreTrips.
		hideProgress();
	}
	
	/**
	 * Lazy loading of more trips to be added to the list of trips
	 * @param button
	 */
	private void loadMoreTrips(View button){
		loadingMore = true;
		// The offset is the number of rows already shown. With 15 rows, the request asks for 15
		// trips starting at 15.
		Request r = Request.tripReports(adapter.getCount(), 15 , this);
		showProgress(null, getString(R.string.PROGRESSPOPUP_GETTING_DATA), r);
	}

	private void loadTrips()
	{
		loadingMore = false;
		Request r = Request.tripReports(0, 15 , this);
		showProgress(null, getString(R.string.GENERAL_LOADING), r);
	}

	/**
	 * Builds a Date from the trip's time in milliseconds and formats it as the row title.
	 */
	private String formatTripTitle(TripSummary.Item te)
	{
		Date date = new Date();
		date.setTime(te.time.getMillis());
		

		return ClientUtils.formatDate(this.getApplicationContext(), date);
	}

	public boolean onCreateOptionsMenu (Menu menu){
		  MenuInflater inflater = getMenuInflater();
		  inflater.inflate(R.menu.mytrips, menu);
		  return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected (MenuItem item){
	
		switch(item.getItemId()){
		case R.id.menu_item_edit:
			editMode = !editMode;
			setEditMode(editMode);
			break;
		default:
			super.onOptionsItemSelected(item);
			break;
		}
		
		return true;
	}
		
	/**
	 * Sets every row's selected flag to the new mode, then posts the adapter refresh to the UI
	 * thread so rows show or hide their delete buttons.
	 */
	private void setEditMode(boolean mode)
	{
		this.editMode = mode;
		for(int i=0; i<adapter.getCount(); i++)
		{
			adapter.getItem(i).setSelected(editMode);			
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info;
	    try {
	         info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    } catch (ClassCastException e) {
	         Services.logger.error("Bad menuInfo", e);
	         return;
	     }	    
	   AdapterItem item = (AdapterItem) listView.getItemAtPosition(info.position);
	   if (item == null) {
	       return;
	   }

	    menu.setHeaderTitle(item.getTitle());
	    // Item ids 0 and 1 are the cases onContextItemSelected switches on: edit and delete.
	    menu.add(0, 0, 0, getString(R.string.BUTTON_EDIT_INFO));
	    menu.add(0, 1, 2, getString(R.string.BUTTON_DELETE));
	}
	
	public boolean onContextItemSelected (MenuItem item){
		 AdapterView.AdapterContextMenuInfo info;
		  try {
			   info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		  } catch (ClassCastException e) {
			   Services.logger.error("Bad menuInfo", e);
			   return false;
		  }
		  
		  // This may be null when nothing is at that position, but both branches below cast or use
		  // it.
		  AdapterItem menuItem = (AdapterItem) listView.getItemAtPosition(info.position);
		  
		  switch(item.getItemId()){
		  	case 0: //Edit
			  	final Intent intent = new Intent(this, EditTripActivity.class);
				intent.putExtra("TripId", ((TripItem)menuItem).trip.code);
				// Started for a result with request code 0. onActivityResult then reloads the
				// list.
				startActivityForResult(intent, 0);
			  	return true;
		  	
		  	case 1: //Delete
			  	confirmDelete(menuItem);
			  	return true;
		  }
		  return false;
	}
	
	public void confirmDelete(final AdapterItem item)
	{
		// The message is built from resource 571 with the trip's label. When the user confirms,
		// the delete request is sent, the rows are cleared and the first page is requested again.
		AlertDialog confirmDeleteDialog = createDialog(null, Util.formatResource(571, item.getSubtitle()), R.string.BUTTON_CANCEL, null, R.string.BUTTON_DELETE, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				Request.deleteTrip(((TripItem)item).trip.code, MyTripsActivity.this);
				adapter.clearItems();
				loadTrips();
			}
		});
		confirmDeleteDialog.show();
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads for any request or result code, including a cancelled edit.
        loadTrips();
    }
	
	
}
