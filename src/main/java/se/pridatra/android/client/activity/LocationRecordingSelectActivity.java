/*
 * Lists the location recordings found under the file store's base path. When one is tapped, it
 * starts playback of that file and finishes with results so the caller can show the player.
 * loadRecordings creates and attaches the adapter on its first call and afterwards only replaces
 * the adapter's contents.
 */
package se.pridatra.android.client.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.location.LocationRecordPlayer;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.support.Services;

public class LocationRecordingSelectActivity extends BaseActivity {

	private ListView listView;

	CompositeAdapter<File> recordingAdapter;
	
	
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		if(!checkReady()) return;
		
		setContentView(R.layout.activity_location_record_select);
		setTitle("Location recordings");

		listView = (ListView) findViewById(android.R.id.list);

		loadRecordings();

		listView.setOnItemClickListener(createItemClickListener());
	}
    
		
	private AdapterView.OnItemClickListener createItemClickListener() 
	{	
		return new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				
				// getCount includes footer rows, so positions at or past count minus footers are
				// ignored; no header is added, so lower positions map straight to recordings.
				ListView listView = (ListView) parent;
				
				// Footer rows are not recordings
				if (position < listView.getCount() - listView.getFooterViewsCount()) 
				{
					File recording = (File)parent.getItemAtPosition(position);
					
					// Playback is started before the activity finishes, so it is already running
					// when control returns to the caller.
					startLocationPlayback(recording.getAbsolutePath());
					
					openPlayer();					
				}
			}
		};
	}

	protected void openPlayer() {
		
		ActivityIntents.finishWithResults(this);		
	}
	
	private void loadRecordings()
	{
		// The adapter is created and attached once; later calls reuse it.
		if(recordingAdapter == null) {
			recordingAdapter = new CompositeAdapter<File>(this, R.layout.composite_list_item_two_row_no_icon);
			listView.setAdapter(recordingAdapter);
		}
		
		File [] recordings = LocationRecordPlayer.listRecordings(Services.fileStore.getBasePath());
		
		// Cleared before adding, so a reload does not duplicate entries.
		recordingAdapter.clearItems();
		recordingAdapter.addArray(recordings);
		
		recordingAdapter.notifyDataSetChanged();
	}
	
	
	
}
