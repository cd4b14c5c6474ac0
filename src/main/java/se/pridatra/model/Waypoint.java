/*
 * Models a position fix as a GeoPoint extended with heading, speed, status, timestamp and quality
 * fields. writeTo packs coordinates as ints in 1e-5 degrees, heading as a short and speed as a
 * short in tenths, with an optional status byte and timestamp in seconds. The DataReader
 * constructor reverses this layout. toString names status 0 to 4 as valid, invalid, disconnected,
 * simulated and tunnel. The heading helpers work in degrees and fold differences into the range
 * -180 to 180.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.core.AppCore;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.support.Services;
import se.pridatra.util.Util;

public class Waypoint extends GeoPoint
{
	public int heading = -1;
	public float accuracy = 0f;
	public float speed = -1f;
	public byte status = 0;
	public int fixType = 0;
	public long timestamp = 0;
	public int satellites = 0;
	public int sequence = 0;
	public int sourceId = -1;
	public float distance = 0f;
	public int errorCode = 0;
	public int age = 0;

	public Waypoint()
	{
		resetTimestamp();		
	}

	public Waypoint(float latitude, float longitude, int heading)
	{
		super(latitude, longitude);
		this.heading = heading;
	}

	public Waypoint(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public Waypoint(DataReader dr, boolean extra) throws IOException
	{
		// Stored as 1e-5 degree units, e.g. 5934000 becomes 59.34.
		latitude = dr.readInt() / 100000.0f;
		longitude = dr.readInt() / 100000.0f;
		heading = dr.readShort();
				
		// Speed is stored in tenths, e.g. 123 becomes 12.3.
		speed = (float)dr.readShort() / 10.0f;
		
		if (extra)
		{
			status = dr.readByte();
			// The timestamp is read as the int of seconds that writeTo with extra fields writes,
			// and scaled back to milliseconds.
			timestamp = dr.readInt() * 1000L;
		}		
	}

	public Waypoint(GeoPoint gp)
	{
		super(gp);		
	}
	
	public Waypoint(byte[] pointData) throws IOException
	{
		// Reads the toBytes layout with no extra fields.
		this(new DataReader(pointData, false), false);
		
		// Marks the decoded point as disconnected (status 2), at rest, and stamped with the
		// current time.
		resetTimestamp();
		status = 2;
		speed = 0f;
	}
	
	public byte[] toBytes() throws IOException
	{
		DataWriter dw = new DataWriter();
		writeTo(dw, false);
		return dw.toByteArray();
	}
	
	public void writeTo(DataWriter dw, boolean includeExtraFields) throws IOException
	{
		dw.writeInt(getLatitudeMicro());
		dw.writeInt(getLongitudeMicro());
		
		dw.writeShort(heading);
		// Truncates to tenths, e.g. 12.37 is written as 123.
		dw.writeShort((int)(speed * 10));
		
		if (includeExtraFields)
		{
			dw.writeByte(status);
			// Milliseconds are cut down to whole seconds; the sub-second part is lost.
			dw.writeInt((int)(timestamp / 1000));
		}
	}

	public boolean isUsable()	
	{
		// Status 1 is never usable, status 0 is usable only while age is at most 100, and any
		// other status is usable.
		return status != 1 && (status != 0 || age <= 100);
	}
	
	@Override
	public final boolean isValid()	
	{
		// Only status 0 (real fix) and 3 or 4 (simulated or tunnel) count as valid.
		return status == 0 || status == 3 || status == 4;
	}

	public final boolean isVirtual()	
	{
		return status == 3 || status == 4;
	}

	public void resetTimestamp()
	{
		timestamp = System.currentTimeMillis();
	}
		
	public int headingDelta(int heading2)
	{
		// Shortest signed turn, e.g. heading 350 to 10 gives -340, folded to 20.
		int d = heading2 - heading;
		
		if (d < -180)
			return d + 360;
		else if (d > 180)
			return d - 360;
		
		return d;
	}

	public int angleDistance(int heading2)
	{
		return Math.abs(headingDelta(heading2));
	}

	public int compassOffset()
	{
		// Converts heading to an angle counted from the east axis, wrapped to 0..359, e.g. 30
		// gives 60 and 120 gives -30, then 330.
		int displayHeading = 90 - heading;
		if(displayHeading < 0)
			displayHeading += 360;
		
		return displayHeading;
	}

	public boolean isHighSpeed() 
	{
		return speed > VERY_HIGH_SPEED;
	}

	public boolean isInBounds()	
	{
		return latitude > -MAX_LATITUDE
			&& latitude < MAX_LATITUDE
			&& longitude >= -MAX_LONGITUDE
			&& longitude <= MAX_LONGITUDE;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
	
	public String describeStatus() 
	{
		// Position origin 2 overrides the status text.
		if (AppCore.getInstance().mapController.getPositionOrigin() == 2)
			return Services.stringTable.getString(57);
		
		return status == 2 ?
				Services.stringTable.getString(56) :
				Services.stringTable.getString(55);			
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		switch (status)
		{
			case 0:
				sb.append("Valid ");
				break;
				
			case 1:
				sb.append("Invalid ");
				break;
				
			case 2:
				sb.append("Disconnected ");
				break;
				
			case 3:
				sb.append("Simulated ");
				break;
	
			case 4:
				sb.append("Tunnel ");
				break;
		}
		
		sb.append(latitude).append(" ").append(longitude)
				.append(" ").append(speed).append(" ").append(heading)
				.append(" ").append(age);
		
		return sb.toString();
	}

	public int computeBearing(float lat1, float lon1, float lat2, float lon2) 
	{
		int bearing;
		
		// Approximates the offset on a flat plane, scaling the longitude difference by the cosine
		// at the mid latitude before taking atan2.
		float midLatitude = (lat1 + lat2) / 2f;
		
		float deltaLongitude = Util.cos(midLatitude) * (lon2 - lon1);
		float deltaLatitude = lat2 - lat1;
		
		// Identical points use -1000 in place of a bearing.
		if (deltaLatitude == 0 && deltaLongitude == 0)
			bearing = -1000;
		else	
			bearing = Services.mathUtil.atan2Degrees(deltaLatitude, deltaLongitude);
		
		// Returns the angle between this heading and the bearing, not the bearing itself.
		return angleDistance(bearing);
	}

	public static final float VERY_HIGH_SPEED = 70;

	private static final int MAX_LATITUDE = 8500000; // 85° * 1e5
	private static final int MAX_LONGITUDE = 18000000; // 180° * 1e5
}
