/*
 * Models a notice as a Page subtype, filled either from server data (the DataReader constructor
 * and readFields) or from its own saved form (read and visit). The saved form is Page's fields,
 * then a version byte, optional strings behind presence flags, an encoded image, and an optional
 * parent with a kind byte so read can rebuild it as a Notice2 or a plain Page. read and visit must
 * stay mirrored field for field. Server reading also fills inherited Page fields, and may prepend
 * a decoded alias to label through formatText. Location is taken from the parent.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.support.Services;
import se.pridatra.util.SampleNode;
import se.pridatra.util.Tokenizer;
import se.pridatra.util.Util;

public class Notice2 extends Page implements RouteProvider
{
	private String title3 = null;

	private int sequenceNumber = -1;
	
	private Page parent = null;

	private SampleNode kind2 = null;

	public byte type2 = 0;
	
	public byte level = 0;
	
	private Rating details = null;

	private String pointsText = null;
	
	private String sourceName = null;
	
	private String description3 = null;
	
	public short code = -1;

	public Notice2()
	{
	}

	public Notice2(Page parent, DataReader dr, boolean search,
					byte mainCatId, Vector points, int revision) throws IOException
	{
		this.revision = revision;
		setName(dr.readTinyString());
		if (dr.readBoolean())
			displayName = dr.readTinyString();
		
		// The byte picks an entry in points by index; an index out of range throws.
		kind2 = (SampleNode)points.elementAt(dr.readByte());
		
		readFields(parent, dr, search, mainCatId);
	}
	
	@Override
	public RouteProvider read(DataReader dr) throws IOException
	{
		super.read(dr);
		
		// Version byte; visit always writes 1.
		byte hint = dr.readByte();
		
		if (dr.readBoolean())
			title3 = dr.readTinyString();
		
		code = dr.readShort();
		
		// Data written with version 0 carries one extra boolean here that is read and dropped.
		if (hint == 0)
			dr.readBoolean();
		
		type2 = dr.readByte();
		
		sequenceNumber = dr.readInt();
		
		level = dr.readByte();
		
		int kindLength = dr.readInt();
		// A length of 0 means no image, matching the 0 that visit writes when kind2 is null.
		if (kindLength > 0)
		{
			byte[] data = new byte[kindLength];
			dr.readFullyInto(data);
			kind2 = new SampleNode(Services.imageFactory.decode(data));
		}
		
		if (dr.readBoolean())
			pointsText = dr.readString();
		
		if (dr.readBoolean())
			details = (Rating)new Rating().read(dr);
		
		if (dr.readBoolean())
		{
			// Kind byte 2 rebuilds a nested Notice2; any other value rebuilds a plain Page.
			if (dr.readByte() != 2)
				parent = (Page)new Page().read(dr);
			else
				parent = (Page)new Notice2().read(dr);
		}
		
		if (dr.readBoolean())
			sourceName = dr.readTinyString();
		
		if (dr.readBoolean())
			description3 = dr.readTinyString();
		
		return this;
	}
	
	@Override
	public void visit(DataWriter dw) throws IOException
	{
		super.visit(dw);
										
		dw.writeByte(1);
		
		if (title3 != null && title3.length() > 0)
		{
			dw.writeBoolean(true);
			dw.writeByteString(title3);
		}
		else
			dw.writeBoolean(false);
		
		dw.writeShort(code);
		dw.writeByte(type2);
		dw.writeInt(sequenceNumber);
		dw.writeByte(level);
		
		if (kind2 != null)
		{
			// The image is stored as a length-prefixed byte block, which read decodes through the
			// same image factory.
			byte[] kindBytes = Services.imageFactory.encode(kind2.sample);
			dw.writeInt(kindBytes.length);
			dw.write(kindBytes, 0, kindBytes.length);
		}
		else
			dw.writeInt(0);
		
		if (pointsText != null && pointsText.length() > 0)
		{
			dw.writeBoolean(true);
			dw.writeShortString(pointsText);
		}
		else
			dw.writeBoolean(false);
		
		if (details != null)
		{
			dw.writeBoolean(true);
			details.visit(dw);
		}
		else
			dw.writeBoolean(false);
		
		if (parent != null)
		{
			dw.writeBoolean(true);
			// 2 marks a nested notice, 1 a plain page
			if (parent instanceof Notice2)
				dw.writeByte(2);
			else
				dw.writeByte(1);
			
			parent.visit(dw);
		}
		else
			dw.writeBoolean(false);
		
		if (sourceName != null && sourceName.length() > 0)
		{
			dw.writeBoolean(true);
			dw.writeByteString(sourceName);
		}
		else
			dw.writeBoolean(false);
		
		if (description3 != null && description3.length() > 0)
		{
			dw.writeBoolean(true);
			dw.writeByteString(description3);
		}
		else
			dw.writeBoolean(false);
	}
	
	private void readFields(Page parent, DataReader dr, boolean search, byte searchId) throws IOException
	{		
		type2 = dr.readByte();
		// The flag is inverted: true gives flags 0, false gives 0x01.
		flags = (byte)(dr.readBoolean() ? 0 : 0x01); 
		sequenceNumber = dr.readInt();
		level = dr.readByte();		

		alias = dr.readString();

		this.parent = parent;
		// Every notice read from server data gets type 7.
		type = 7;

		// searchId 1 skips titles, description, priority and address; only searchId 0 also reads
		// label.
		if (searchId != 1)
		{			
			title3 = dr.readTinyString();
			title = dr.readTinyString();
			description = dr.readTinyString();
			priority = dr.readInt();
		}
		
		if (searchId == 0)
			label = dr.readString();
			
		if (searchId != 1 && dr.readBoolean())
			content = new Address(dr);
			
		// For type2 1, label becomes the formatted alias, then a blank line, then any earlier
		// label.
		if (type2 == 1 && alias != null)
		{
			if (label != null)
				label = formatText(alias) + "\n\n" + label;
			else
				label = formatText(alias);
		}
			
		if (dr.readBoolean())
		{
			int latitude = dr.readInt();
			int longitude = dr.readInt();
			enabled = dr.readByte() == 1;
			location = new GeoPoint(latitude, longitude);
		}

		// Read and dropped to keep the stream aligned.
		dr.readBoolean();

		// Search results carry a code and one extra byte.
		if (search)
		{
			code = dr.readShort();
			dr.readByte();
		}

		if (dr.readBoolean())
			details = new Rating(dr);
		pointsText = dr.readString();

		sourceName = dr.readTinyString();
		description3 = dr.readString();

		tag = dr.readTinyString();
		lastUpdate = dr.readLong();
		
		readChildren(dr);
	}	
	
	@Override
	public GeoPoint getLocation()
	{		
		// Uses the parent's location and returns null without a parent; the location set in
		// readFields is not returned here.
		return parent != null ? parent.location : null;
	}

	public String getTitle()
	{
		return title3;
	}

	@Override
	public SampleNode getExtra()
	{
		return kind2;
	}

	private String formatText(final String simpleText)
	{
		// Falls back to the raw text if the first field is not 1 or 2, or if any parsing throws.
		String s = simpleText;
		
		try
		{
			// Fields are split on '#': level, speed, a value with default 500, then a comma list
			// of direction and origin pairs. For "1#0#0#90,0,45,180" the speed is 0, so no speed
			// line is added, the pair (90,0) adds a direction line, and the pair (45,180) is
			// skipped.
			Tokenizer t = new Tokenizer(simpleText, '#');
			int level = t.nextInt();
			if (level == 1 || level == 2)
			{
				int speed = t.nextIntOrDefault(0);
				int expiry = t.nextIntOrDefault(500);
				String list = t.nextToken();
				
				StringBuffer text = new StringBuffer();
							
				if (speed != 0)
				{
					text.append(Services.stringTable.getString(49)).append(": ");
					text.append(Util.formatSpeedRounded(speed, true));					
				}
				
				t = new Tokenizer(list, ',');
				while (t.hasMoreTokens())
				{
					int direction = t.nextInt();
					int origin = t.nextInt();
				
					if (origin != 180)
					{
						text.append("\n");
						text.append(Services.stringTable.getString(48)).append(": ");
						text.append(Util.directionName(direction));
					}
				}
				
				s = text.toString();
			}
		}
			
		catch (Exception e)
		{
		}
		
		return s;
	}

	@Override
	public Rating getOwner()
	{
		return details;
	}

	public void setDetails(Rating details)
	{
		this.details = details;
	}

	@Override
	public Vector getDefaultSections()
	{
		return Tokenizer.split(pointsText);
	}
	
	@Override
	public String getCaption()
	{
		return sourceName;
	}

	@Override
	public String getHint()
	{
		return description3;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Defers to Page, so the notice-only fields play no part in equality.
		return super.equals(obj);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
}
