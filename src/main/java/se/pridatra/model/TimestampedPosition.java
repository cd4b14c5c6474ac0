/*
 * Extends GeoPoint with a timestamp fixed at construction; toString prints latitude, longitude and
 * timestamp in the form of a constructor call.
 */
package se.pridatra.model;

public class TimestampedPosition extends GeoPoint
{
	private long timestamp = 0;

	public TimestampedPosition( float latitude, float longitude, long timestamp )
	{
		super( latitude, longitude );
		this.timestamp = timestamp;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	@Override
	public String toString()
	{
		return "new TimestampPosistion(" + this.latitude + "," + this.longitude + "," + timestamp + ")";
	}
}
