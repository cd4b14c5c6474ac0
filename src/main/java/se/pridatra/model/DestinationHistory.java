/*
 * Keeps a most-recent-first list of destinations, each either a Page or a plain String name,
 * shared through one static instance. push moves a matching entry to the front instead of
 * duplicating it and trims the tail. removeDestination drops a Page by syncFlag, and readFrom and
 * writeTo exchange the whole list with a stream, tagging each entry with a class-name string
 * before its fields. Every mutating method locks on the instance, but getItems returns the live
 * Vector, so iteration outside that lock can see concurrent changes.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;

public class DestinationHistory
{
	public static DestinationHistory INSTANCE = new DestinationHistory();
	private Vector items = new Vector();

	/**
	 * Matching goes through indexOfItem, so an existing Page with an equal location, or a String
	 * equal ignoring case, is removed before the new entry goes to index 0; objects of any other
	 * type are never matched and are always added.
	 */
	public synchronized void push(Object destination)
	{
		int idx = indexOfItem(destination);
		if (idx != -1) items.removeElementAt(idx);
		items.insertElementAt(destination, 0);
		// Caps the list at 49 entries: with 49 stored, pushing a new item makes 50 and the oldest
		// one is dropped.
		if (items.size() >= 50) items.removeElementAt(items.size()-1);
	}

	private int indexOfItem(Object item)
	{
		if (item instanceof Page)
		{
			return indexOfDestination((Page)item);
		}
		else if (item instanceof String)
		{
			return indexOfName((String)item);
		}
		else return -1;
	}

	private int indexOfName(String name)
	{
		for (int i = 0; i < items.size(); i++)
		{
			Object o = items.elementAt(i);
			if (o instanceof String &&
				name.equalsIgnoreCase((String)o))
			{
				return i;
			}
		}
		return -1;
	}

	private int indexOfDestination(Page dest)
	{
		for (int i = 0; i < items.size(); i++)
		{
			Object o = items.elementAt(i);
			if (o instanceof Page && ((Page)o).location.equals(dest.location))
			{
				return i;
			}
		}
		return -1;
	}

	public synchronized Vector getItems()
	{
		return items;
	}

	public synchronized void removeFirst() {
		items.removeElementAt(0);
	}

	public void removeDestination(Page dest)
	{
		synchronized(this)
		{
			for (int i = 0; i < items.size(); i++)
			{
				Object o = items.elementAt(i);
				// Matches on syncFlag only, not on location, and stops after the first hit.
				if (o instanceof Page && ((Page)o).syncFlag == dest.syncFlag)
				{
					items.removeElementAt(i);
					return;
				}
			}
		}
	}

	public void readFrom(DataReader reader)
		throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException
	{
		synchronized(this)
		{
			short count = reader.readShort();
			// A count of -1 restores a null list, mirroring what writeTo writes for null.
			if(count == -1) items = null;
			else
			{
				Vector v = new Vector(count);
				for(int i=0; i<count; i++)
				{
					String cl = reader.readTinyString();
					Object item = null;
					if(cl.equals("java.lang.String")) item = reader.readTinyString();
					else if(cl.equals("se.pridatra.client.model.Destination"))
					{
						int syncFlag = reader.readInt();
						byte type = reader.readByte();
						int x = reader.readInt();
						int y = reader.readInt();
						GeoPoint location = new GeoPoint(x, y);
						String name = reader.readTinyString();
						boolean hasContent = reader.readBoolean();
						Address addr = hasContent ? new Address(reader) : null;
						Page p = new Page(type,name,addr,location);
						p.syncFlag = syncFlag;
						item = p;
					}
					// An entry with any other class tag produces no item and is skipped.
					if(item != null) v.addElement(item);
				}
				items = v;
			}
		}
	}

	public void writeTo(DataWriter writer)
		throws IOException
	{
		synchronized(this)
		{
			if(items == null) writer.writeShort(-1);
			else
			{
				int count = items.size();
				writer.writeShort(count);
				for(int i=0; i<count; i++)
				{
					Object item = items.elementAt(i);
					if(item instanceof String)
					{
						writer.writeByteString("java.lang.String");
						writer.writeByteString((String)item);
					}
					else if(item instanceof Page)
					{
						writer.writeByteString("se.pridatra.client.model.Destination");
						Page p = (Page)item;
						GeoPoint location = p.location;
						Address addr = p.content;

						writer.writeInt(p.syncFlag);
						writer.writeByte(p.type);
						writer.writeInt(location.getLatitudeMicro());
						writer.writeInt(location.getLongitudeMicro());
						writer.writeByteString(p.getName());
						writer.writeBoolean(addr != null);
						if(addr != null) addr.writeAllTo(writer);
					}
				}
			}
		}
	}
}
