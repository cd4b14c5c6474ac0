/*
 * Holds a journey as optional descriptive strings, a Vector of JourneyLeg objects and a visibility
 * flag, moved to and from a stream by read and visit in one matching layout. That layout is a
 * leading byte, then a presence flag followed by the text for each optional string, the leg count
 * with each leg's own encoding, and finally the visible flag. The query methods scan the legs in
 * order, collecting departure names, stops or legs that match a name, a stop or a kind. Each of
 * them needs legs to be non-null, as it is after read or after a constructor given a Vector.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.util.Util;

public class Journey implements RouteProvider
{
	private String name = null;
	private String description = null;
	private Vector legs = null;
	private String origin = null;
	private String destination = null;
	private String via = null;
	private String notes = null;
	private String owner = null;
	private String url = null;
	private String extraInfo = null;
	private boolean visible = true;

	public Journey() {}

	public Journey( String name, String description, Vector legs,
			String origin, String destination, String via, String notes,
			String owner, String url, String extraInfo, boolean visible )
	{
		this.name = name;
		this.description = description;
		this.legs = legs;
		this.origin = origin;
		this.destination = destination;
		this.via = via;
		this.notes = notes;
		this.owner = owner;
		this.url = url;
		this.extraInfo = extraInfo;
		this.visible = visible;
	}

	@Override
	public RouteProvider read( DataReader dr ) throws IOException
	{
		// The leading byte is read only to keep the stream aligned with the byte that visit writes
		// first.
		dr.readByte(); // leading byte, ignored

		if( dr.readBoolean() )
		{
			name = dr.readString();
		}
		if( dr.readBoolean() )
		{
			description = dr.readString();
		}

		// Legs that are read are appended to any legs already held, so reading into a populated
		// journey accumulates them.
		if( null == legs )
		{
			legs = new Vector();
		}

		int legCount = dr.readInt();
		// A zero or negative count adds no legs.
		if( legCount > 0 )
		{
			for( int i = 0; i < legCount; ++i )
			{
				legs.addElement( new JourneyLeg().read( dr ) );
			}
		}

		if( dr.readBoolean() )
		{
			origin = dr.readString();
		}
		if( dr.readBoolean() )
		{
			destination = dr.readString();
		}
		
		if( dr.readBoolean() )
		{
			via = dr.readTinyString();
		}
		if( dr.readBoolean() )
		{
			notes = dr.readTinyString();
		}
		if( dr.readBoolean() )
		{
			owner = dr.readTinyString();
		}
		if( dr.readBoolean() )
		{
			url = dr.readString();
		}
		if( dr.readBoolean() )
		{
			extraInfo = dr.readTinyString();
		}

		visible = dr.readBoolean();

		return this;
	}
	
	@Override
	public void visit( DataWriter writer ) throws IOException
	{
		writer.writeByte( 0 ); // leading byte
		
		// Null and empty strings are both written as absent, so read leaves such a field at its
		// previous value, which is null for a new Journey, rather than setting it to empty.
		if( null != name && name.length() > 0 )
		{
			writer.writeBoolean( true );
			writer.writeShortString( name );
		}
		else
		{
			writer.writeBoolean( false );
		}
		
		if( null != description && description.length() > 0 )
		{
			writer.writeBoolean( true );
			writer.writeShortString( description );
		}
		else
		{
			writer.writeBoolean( false );
		}
		
		// The count is written even when legs is null, as 0, so read always finds it.
		writer.writeInt( null == legs ? 0 : legs.size() );
		if( null != legs && legs.size() > 0 )
		{
			int legCount = legs.size();
			for( int i = 0; i < legCount; ++i )
			{
				( (JourneyLeg)legs.elementAt( i ) ).visit( writer );
			}
		}
		
		if( null != origin && origin.length() > 0 )
		{
			writer.writeBoolean( true );
			writer.writeShortString( origin );
		}
		else
		{
			writer.writeBoolean( false );
		}
		
		if( null != destination && destination.length() > 0 )
		{
			writer.writeBoolean( true );
			writer.writeShortString( destination );
		}
		else
		{
			writer.writeBoolean( false );
		}
		
		if( null != via && via.length() > 0 )
		{
			writer.writeBoolean( true );
			writer.writeByteString( via );
		}
		else
		{
			writer.writeBoolean( false );
		}
		
		if( null != notes && notes.length() > 0 )
		{
			writer.writeBoolean( true );
			writer.writeByteString( notes );
		}
		else
		{
			writer.writeBoolean( false );
		}
		
		if( null != owner && owner.length() > 0 )
		{
			writer.writeBoolean( true );
			writer.writeByteString( owner );
		}
		else
		{
			writer.writeBoolean( false );
		}
		
		if( null != url && url.length() > 0 )
		{
			writer.writeBoolean( true );
			writer.writeShortString( url );
		}
		else
		{
			writer.writeBoolean( false );
		}
		
		if( null != extraInfo && extraInfo.length() > 0 )
		{
			writer.writeBoolean( true );
			writer.writeByteString( extraInfo );
		}
		else
		{
			writer.writeBoolean( false );
		}
		
		writer.writeBoolean( visible );
	}

	public String getName( )
	{
		return name;
	}

	public Vector getLegs()
	{
		return legs;
	}

	public String getDestinationName()
	{
		return destination;
	}

	public String getOriginName()
	{
		return via;
	}

	public String getViaName()
	{
		return this.notes;
	}

	public String getNotes()
	{
		return owner;
	}

	public String getOwner()
	{
		return url;
	}

	/**
	 * Collects the distinct departure names of kind-0 legs in leg order; legs with a null
	 * departure are skipped.
	 */
	public Vector getStops()
	{
		int legCount = legs.size();
		Vector places = new Vector();
		JourneyLeg leg;
		String locationName;
		for( int i = 0; i < legCount; ++i )
		{
			leg = (JourneyLeg)legs.elementAt( i );
			locationName = leg.departure;
			if( null != locationName && !places.contains( locationName ) && leg.kind == 0 )
			{
				places.addElement( locationName );
			}
		}
		return places;
	}

	/**
	 * Returns the distinct stops of legs whose departure matches stopName, in first-seen order.
	 */
	public Vector getStopsNamed( String stopName )
	{
		Vector result = new Vector();
		int legCount = legs.size();
		JourneyLeg leg;

		for( int i = 0; i < legCount; ++i )
		{
			leg = (JourneyLeg)legs.elementAt( i );

			if( Util.nullSafeEquals( stopName, leg.departure ) && null != leg.stop &&
					!result.contains( leg.stop ) )
			{
				result.addElement( leg.stop );
			}
		}

		return result;
	}

	/**
	 * Returns the stop of the first leg whose stop title equals locName and whose departure
	 * matches stopName, or null when no leg does.
	 */
	public Media findStop( String locName, String stopName )
	{
		int legCount = legs.size();
		JourneyLeg leg;

		for( int i = 0; i < legCount; ++i )
		{
			leg = (JourneyLeg)legs.elementAt( i );

			if( null != leg.stop && leg.stop.getTitle().equals( locName ) &&
					Util.nullSafeEquals( leg.departure, stopName ) )
			{
				return leg.stop;
			}
		}

		return null;
	}

	public Vector getLegsOfType( int kind )
	{
		Vector result = new Vector();
		int legCount = legs.size();
		JourneyLeg leg;

		for( int i = 0; i < legCount; ++i )
		{
			leg = (JourneyLeg)legs.elementAt( i );

			if( leg.kind == kind )
			{
				result.addElement( leg );
			}
		}

		return result;
	}

	public Vector getLegsAt( Media where, String departureName )
	{
		Vector result = new Vector();
		int legCount = legs.size();
		JourneyLeg leg;

		for( int i = 0; i < legCount; ++i )
		{
			leg = (JourneyLeg)legs.elementAt( i );

			// Only kind-0 legs whose departure and stop both match are returned.
			if( Util.nullSafeEquals( leg.departure, departureName ) &&
					Util.nullSafeEquals( leg.stop, where ) &&
					leg.kind == 0 )
			{
				result.addElement( leg );
			}
		}

		return result;
	}

	/**
	 * Among kind-0 legs matching both departure and stop, returns the stopName with the lowest
	 * sequence, formatted with resource 137 if the matches carry different sequences. Example:
	 * sequences 4, 2, 4 give the name from sequence 2 and set the multiple-stops flag, while 3, 3
	 * give the plain name.
	 */
	public String findNameAt( Media stop, String departureName )
	{
		boolean isMultipleStops = false;
		String locationName = null;
		JourneyLeg leg;
		int legCount = legs.size();
		int index = Integer.MAX_VALUE;

		for( int i = 0; i < legCount; ++i )
		{
			leg = (JourneyLeg)legs.elementAt( i );

			if( Util.nullSafeEquals( leg.departure, departureName ) &&
					Util.nullSafeEquals( leg.stop, stop ) &&
					leg.kind == 0 )
			{
				// Equal sequences do not count as different stops; only a match whose sequence
				// differs from the current lowest sets the flag.
				if( index != Integer.MAX_VALUE && index != leg.sequence )
				{
					isMultipleStops = true;
				}
				if( leg.sequence < index )
				{
					locationName = leg.stopName;
					index = leg.sequence;
				}
			}
		}

		return isMultipleStops ? Util.formatResource( 137, locationName ) : locationName;
	}
} // class
