/*
 * Describes one leg of a journey and supports two stream formats. The two-argument constructor
 * reads a compact record whose stop is an index into a supplied media Vector. read and visit
 * exchange a self-contained layout instead, with a leading byte, presence flags before the
 * optional strings and the stop, and a count-prefixed list of PoiEntry steps.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;

public class JourneyLeg implements RouteProvider
{
	public String id = null;
	public String lineName = null;
	public String headsign = null;
	public String stopName = null;
	public int sequence = 0;
	public String departure = null;
	public Media stop = null;
	public int kind = -1;
	public boolean realtime = false;
	public String note = null;
	public boolean cancelled = false;

	public Vector steps = new Vector();
	
	public JourneyLeg(){}

	public JourneyLeg( DataReader dr, Vector media ) throws IOException
	{
		id = dr.readTinyString();
		lineName = dr.readString();
		headsign = dr.readString();
		stopName = dr.readTinyString();
		sequence = dr.readShort();

		// The count is a byte, so a negative value reads no steps.
		byte poiCount = dr.readByte();
		for( int i = 0; i < poiCount; i++ )
		{
			steps.addElement( new PoiEntry( dr ) );
		}

		byte actionStopIdx = dr.readByte();
		// An index of -1 means no stop; any other value must be a valid position in media.
		if( actionStopIdx != -1 )
		{
			stop = (Media)media.elementAt( actionStopIdx );
		}
		departure = dr.readTinyString();
		kind = dr.readByte();
		realtime = dr.readBoolean();
		// Unlike read, this layout has no presence flag before the note.
		note = dr.readString();
	}

	public Vector getSteps()
	{
		return steps;
	}

	@Override
	public String toString()
	{
		return id + " - " + headsign;
	}
	
	@Override
	public RouteProvider read( DataReader dr ) throws IOException
	{
		dr.readByte(); // leading byte, ignored

		if( dr.readBoolean() )
		{
			id = dr.readTinyString();
		}
		if( dr.readBoolean() )
		{
			lineName = dr.readString();
		}
		if( dr.readBoolean() )
		{
			headsign = dr.readString();
		}
		if( dr.readBoolean() )
		{
			stopName = dr.readTinyString();
		}
		if( dr.readBoolean() )
		{
			departure = dr.readTinyString();
		}
		if( dr.readBoolean() )
		{
			// Here the stop is decoded as a full Media object rather than looked up in a shared
			// table.
			stop = (Media)( new Media() ).read( dr );
		}
		
		kind = dr.readByte();
		realtime = dr.readBoolean();
		
		if( dr.readBoolean() )
		{
			note = dr.readString();
		}
		
		cancelled = dr.readBoolean();

		int stepCount = dr.readInt();
		if( stepCount > 0 )
		{
			for( int i = 0; i < stepCount; ++i )
			{
				// Steps are appended to the Vector already held; on a new JourneyLeg, as in
				// Journey.read, that is the empty Vector from the field initializer.
				steps.addElement( ( new PoiEntry() ).read( dr ) );
			}
		}

		return this;
	}

	@Override
	public void visit( DataWriter writer ) throws IOException
	{
		writer.writeByte( 0 ); // leading byte
		
		// Null and empty strings are written as absent, so read then leaves the field at its
		// default.
		if( null != id && id.length() > 0 )
		{
			writer.writeBoolean( true );
			writer.writeByteString( id );
		}
		else
		{
			writer.writeBoolean( false );
		}

		if( null != lineName && lineName.length() > 0 )
		{
			writer.writeBoolean( true );
			writer.writeShortString( lineName );
		}
		else
		{
			writer.writeBoolean( false );
		}
		
		if( null != headsign && headsign.length() > 0 )
		{
			writer.writeBoolean( true );
			writer.writeShortString( headsign );
		}
		else
		{
			writer.writeBoolean( false );
		}
		
		if( null != stopName && stopName.length() > 0 )
		{
			writer.writeBoolean( true );
			writer.writeByteString( stopName );
		}
		else
		{
			writer.writeBoolean( false );
		}
		
		if( null != departure && departure.length() > 0 )
		{
			writer.writeBoolean( true );
			writer.writeByteString( departure );
		}
		else
		{
			writer.writeBoolean( false );
		}
		
		if( null != stop )
		{
			writer.writeBoolean( true );
			stop.visit( writer );
		}
		else
		{
			writer.writeBoolean( false );
		}
		
		// kind is written as a byte, so only values in the byte range survive a round trip.
		writer.writeByte( kind );
		writer.writeBoolean( realtime );
		
		if( null != note && note.length() > 0 )
		{
			writer.writeBoolean( true );
			writer.writeShortString( note );
		}
		else
		{
			writer.writeBoolean( false );
		}
		
		writer.writeBoolean( cancelled );
		
		writer.writeInt( null == steps ? 0 : steps.size() );
		if( null != steps && steps.size() > 0 )
		{
			int stepCount = steps.size();
			for( int i = 0; i < stepCount; ++i )
			{
				((PoiEntry)steps.elementAt( i )).visit( writer );
			}
		}
	}
}
