/*
 * Models one service entry with a kind, title, name and note, plus an optional payload that is a
 * ReviewList or an ExpiringBlob. The DataReader constructor reads server data whose fields depend
 * on kind. read and visit handle the saved form, where the payload is tagged 1 or 2 so read can
 * rebuild the right type. A separate hasPayload flag is saved beside the payload.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;

public class ServiceRecord implements RouteProvider
{
	public byte kind;
	public String title;
	public String name;
	public String note;
	
	private boolean hasPayload;
	private Object payload;

	public ServiceRecord()
	{
	}
		
	public ServiceRecord(DataReader dr) throws IOException
	{
		kind = dr.readByte();
		
		// Kinds 0 and 8 read title and name, 1 and 11 read name, 2 to 6 read note, 7 reads title
		// and note, and 9 reads title; any other kind, 10 included, reads nothing more.
		switch (kind)
		{
			case 0:
				title = dr.readTinyString();
				name = dr.readString();
				break;

			case 1:
				name = dr.readString();
				break;
				
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				note = dr.readString();
				break;
								
			case 7:
				title = dr.readTinyString();
				note = dr.readString();
				break;
				
			case 8:
				title = dr.readTinyString();
				name = dr.readString();
				break;
				
			case 9:
				title = dr.readTinyString();
				break;
				
			case 11:
				name = dr.readString();
				break;
		}		
	}
	
	@Override
	public RouteProvider read(DataReader dr) throws IOException
	{
		// Version byte, read only to advance; visit writes 0.
		int hint = dr.readByte();
		
		if (dr.readBoolean())
		{
			// Tag 1 rebuilds a ReviewList and tag 2 an ExpiringBlob; any other tag leaves payload
			// null.
			switch (dr.readInt())
			{
				case 1:
					payload = new ReviewList().read(dr);
					break;
		
				case 2:
					payload = new ExpiringBlob().read(dr);
					break;
			}
		}				
		// Stored apart from the payload, so it can be true even when no payload was written.
		hasPayload = dr.readBoolean();

		kind = dr.readByte();

		if (dr.readBoolean())
			name = dr.readString();
		if (dr.readBoolean())
			title = dr.readTinyString();
		if (dr.readBoolean())
			note = dr.readString();
		
		return this;
	}
	
	@Override
	public void visit(DataWriter dw) throws IOException
	{		
		dw.writeByte(0);
		
		if (payload != null)
		{
			// Any other payload type gets 0 and is saved as absent, so it is not restored on
			// reload.
			int payloadUid =
				payload instanceof ReviewList ? 1
					: payload instanceof ExpiringBlob ? 2
					: 0;
			
			if (payloadUid > 0)
			{
				dw.writeBoolean(true);
				dw.writeInt(payloadUid);
				((RouteProvider)payload).visit(dw);
			}
			else
				dw.writeBoolean(false);
		}
		else
			dw.writeBoolean(false);
		
		dw.writeBoolean(hasPayload);
		
		dw.writeByte(kind);
		
		if (name != null && name.length() > 0)
		{
			dw.writeBoolean(true);
			dw.writeShortString(name);
		}
		else
			dw.writeBoolean(false);
		
		if (title != null && title.length() > 0)
		{
			dw.writeBoolean(true);
			dw.writeByteString(title);
		}
		else
			dw.writeBoolean(false);
		
		if (note != null && note.length() > 0)
		{
			dw.writeBoolean(true);
			dw.writeShortString(note);
		}
		else
			dw.writeBoolean(false);
	}
	
	public Object getPayload()
	{
		return payload;
	}
	
	public ExpiringBlob getNode()
	{
		// Unchecked cast: returns null for no payload, and throws ClassCastException if the
		// payload is a ReviewList.
		return (ExpiringBlob)payload;
	}

	public ReviewList getAttachment()
	{
		// Unchecked cast: returns null for no payload, and throws ClassCastException if the
		// payload is an ExpiringBlob.
		return (ReviewList)payload;
	}

	public boolean hasPayloadSet()
	{
		return hasPayload;
	}
	
	public void setPayload(Object payload)
	{
		this.payload = payload;
		// The flag is set even when payload is null.
		hasPayload = true;
	}
}
