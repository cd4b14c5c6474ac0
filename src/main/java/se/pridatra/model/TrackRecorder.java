package se.pridatra.model;

import java.util.Vector;

import se.pridatra.support.Services;

/**
 * Collects GPS samples into a list of RecordList segments, buffering recent points in recentPoints
 * until they can be reduced to one straight stretch. All segment changes go through addPoint under
 * this object's lock.
 */
public class TrackRecorder {

	public float maxSpeed = 0;
	public float lastSpeed = 0;
	public int segmentCount = 0;
	public int stopCount = 0;
	public int startX = 0;
	public int startY = 0;
	public int speedSum = 0;
	public int sampleCount = 0;

	private long distanceSum = 0;
	private Vector segments = new Vector();

	private TimestampedPosition[] recentPoints = new TimestampedPosition[100];
	private int recentCount = 0;
	protected boolean newSegmentPending = false;

	/**
	 * The format byte is stored on the list it closes. Format 0 relabels the last list and adds to
	 * it, format 3 adds to the last list, and any other value (or no list yet) tags the old list
	 * and starts a new one.
	 */
	public void addPoint(TimestampedPosition position, byte format) {
		synchronized(this){
			RecordList list = null;
			if( segments.size() > 0 )
				list = (RecordList) segments.elementAt(segments.size()-1);

			// format 0 only updates the current list, format 3 appends to it, anything else starts a new list
			if( format == 0 && list != null ){
				list.format = format;
			}
			else if( format != 3 || null == list ){
				if( null != list)
					list.format = format;
				list = new RecordList();
				segments.addElement(list);
			}
			// The point always lands in the list chosen above, so every list in segments has at
			// least one element.
			list.addElement( position );
		}
	}

	//This function is made such that the track shall record the current position, if at these conditions:
	//- the distance between the current point and the latest recorded is above 5
	//- the speed has significantly changed from the last sample
	public void addSample( Waypoint prev, Waypoint current )
	{
		try{
			final float F_NEW_POINT_DISTANCE = 5.0f;
			final float F_NEW_SEGMENT = 15.0f;

			float speed = current.speed;
			maxSpeed = Math.max( speed, maxSpeed );
			speedSum += speed;
			sampleCount++;

			// Samples with accuracy 100 or worse still count toward the speed statistics and
			// lastSpeed, but they are never recorded as positions.
			if( current.accuracy < 100 ) // ignore inaccurate GPS points
			{
				// A start of exactly (0,0) is read as "not started", so a track that truly begins
				// at that coordinate is re-initialised on each sample.
				if( startX == 0 && startY == 0 )
				{
					startX = current.getLatitudeMicro();
					startY = current.getLongitudeMicro();

					recentPoints[ 0 ] = new TimestampedPosition( current.latitude, current.longitude, current.timestamp );
					recentCount = 1;
					addPoint( new TimestampedPosition( current.latitude, current.longitude, current.timestamp ), (byte)3 );
				}
				else if( newSegmentPending ) // check if a new segment is pending
				{
					newSegmentPending = false;
					recentPoints[ 0 ] = new TimestampedPosition( current.latitude, current.longitude, current.timestamp );
					recentCount = 1;

					addPoint( new TimestampedPosition( current.latitude, current.longitude, current.timestamp ),
						(byte)2 );
				}
				//This is to check if speed change is large enough, according to the defined speed change ratio
				//Or that the current point has distance to the latest recorded point above the defined value
				else if( isSpeedChange( lastSpeed, speed ) || 
					( recentCount > 0 && recentPoints[ recentCount-1 ].distanceTo( current ) > F_NEW_POINT_DISTANCE ) )
				{
					//start fit to line segment from start point
					TimestampedPosition fp = recentPoints[ 0 ];
					// Each buffered point is tested against the straight line from the first
					// buffered point to the current sample. The first point that strays more than
					// F_NEW_SEGMENT, or a full buffer, closes the stretch.
					for( int i = 1; i < recentCount; i++ )
					{
						float deviation = recentPoints[ i ].distanceToSegment( fp, current );

						//If the distance is above max or if the recorded points are at max capacity, the current track
						//position is set (which will close the current segment)
						if( deviation > F_NEW_SEGMENT || recentCount == recentPoints.length )
						{
							TimestampedPosition lp = recentPoints[ recentCount-1 ];

							float d = fp.distanceTo( lp );
							// The stored distance is in hundredths and carries the 15 deviation
							// allowance. For example, a stretch length of 40 adds round(100*55) =
							// 5500.
							distanceSum += Services.mathUtil.roundToInt( 100.0f*( d + F_NEW_SEGMENT ) );

							// After a status 1 sample or an inaccurate previous sample, a new list
							// is opened at the current position. Otherwise the stretch continues
							// from its last point.
							if( prev != null && ( prev.status == 1 || prev.accuracy > 100 ) )
							{
								addPoint( lp, (byte)3 ); // add up to last point
								addPoint( new TimestampedPosition( current.latitude, current.longitude, current.timestamp ),
									(byte)2 );
								recentPoints[ 0 ] = new TimestampedPosition( current.latitude, current.longitude, current.timestamp );
							}
							else
							{
								addPoint( lp, (byte)3 ); // add up to last point
								recentPoints[ 0 ] = new TimestampedPosition(
									lp.latitude, lp.longitude, lp.getTimestamp() );
							}

							// The loop keeps running with recentCount reset to 1, so later
							// iterations stop at once. The current sample is then appended at
							// index 1.
							recentCount = 1;
						}
					}

					// Writing here stays in bounds only because a full buffer (100 points) is
					// always reset to 1 in the loop above before this append.
					recentPoints[ recentCount ] = new TimestampedPosition( current.latitude, current.longitude, current.timestamp );
					recentCount++;
				}
			}

			lastSpeed = speed;
		}
		catch(Exception e){
			Services.logger.error("add pos", e);
		}
	}

	/**
	 * If the differences between the two speed values is above a certain factor.
	 * ie value=100 and prev=250 will return true 
	 * @param prev
	 * @param value
	 * @return true if big speed change.
	 */
	public boolean isSpeedChange(float prev, float value) {
		// The ratios are asymmetric: the speed must rise above 1.5 times the previous value or
		// fall below half of it. With prev 0, any positive speed counts as a change.
		if (1.5 * prev < value) 
			return true;
		
		if (0.5 * prev > value) 
			return true;

		return false;
	}

	public float getDistance()
	{
		// The closed stretches are stored in hundredths. The open stretch is added as the straight
		// line from the first to the last buffered point.
		float sum = distanceSum/100f;
		if( recentCount > 1 )
			sum += recentPoints[ 0 ].distanceTo( recentPoints[ recentCount-1 ] );
		return sum;
	}

	public void flushPoints()
	{
		if( recentCount > 0 )
		{
			TimestampedPosition fp = recentPoints[ 0 ];
			TimestampedPosition lp = recentPoints[ recentCount-1 ];
			// Resetting the count stops the same stretch from being counted twice by getDistance
			// after it has been added to distanceSum.
			recentCount = 0;

			distanceSum += Services.mathUtil.roundToInt( 100f*fp.distanceTo( lp ) );
			addPoint( lp, (byte)0 );
		}
	}

	public Vector getSegments()
	{
		return segments;
	}

}
