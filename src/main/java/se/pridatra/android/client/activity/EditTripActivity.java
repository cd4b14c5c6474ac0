/*
 * Loads one trip report by id, lets the user change its type through a spinner and its remarks
 * through a text field, and saves both back. onCreate fills the spinner and sends a details
 * request; the reply arrives in onEvent, is stored in trip and is handed to showTrip through
 * updateHandler. showTrip wires the spinner and the save button to edit that same trip object, so
 * the save request sends whatever the listeners last wrote into it. The save reply finishes the
 * activity with RESULT_OK.
 */
package se.pridatra.android.client.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Date;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.model.TripReport;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;

public class EditTripActivity extends BaseActivity implements MessageListener
{
    /**
     * The report from the last details reply; null until event 62 arrives, then changed in place
     * by the spinner and save listeners.
     */
    private TripReport trip;
    private int tripId;

    /**
     * Created when the activity is constructed, so it is bound to that thread's looper; message 1
     * moves the showTrip call from onEvent onto that thread.
     */
    Handler updateHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            if ( message.what == 1 )
                showTrip(trip);
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (!checkReady())
            return;

        setContentView(R.layout.activity_edit_tripreport);

        // Spinner positions follow the order of trip_types, and showTrip uses trip.type directly
        // as a position, so the array order must match the type values.
        String[] items = getResources()
                .getStringArray(R.array.trip_types);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);
        Spinner spinner = (Spinner) findViewById(R.id.tripreport_change_type);
        spinner.setAdapter(adapter);


        // Falls back to -1 when the extra is absent, and the request is still sent with that id.
        tripId = getIntent().getIntExtra("TripId", -1);
        Request req = Request.tripReportDetails(this, tripId);
        showProgress(null, getString(R.string.PROGRESSPOPUP_GETTING_DATA), req);
    }

    public void showTrip(final TripReport trip)
    {

        ((ImageView)findViewById(R.id.tripreport_details_icon))
                .setImageResource(ClientUtils.getMyTripsIcon(trip.type));

        ((TextView)findViewById(R.id.tripreport_details_date)).setText(formatDate(trip));

        ((Spinner)findViewById(R.id.tripreport_change_type)).setSelection(trip.type);

        ((Spinner)findViewById(R.id.tripreport_change_type)).setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> adapterView, android.view.View view, int i, long l)
            {
                trip.type = i;
                ((ImageView)findViewById(R.id.tripreport_details_icon))
                        .setImageResource(ClientUtils.getMyTripsIcon(trip.type));
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> adapterView)
            {

            }
        });


        // Null or empty remarks leave the field with its layout default.
        if (trip.remarks != null && trip.remarks.length() > 0)
        {
            ((EditText)findViewById(R.id.tripreport_edit_comment)).setText(trip.remarks);
        }

        ((Button)findViewById(R.id.tripreport_save_comment)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Remarks are read from the field only at save time, while the type was already
                // written into trip by the spinner listener.
                trip.remarks = ((EditText)findViewById(R.id.tripreport_edit_comment)).getText().toString();
                Request r = Request.updateTripReport(trip.version, trip.type, trip.remarks, EditTripActivity.this);

                showProgress(null, getString(R.string.PROGRESSPOPUP_SAVING_TRIP_REPORT), r, true, false);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onEvent(Request req, int event, Object data)
    {
        // The progress dialog is closed for every event, including ones not handled below.
        hideProgress();

        switch ( event )
        {
            // Details reply: the report is stored before the message is sent, so showTrip on the
            // handler thread reads the new value.
            case 62:
                trip = (TripReport) data;
                updateHandler.sendEmptyMessage(1);
                break;

            // Save reply: the result is set before finishing so the caller receives RESULT_OK.
            case 63:
                setResult(RESULT_OK);
                ActivityIntents.finishWithResults(this);
                break;
        }
    }

    public String formatDate(final TripReport trip)
    {
        Date date = new Date();
        // The start time's millisecond value is copied into a java.util.Date because that is the
        // type the shared date formatter takes.
        date.setTime(trip.startTime.getMillis());
        return ClientUtils.formatDate(getApplicationContext(), date);
    }
}
