/*
 * Holds a saved search: the query text, flags, notes, subtitle, an optional parent Page, a label,
 * an icon, bounds, sort order and count. read and visit stream these in the same order. Strings
 * are written only when non-empty, behind a presence flag, so an empty string comes back as null.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;

public class SearchQuery implements RouteProvider
{
	public int sortOrder = -1;
	public int flags = 0;
	public String query = null;
	public Page parentPlace = null;
	
	public int iconId = -1;
	
	public String label = null;
	public GeoPoint bounds = null;
	
	public long lastModified = 0;
	public int count = 0;
	
	public String subtitle = null;
	public String notes = null;

	public boolean isValidName()
	{
		// A null query passes; otherwise it needs no '*' or '?' and at most 30 characters, e.g.
		// "caf*" fails.
		return query != null 
				? query.indexOf("*") == -1 && query.indexOf("?") == -1
				  	&& query.length() <= MAX_QUERY_LENGTH
				: true;		
	}

	@Override
	public RouteProvider read(DataReader dr) throws IOException
	{
		// Version byte, read only to advance the stream; visit writes 0.
		int type = dr.readByte();
		
		if (dr.readBoolean())
			query = dr.readTinyString();
		flags = dr.readInt();
		
		if (dr.readBoolean())
			notes = dr.readTinyString();
		if (dr.readBoolean())
			subtitle = dr.readTinyString();
		
		if (dr.readBoolean())
			parentPlace = (Page)new Page().read(dr);
		if (dr.readBoolean())
			label = dr.readTinyString();
		
		iconId = dr.readInt();

		if (dr.readBoolean())
			bounds = (GeoPoint)new GeoPoint().read(dr);
		sortOrder = dr.readInt();
		count = dr.readInt();
		
		return this;
	}

	@Override
	public void visit(DataWriter dw) throws IOException
	{
		dw.writeByte(0);
		
		if (query != null && query.length() > 0)
		{
			dw.writeBoolean(true);
			dw.writeByteString(query);
		}
		else
			dw.writeBoolean(false);
		
		dw.writeInt(flags);
		
		if (notes != null && notes.length() > 0)
		{
			dw.writeBoolean(true);
			dw.writeByteString(notes);
		}
		else
			dw.writeBoolean(false);

		if (subtitle != null && subtitle.length() > 0)
		{
			dw.writeBoolean(true);
			dw.writeByteString(subtitle);
		}
		else
			dw.writeBoolean(false);

		// Presence flag first, then the Page's own fields, in the order read expects.
		dw.writeBoolean(parentPlace != null);
		if (parentPlace != null)
			parentPlace.visit(dw);

		if (label != null && label.length() > 0)
		{
			dw.writeBoolean(true);
			dw.writeByteString(label);
		}
		else
			dw.writeBoolean(false);
		
		dw.writeInt(iconId);

		dw.writeBoolean(bounds != null);
		if (bounds != null)
			bounds.visit(dw);
		
		// Sort order and count come last, where read reads them.
		dw.writeInt(sortOrder);
		dw.writeInt(count);
		
	}
	
	private static final int MAX_QUERY_LENGTH = 30;
}
