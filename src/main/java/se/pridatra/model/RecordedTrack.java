/*
 * Extends TrackRecorder with the metadata of one recording session: start and end times, end
 * position, destination, label and counters. The constructor seeds the speed statistics from the
 * first waypoint when it is valid. stopRecording closes the session and flushes the pending points
 * into the segments, and writeTo serializes the segments as count-prefixed lists of delta-encoded
 * coordinates.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.core.AppCore;
import se.pridatra.request.DataWriter;
import se.pridatra.support.Services;

public class RecordedTrack extends TrackRecorder
{
	public boolean finished = false;
	private boolean recording = false;
	public boolean autoStop = false; // indicates the destination position should be appended when writing

	public long startTime = 0;
	public long endTime = 0;

	public GeoPoint endPosition = null;
	public Page destination = null;
	public int lastStopIndex = -1;

	public String label = null;
	public int trackId = 0;
	public int category = 0;

	// Updates without a fix, and fixes 100 or more old, counted while recording.
	public int fixCount = 0;
	public int staleCount = 0;

	public RecordedTrack( boolean finished, Waypoint waypoint, int trackId )
	{
		this.finished = finished;
		// An invalid waypoint falls back to the current clock and leaves the speed statistics
		// empty.
		this.startTime = waypoint.isValid() ? waypoint.timestamp : System.currentTimeMillis();
		this.recording = true;
		this.trackId = trackId;
		if( waypoint.isValid() )
		{
			this.maxSpeed = waypoint.speed;
			this.sampleCount = 1;
			// speedSum is an int, so the first speed is rounded before averageSpeed divides it by
			// sampleCount.
			this.speedSum = Services.mathUtil.roundToInt(waypoint.speed);
		}
		else
		{
			this.sampleCount = 0;
			this.speedSum = 0;
		}
	}

	public void writeTo( DataWriter writer ) throws IOException
	{
		Vector recordLists = this.getSegments();

		// add the destination position if autoStop is set
		if( recordLists.size() > 0 && destination != null )
		{
			TimestampedPosition endPos = new TimestampedPosition(
						destination.location.latitude,
						destination.location.longitude,
						( destination.lastVisited * 1000 ) );
			RecordList last = (RecordList)recordLists.elementAt( recordLists.size() - 1 );
			TimestampedPosition lastPos = (TimestampedPosition)last.elementAt( last.size() - 1 );
			// When autoStop is set, writeTo appends the destination to the last segment and so
			// changes the track; a second call adds nothing, because the last point then equals
			// the destination.
			if( autoStop && ( endPos.latitude != lastPos.latitude || endPos.longitude != lastPos.longitude ) )
			{
				addPoint( endPos, (byte)0 );
			}
		}

		// ** actual writing **

		int listCount = recordLists.size();
		writer.writeShort( listCount ); // number of segments
		for( int j = 0; j < listCount; j++ )
		{
			RecordList list = (RecordList)recordLists.elementAt( j );
			int recordCount = list.size();
			// Each segment starts with its format byte and its record count; timestamps are not
			// written.
			writer.writeByte( list.format );
			writer.writeShort( recordCount ); // keep track of number of records
			
			int latitudeMicro = 0;
			int longitudeMicro = 0;
			int prevLatitudeMicro = 0;
			int prevLongitudeMicro = 0;
			
			// The positions are encoded differentially: the delta between consecutive positions is stored.
			for( int k = 0; k < recordCount; k++ )
			{
				// write records
				TimestampedPosition pos = (TimestampedPosition)list.elementAt( k );
				
				// Coordinates are scaled by 100000 and truncated. The first record stores its full
				// value as two ints, and later records store the difference from the previous
				// record as shorts. Example: 10.0 then 10.001 give about 1000000, then a delta of
				// about 100.
				latitudeMicro = (int)( pos.latitude * 100000 );
				longitudeMicro = (int)( pos.longitude * 100000 );
				if( k == 0 )
				{
					writer.writeInt( latitudeMicro - prevLatitudeMicro );
					writer.writeInt( longitudeMicro - prevLongitudeMicro );
				}
				else
				{
					writer.writeShort( latitudeMicro - prevLatitudeMicro );
					writer.writeShort( longitudeMicro - prevLongitudeMicro );
				}
				
				prevLatitudeMicro = latitudeMicro;
				prevLongitudeMicro = longitudeMicro;
			}
		}
	}

	public float averageSpeed()
	{
		// Returns 0 when there are no samples instead of dividing by zero.
		return sampleCount == 0 ? 0 : (float)speedSum / sampleCount;
	}

	public boolean isRecording()
	{
		return this.recording;
	}

	public void stopRecording()
	{
		this.endTime = System.currentTimeMillis();
		// The points are flushed after recording is cleared, which adds the last buffered position
		// to the segments with format 0.
		this.endPosition = AppCore.getInstance().mapController.getLastPosition();
		this.recording = false;
		this.flushPoints();
	}

	public static String describeState( int type )
	{
		// States 0 to 6 map to consecutive string table entries; any other value gives an empty
		// string.
		switch( type )
		{
		case 0:
			return Services.stringTable.getString( 562 );
		case 1:
			return Services.stringTable.getString( 563 );
		case 2:
			return Services.stringTable.getString( 564 );
		case 3:
			return Services.stringTable.getString( 565 );
		case 4:
			return Services.stringTable.getString( 566 );
		case 5:
			return Services.stringTable.getString( 567 );
		case 6:
			return Services.stringTable.getString( 568 );
		default:
			return "";
		}
	}
}
