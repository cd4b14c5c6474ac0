/*
 * Lets the user pick a start and an end place and an optional departure or arrival time, then runs
 * a public transit search and opens the results screen with the routes it returns. A two-row list
 * shows From (row 0) and To (row 1). Tapping a row opens GetDestinationActivity with the row index
 * as request code. The pick comes back first through the static onResultReceived, which stores it
 * in the receiver's extras, and then through the instance onResultReceived, which sets
 * fromDestination or toDestination. A null end always means the current map position. For activity
 * type 8 the chosen To place is stored in favourites under the name "Home".
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.core.AppCore;
import se.pridatra.core.Settings;
import se.pridatra.model.DestinationStore;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Page;
import se.pridatra.model.Route;
import se.pridatra.request.Favourites;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.android.client.widget.animation.SlideAnimation;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.BundleUtils;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.EmptyHolder;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.android.client.util.ResultReceiver;
import se.pridatra.support.Services;
import se.pridatra.support.Timestamp;
import se.pridatra.util.Util;

public class PublicTransportFindActivity extends BaseActivity implements MessageListener
{
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DATE_PICKER_DIALOG = 1;
	private static final int TIME_PICKER_DIALOG = 2;

	private Button dateButton;
	private Button timeButton;
	private Spinner whenSpinner;
	private Button findButton;
	
	/**
	 * Null in either field means the current location: the row shows that text and onClickFind
	 * uses the last map position.
	 */
	private Page fromDestination;
	private Page toDestination;
	private SimpleAdapter destinationAdapter;

	/**
	 * Set to true once a result with request code 0 (from) or 1 (to) has arrived.
	 */
	private boolean gotFromResult = false;
	private boolean gotToResult = false;
	
	private ProgressDialog progressDialog;
	
	// The calendar object that holds the date and time
	private GregorianCalendar calendar;

	/**
	 * Tracks whether the date and time buttons are shown, so the spinner listener only animates
	 * when the state really changes.
	 */
	private boolean optionsVisible;
	
	/**
	 * Saved in onSaveInstanceState and read back in onCreate, so an open dialog is shown again
	 * after the activity is recreated.
	 */
	private boolean tooCloseDialogIsUp = false;
	private String tooCloseMessage;
	private AlertDialog tooCloseDialog;
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When checkReady fails nothing below runs, so the views, the adapter and the calendar
		// stay null.
		if (!checkReady())
		{		
			return;
		}
		
		setContentView(R.layout.activity_publictransport_find);
		
		setTitle(getString(R.string.BUTTON_PUBLIC_TRANSPORT));

    	// Starts at the current time and is the only store of the chosen date and time, read by
    	// onClickFind and by both pickers.
    	calendar = new GregorianCalendar();

    	dateButton = (Button)findViewById(R.id.publictransport_find_date);
		timeButton = (Button)findViewById(R.id.publictransport_find_time);
		whenSpinner = (Spinner)findViewById(R.id.publictransport_find_when);
		
    	findButton = (Button)findViewById(R.id.publictransport_find_find);
		// Fills the buttons with the current time at once; the spinner has no selection yet
		// here, so no animation is started.
		updateTimeButtons(dateButton, timeButton);
		    	
    	String[] options = getResources().getStringArray(R.array.public_transport_when_items);
	 	ArrayAdapter<String> adapter = new ArrayAdapter<String>(PublicTransportFindActivity.this, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);
        whenSpinner.setAdapter(adapter);
     
        // Attaching the listener from a posted runnable defers it until after onCreate has
        // returned.
        whenSpinner.post(new Runnable() {
        	public void run()
        	{
        		whenSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
        			public void onItemSelected(AdapterView<?> adapter, View selectedView, int selectedItem, long id)
        			{
        				// Any position other than 0 needs the date and time buttons; moving
        				// between 1 and 2 leaves them as they are.
        				boolean showDateTime = selectedItem != 0;

        				if (showDateTime && !optionsVisible)
        				{
        					setOptionsVisible(true);
        				}
        				else if (!showDateTime && optionsVisible)
        				{
        					setOptionsVisible(false);
        				}
        			}

        			public void onNothingSelected(AdapterView<?> adapter) { }
        		});
        	}
        });
		
    	ListView listView = (ListView) findViewById(android.R.id.list);
    	
    	// Row order matters: index 0 is From and 1 is To, the same indices used as request codes
    	// in editDestination and setDestinationText. text2 stays empty until onResume fills it.
    	final List<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>();
    	HashMap<String, String> entry1 = new HashMap<String, String>();
    	entry1.put("text1", getString(R.string.GENERAL_FROM) + ":");
    	entry1.put("text2", "");
    	entries.add(entry1);
    	HashMap<String, String> entry2 = new HashMap<String, String>();
    	entry2.put("text1", getString(R.string.GENERAL_TO) + ":");
    	entry2.put("text2", "");
    	entries.add(entry2);

    	destinationAdapter = new SimpleAdapter(this, entries,
    			R.layout.composite_list_item_find_public_transport_activity,
	            new String [] {"text1", "text2" },
	            new int [] {R.id.text1, R.id.text2 });
 
        listView.setAdapter(destinationAdapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        	{
        		// The row position becomes the request code, so row 0 edits the start and row 1
        		// the end.
        		editDestination(position);
        	}
        });

        // For activity type 8 with no "Home" favourite yet, the picker opens at once in home mode
        // with request code 1, so its result becomes the To place and is then stored as Home.
        if (getActivityType() == 8)
    	{
			DestinationStore store = Favourites.getStore();
	        int destinationNum = store.size();
	 		Page homeDestination = null; 
    	
	 		// The first favourite whose name equals "Home" exactly is taken.
	 		for (int i = 0; i < destinationNum; i++)
	 		{
	 			Page dest = store.getDestination(i);
    			if (dest.getName().equals("Home"))
    			{
    				homeDestination = dest;
    				break;
    			}
    		}
	 		if (homeDestination == null)
	 		{
	    		Intent getteDestination  = ActivityIntents.createIntent(this, GetDestinationActivity.class);
	    		GetDestinationActivity.setHomeMode(getteDestination);
	    		ActivityIntents.addReceiver(getteDestination, new ResultReceiver(this, Page.class, EmptyHolder.class));
	    		ActivityIntents.startActivityForRequest(this, getteDestination, 1);
	 		}
		}
	 	    	
        // After recreation the state comes from the bundle; on a first start it comes from the
        // intent extras.
        if (savedInstanceState != null)
        {
        	tooCloseDialogIsUp = savedInstanceState.getBoolean("TooCloseDialogIsUp");
        	tooCloseMessage = savedInstanceState.getString("TooCloseMessage");

        	if (tooCloseDialogIsUp)
        	{
        		showTooCloseDialog();
        	}

        	fromDestination = ClientUtils.decodeMessage(savedInstanceState.getString("fromDestination"));
        	toDestination = ClientUtils.decodeMessage(savedInstanceState.getString("toDestination"));

			int selectedIndex = savedInstanceState.getInt("whenSpinnerPosition", 0);
			whenSpinner.setSelection(selectedIndex);
			
			// The saved time is applied only for a time mode; for position 0 the calendar keeps
			// the current time.
			if (selectedIndex != 0)
			{
				calendar.setTimeInMillis(savedInstanceState.getLong("dateInMillis"));
				updateTimeButtons(dateButton, timeButton);
			}
        }
        else
        {
        	// A missing extra gives the id -1; a null result leaves that end at the current
        	// location.
        	fromDestination = (Page)ObjectRegistry.unregister(getIntent().getIntExtra("fromDestinationId", -1));
        	toDestination = (Page)ObjectRegistry.unregister(getIntent().getIntExtra("toDestinationId", -1));
        	// Type 8 starts with the stored Home favourite as the end when no end was passed in.
        	if (toDestination == null && getActivityType() == 8)
        	{
        		toDestination = findHomeDestination();
        	}
        	// A passed departure time selects spinner position 1 and loads the calendar, so the
        	// time buttons show it.
        	Timestamp timestamp = (Timestamp)ObjectRegistry.unregister(getIntent().getIntExtra("deptTimeId", -1));
        	if (timestamp != null)
        	{
        		calendar.setTimeInMillis(timestamp.getMillis());
        		whenSpinner.setSelection(1);
        		updateTimeButtons(dateButton, timeButton);
        	}
        }
	}

    @Override
    protected void onPause()
    {
    	super.onPause();
	}

    @Override
    protected void onStop()
	{
		super.onStop();
		// Clearing the reference makes later search callbacks skip dismissing a dialog of a
		// stopped screen.
		progressDialog = null;
	}
    
    @Override
    protected void onResume()
	{	
		super.onResume();
		if (restarting || !checkReady())
		{
			return;
		}
		
		// The row texts are refreshed on every resume, which picks up places set in
		// onResultReceived while the picker was open.
		setDestinationText(fromDestination, 0);
		setDestinationText(toDestination, 1);
	}
	    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	outState.putBoolean("TooCloseDialogIsUp", tooCloseDialogIsUp);
    	outState.putString("TooCloseMessage", tooCloseMessage);    
    	outState.putString("fromDestination", ClientUtils.encodeMessage(fromDestination));
    	outState.putString("toDestination", ClientUtils.encodeMessage(toDestination));
    	outState.putInt("whenSpinnerPosition", whenSpinner.getSelectedItemPosition());
    	// The time is saved even for position 0; onCreate only restores it for other positions.
    	outState.putLong("dateInMillis", calendar.getTimeInMillis());
    }
    
    // Create and return the different Dialogs.  This method is called by showDialog()
    // once per Dialog.  The Dialog ID is passed in as an integer.  Use a switch statement
    // to determine what type of Dialog is being requested.    
    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle)
    {
    	switch (id)
    	{
    		case DATE_PICKER_DIALOG:
    			DatePickerDialog.OnDateSetListener dateSetListener
    								= new DatePickerDialog.OnDateSetListener()
    			{
    				public void onDateSet(DatePicker view, int year, int month, int day)
    				{
    					calendar.set(Calendar.YEAR, year);
    					calendar.set(Calendar.MONTH, month);
    					calendar.set(Calendar.DAY_OF_MONTH, day);
    					updateTimeButtons(dateButton, timeButton);
    				}
    			};	
    			// The picker starts from the calendar. onCreateDialog runs once per id, so
    			// onPrepareDialog refreshes the values before each later show.
    			return new DatePickerDialog(this,
    					dateSetListener,
    					calendar.get(Calendar.YEAR),
    					calendar.get(Calendar.MONTH),
    					calendar.get(Calendar.DAY_OF_MONTH));
    		case TIME_PICKER_DIALOG:
    			TimePickerDialog.OnTimeSetListener timeSetListener
    								= new TimePickerDialog.OnTimeSetListener()
    			{
		            public void onTimeSet(TimePicker view, int hour, int minute) {
		        		calendar.set(Calendar.HOUR_OF_DAY, hour);
		        		calendar.set(Calendar.MINUTE, minute);
		        		updateTimeButtons(dateButton, timeButton);
		            }
    			};
    			return new TimePickerDialog(this,
    					timeSetListener,
    					calendar.get(Calendar.HOUR_OF_DAY),
    					calendar.get(Calendar.MINUTE),
    					DateFormat.is24HourFormat(getApplicationContext()));
    		default:
    			return null;
    	}
    }

    /**
     * Cached dialogs keep their old values, so each show reloads the date or time from the
     * calendar.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
    {
    	switch (id)
    	{
    		case DATE_PICKER_DIALOG:
    			((DatePickerDialog)dialog).updateDate(calendar.get(Calendar.YEAR),
    												        calendar.get(Calendar.MONTH),
    												        calendar.get(Calendar.DAY_OF_MONTH));
    			break;
    		case TIME_PICKER_DIALOG:
    			((TimePickerDialog)dialog).updateTime(calendar.get(Calendar.HOUR_OF_DAY),
    												        calendar.get(Calendar.MINUTE));
    			break;
    	}
    	
    	super.onPrepareDialog(id, dialog);
    }

    public void onClickDate(View v)
    {
    	//only show dialog if the date/time options are visible
    	if (whenSpinner.getSelectedItemPosition() != 0)
    	{
    		showDialog(DATE_PICKER_DIALOG);
    	}
    }

    public void onClickTime(View v)
    {
    	//only show dialog if the date/time options are visible
    	if (whenSpinner.getSelectedItemPosition() != 0)
    	{
    		showDialog(TIME_PICKER_DIALOG);
    	}
    }
    
    public void onClickFind(View v)
    {
    	// A missing end falls back to the last map position, which may itself be null; that case
    	// is caught below.
    	GeoPoint fromPos = fromDestination != null ? fromDestination.location : AppCore.getInstance().mapController.getLastPosition();
    	GeoPoint toPos = (toDestination != null) ? toDestination.location : AppCore.getInstance().mapController.getLastPosition();
    	String from = (fromDestination != null) ? fromDestination.getName() : getString(R.string.GENERAL_MY_CURRENT_LOCATION);
    	String to = (toDestination != null) ? toDestination.getName() : getString(R.string.GENERAL_MY_CURRENT_LOCATION);
    	
    	Timestamp deptTime = null;
    	Timestamp arrTime = null;

    	// Position 1 sends the calendar time as departure, 2 as arrival, and 0 sends neither,
    	// leaving both null.
    	switch (whenSpinner.getSelectedItemPosition())
    	{
    		case 1:
    			deptTime = Services.clock.fromMillis(calendar.getTime().getTime());
    			break;

    		case 2:
    			arrTime = Services.clock.fromMillis(calendar.getTime().getTime());
    			break;
    	}
    	
    	// No request is sent unless both positions are known; a message dialog is shown instead.
    	if (fromPos == null || toPos == null)
    	{
			showDialog(null, getString(R.string.PUBLIC_TRANSPORT_NO_POSITION));
    		return;
    	}
    	
    	// This activity is the listener, so the answer arrives in onEvent, or in onByteEvent for
    	// byte events.
    	final Request request = Request.publicTransitSearch(from, to, fromPos, toPos, deptTime, arrTime, this);
    	
    	// The text replaces the first "%1$s" of the template with the end name plus "...".
    	// Cancelling the progress dialog only marks the request cancelled.
    	progressDialog = showProgressDialog(this, 
				  getString(R.string.PROGRESSPOPUP_SEARCHING),
    			  Util.replaceFirst(getString(R.string.PROGRESSPOPUP_SEARCHING_FOR_PUBLIC_TRANSPORT_TO_X), "%1$s", to + "..."),
    			  true,
    			  true,
    			  new DialogInterface.OnCancelListener()
    			  {
    				public void onCancel(DialogInterface dialog)
    				{
    					request.setCancelled(true);
    				}
    			  });
    }

	@Override
	public void onByteEvent(Request request, int sequence, byte eventId, Object data)
	{
		// Each callback first removes the progress dialog, whatever the outcome.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}

		// Event id 70 carries a String that is shown in the too-close dialog; every other id goes
		// to AppCore's listener.
		if (eventId == 70)
		{
			tooCloseMessage = (String)data;
			// The dialog is built on the UI thread through runOnUiThread.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					showTooCloseDialog();
				}
			});
		}
		else
		{
			AppCore.getInstance().notifyListener(eventId, data);
		}
	}
    
    @Override
    public void onEvent(Request request, int sequence, Object data) 
    {
    	if (progressDialog != null)
    	{
    		progressDialog.dismiss();
    	}
    	

		// The payload is cast to a Route array and packed into the intent for the results screen.
		Route[] routes = ((Route[])data);

    	Intent intent = new Intent(this, PublicTransportResultsActivity.class);
    	PublicTransportResultsActivity.putRoutesExtra(intent, routes);
    	
    	startActivity(intent);
    }
        
    /**
     * Writes the calendar into the date and time buttons, skipping null buttons. When the spinner
     * is past 0 it also calls setOptionsVisible(true), which animates on every call; for example,
     * setting a new time while position 1 is selected plays the show animation again.
     */
    private void updateTimeButtons(Button _dateButton, Button _timeButton)
    {
    	if (calendar == null)
    	{
    		return;
    	}
		
		Timestamp displayedTimestamp = Services.clock.fromMillis(calendar.getTime().getTime());
		
		if (_dateButton != null)
		{
			_dateButton.setText(Util.formatDayMonth(displayedTimestamp));
		}
    		    	
		if (_timeButton != null)
		{
	    	_timeButton.setText(Util.formatTimeOfDay(displayedTimestamp));
		}

        if (whenSpinner.getSelectedItemPosition() > 0)
        {
        	setOptionsVisible(true);
        }
	}
    
    private void setOptionsVisible(boolean visible)
    {
    	animateOptions(visible, 300L);
    }
    
	/**
	 * Showing makes both buttons visible, pulls the Find button up by its own height, and slides
	 * it down by that height when the date animation starts. Hiding slides the buttons out and,
	 * when the date animation ends, slides Find up by its height. Only the date animation has the
	 * listener, so Find moves once per change.
	 */
	private void animateOptions(boolean visible, final long duration)
	{
		// Measured now; before layout this is 0, so the margin and both slides have no effect.
		// With a 48 px button, the margin is -48 and the slide runs from 0 to 48.
		final int buttonHeight = findButton.getHeight();
		Animation dateButtonAnimation;
		Animation timeButtonAnimation;
		Animation.AnimationListener listener;
		
		optionsVisible = visible;
			
		if (visible)
		{
			dateButton.setVisibility(View.VISIBLE);
			timeButton.setVisibility(View.VISIBLE);

			// Pull the Find button up by its own height before it slides down
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, -buttonHeight, 0, 0);
			findButton.setLayoutParams(params);

			dateButtonAnimation = AnimationUtils.makeInAnimation(this, true);
			timeButtonAnimation = AnimationUtils.makeInAnimation(this, false);
			
			listener = new Animation.AnimationListener()
			{
	              public void onAnimationStart(Animation animation)
	              {
	            	  // Slide down the Find button
	            	  Animation findButtonAnimation = new SlideAnimation(findButton, 0, buttonHeight);
	            	  findButtonAnimation.setDuration(duration);
	            	  findButton.startAnimation(findButtonAnimation);
	              }
	              public void onAnimationRepeat(Animation animation) { }
	              public void onAnimationEnd(Animation animation) { }
	        };
		}
		else
		{
			dateButtonAnimation = AnimationUtils.makeOutAnimation(this, false);
			timeButtonAnimation = AnimationUtils.makeOutAnimation(this, true);

			listener = new Animation.AnimationListener()
			{
	              public void onAnimationEnd(Animation animation)
	              {	            	  
	            	  // Slide up the Find button
	            	  Animation findButtonAnimation = new SlideAnimation(findButton, 0, -buttonHeight);
	            	  findButtonAnimation.setDuration(duration);
	            	  findButton.startAnimation(findButtonAnimation);
	              }
	              public void onAnimationRepeat(Animation animation) { }
	              public void onAnimationStart(Animation animation) { }
	        };
		}
	
		dateButtonAnimation.setAnimationListener(listener);
		dateButtonAnimation.setDuration(duration);
		// Visibility is never set back to hidden, so fillAfter is what keeps the buttons in their
		// slid-out place after hiding.
		dateButtonAnimation.setFillAfter(true);
		
		timeButtonAnimation.setDuration(duration);
		timeButtonAnimation.setFillAfter(true);
		
		dateButton.startAnimation(dateButtonAnimation);
		timeButton.startAnimation(timeButtonAnimation);
	}

    /**
     * Target mode is on for index 1 (the end). The receiver accepts a Page or an EmptyHolder, and
     * the index comes back as the request code.
     */
    private void editDestination(int buttonIndex)
    {
    	Intent intent = ActivityIntents.createIntent(this, GetDestinationActivity.class);
    	GetDestinationActivity.setTargetMode(intent, buttonIndex == 1);
    	ActivityIntents.addReceiver(intent, new ResultReceiver(this, Page.class, EmptyHolder.class));
    	ActivityIntents.startActivityForRequest(this, intent, buttonIndex);
    }
    
	/**
	 * Turns the picker's reply into extras: a Page is stored under "destination", and an
	 * EmptyHolder sets "currentLocation". Returns false on a write error or on any other message
	 * type.
	 */
	protected static boolean onResultReceived(ResultReceiver resultReceiver, Object message)
	{
		if (message instanceof Page)
		{
			try
			{
				BundleUtils.putStreamable(resultReceiver.getExtras(), "destination", (Page)message);
				return true;
			}
			catch (IOException e)
			{
				Services.logger.error("Failed to store destination result", e);
				return false;
			}
		}
		
		if (message instanceof EmptyHolder)
		{
			resultReceiver.getExtras().putBoolean("currentLocation", true);
			return true;
		}

		return false;
	}

	/**
	 * Reads what the static hook stored. With "currentLocation" set, destination stays null and
	 * that end goes back to the current location. If decoding fails, the base class handles the
	 * result.
	 */
	@Override
	protected boolean onResultReceived(ResultReceiver resultReceiver, int requestCode, int resultCode, Intent data)
	{
		Page destination = null;

		Bundle extras = resultReceiver.getExtras();
		if (!extras.containsKey("currentLocation"))
		{
			try
			{
				destination = BundleUtils.getStreamable(extras, "destination", Page.class);
			}
			catch (Exception e)
			{
				Services.logger.error("No data in result.", e);
				return super.onResultReceived(resultReceiver, requestCode, resultCode, data);
			}
		}
		
		gotFromResult = (requestCode == 0) ? true : gotFromResult;		
		gotToResult = (requestCode == 1) ? true : gotToResult;
		
		if (destination == null)
		{
			switch (requestCode)
			{
				case 0:
					fromDestination = null;
					break;
	
				case 1:
					toDestination = null;
					break;
			} 	
		}
		else
		{
			switch (requestCode)
			{
				case 0:
					fromDestination = destination;
					break;
	
				case 1:
					toDestination = destination;
					break;
			}
			
			// Only real places are recorded in the recent list, and a save is scheduled for them.
			Settings.getInstance().addRecentDestination(destination);
			Settings.getInstance().scheduleSave();
		}
		
		// In type 8, having no end closes the screen. Otherwise the old Home favourite is removed
		// before the new one is registered, so the store keeps one "Home". An IOException cancels
		// the screen with RESULT_CANCELED.
		if (getActivityType() == 8)
		{
			if (toDestination == null)
			{
				finish();
			}
			else
			{
				try
				{
			    	DestinationStore store = Favourites.getStore();
			 		Page oldHome = findHomeDestination(); 
	    	
			 		if (oldHome != null)
			 		{
	        			store.remove(oldHome);
			 		}
	        		
	        		// This renames the same Page that toDestination refers to, so its row shows
	        		// "Home" on the next resume.
	        		toDestination.setName("Home");
	        		store.register(toDestination);
				}
				catch (IOException e)
				{
					Services.logger.error("ACTIVITY_BEHAVIOUR_TAKE_ME_HOME", e);
	        		setResult(RESULT_CANCELED, data);
	        		finish();
				}
			}
		}
		
		return true;
	}

	private void setDestinationText(Page destination, int index)
	{
		// The adapter's items are the maps built in onCreate, so changing text2 and then calling
		// notifyDataSetChanged redraws the row.
		if (destination == null)
    	{
			((HashMap<String, String>)destinationAdapter.getItem(index)).put("text2", getString(R.string.GENERAL_MY_CURRENT_LOCATION));
    	}
    	else
    	{
    		((HashMap<String, String>)destinationAdapter.getItem(index)).put("text2", destination.getName());
    	}
		destinationAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Linear scan of the favourites that returns the first exact "Home" match, or null when there
	 * is none.
	 */
	private Page findHomeDestination()
	{
		DestinationStore store = Favourites.getStore();
		int count = store.size();
		for (int i = 0; i < count; ++i)
		{
			Page destination = store.getDestination(i);
			if (destination.getName().equals("Home"))
			{
				return destination;
			}
		}
		return null;
	}
	
	/**
	 * The flag is set before the dialog is built, so a state save while it is open shows it again.
	 * The OK button clears the flag. Any failure is only logged, and then the flag stays set.
	 */
	public void showTooCloseDialog()
	{
		try
		{
			tooCloseDialogIsUp = true;
			tooCloseDialog = createDialog(null,
					tooCloseMessage,
					R.string.BUTTON_OK,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialogInterface,
								int i)
						{
							tooCloseDialogIsUp = false;
							tooCloseDialog.cancel();
						}
					});
			tooCloseDialog.show();
		}
		catch (Throwable t)
		{
			Log.w("PublicTransportFindActivity", "Failed to show custom error dialog, is the activity running?", t);
		}
	}

}
