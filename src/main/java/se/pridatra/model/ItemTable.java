/*
 * Holds a table of named items read from a versioned binary stream, plus recent-name and per-item
 * value histories, all in static state. load reads a raw section blob that RouteTable parses into
 * sections, then optional descriptor and tag string tables, then each item's flags, setter and
 * getter section indices, descriptor index and timestamped values. save writes back the layout
 * that load reads for versions above 50 other than 1000. Items marked as children attach to the
 * nearest earlier top-level item, and addRecentValue records a value on an item and then on its
 * parent. filter and findByName return null until load has run.
 */
package se.pridatra.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.support.Services;
import se.pridatra.support.Timestamp;
import se.pridatra.util.Tokenizer;

/**
 * A generic model class
 */
public class ItemTable {

	public static boolean hasInstanceItems = false;
	public static boolean hasStaticItems = false;
	public static ItemTable[] allItems;
	public static int modifiedCount;
	/**
	 * Bound on an item's value history. addRecentValue trims once the count reaches it, so at most
	 * 10 entries remain after an add with the default of 11.
	 */
	public static int maxCacheSize = 11;
	public static int maxRecentSize = 5;
	private static ItemTable[] items;
	private static String[] descriptors;
	private static String[] tags;
	public static Vector recentNames = new Vector();
	/**
	 * Kept exactly as read so save can write it back; the RouteTable sections are parsed from it
	 * during load.
	 */
	public static byte[] rawBytes = null;
	public String name = null;
	public byte kind = 0;
	private byte descriptorIndex = (byte) 0;
	private byte secondaryIndex = (byte) 0;
	public String label = null;
	public boolean isStatic = false;
	public boolean isFinal = false;
	public boolean isAbstract = false;
	public boolean isDeprecated = false;
	/**
	 * Indices into the parsed sections, -1 meaning none; kept so save can write them back.
	 */
	private int setterIndex = -1;
	private int getterIndex = -1;
	public RouteTable getterItem = null;
	public RouteTable setterItem = null;
	public Vector values = new Vector();
	public ItemTable parentItem = null;

	public static void load(DataReader reader, int version) throws IOException {
		// Version 1000 is a legacy layout with two extra strings per item and no value timestamps.
		// Since it is above 50, it still carries descriptor and tag tables.
		final boolean legacy = version == 1000;
		modifiedCount = reader.readInt();
		rawBytes = readBytes(reader, reader.readInt());
		RouteTable[] rawSections = RouteTable.parseAll(rawBytes);

		if (version > 42) {
			int descriptorCount = reader.read();
			descriptors = new String[descriptorCount];
			for (int i = 0; i < descriptors.length; ++i) {
				descriptors[i] = reader.readString();
			}
		}

		if (version > 50) {
			int tagsCount = reader.read();
			tags = new String[tagsCount];
			for (int i = 0; i < tags.length; ++i) {
				tags[i] = reader.readString();
			}
		}

		int itemCount = reader.readShort();
		int allCount = reader.readShort();
		// Counts are read as shorts, and negative ones are rejected before any array is sized.
		if (itemCount < 0 || allCount < 0) throw new IOException("Invalid item count");
		// Items go into temporary arrays that replace items, allItems and the has-flags only after
		// every item has parsed. modifiedCount, rawBytes, descriptors and tags are already set by
		// then, even if parsing fails.
		ItemTable[] tempItems = new ItemTable[itemCount];
		ItemTable[] tempAllItems = new ItemTable[allCount];
		int allIndex = 0;
		boolean sawInstanceItem = false;
		boolean sawStaticItem = false;
		// The most recent item without bit 0x20; each following item with that bit takes it as
		// parent.
		ItemTable lastTopItem = null;
		for (int i = 0; i < tempItems.length; ++i) {
			tempItems[i] = new ItemTable();
			tempItems[i].name = reader.readTinyString();
			tempItems[i].label = reader.readTinyString();
			if (legacy) {
				reader.readTinyString();
				reader.readTinyString();
			}
			int flags = reader.read();
			tempItems[i].isStatic = (flags & 1) > 0;
			tempItems[i].isFinal = (flags & 4) > 0;
			tempItems[i].isAbstract = (flags & 8) > 0;
			tempItems[i].isDeprecated = (flags & 16) > 0;
			tempItems[i].setterIndex = reader.readByte();
			tempItems[i].getterIndex = reader.readByte();
			tempItems[i].setterItem = sectionAt(rawSections, tempItems[i].setterIndex);
			tempItems[i].getterItem = sectionAt(rawSections, tempItems[i].getterIndex);
			// hasInstanceItems follows getter sections and hasStaticItems follows setter sections.
			sawInstanceItem |= tempItems[i].getterItem != null;
			sawStaticItem |= tempItems[i].setterItem != null;
			if (version > 42) {
				tempItems[i].descriptorIndex = reader.readByte();
				int d = tempItems[i].descriptorIndex;
				// -1 means no descriptor, and getDescriptor then falls back to entry 0. Any other
				// value must index the descriptor table.
				if (d != -1 && (d < 0 || d >= descriptors.length))
					throw new IOException("Invalid descriptor index: " + d);
			}
			if (version > 50) tempItems[i].secondaryIndex = reader.readByte();
			int valueCount = reader.read();
			if (valueCount > 0) {
				Vector itemValues = new Vector(valueCount);
				for (int valueIndex = 0; valueIndex < valueCount; ++valueIndex) {
					Timestamp t = null;
					if (version >= 45 && !legacy) {
						long time = reader.readLong();
						// A stored time of -1, which save writes for values that are not
						// HistoryEntry, becomes the load time.
						t = time == -1L ? Services.clock.now() : Services.clock.fromMillis(time);
					} else {
						t = Services.clock.now();
					}
					itemValues.addElement(new HistoryEntry(t, reader.readTinyString()));
				}
				if (tempItems[i].values.size() == 0) tempItems[i].values = itemValues;
			}
			// Bit 0x02 clear puts the item in allItems. save derives that bit from isPublic, which
			// is true only when no allItems entry shares the name, so the split holds across a
			// save and load.
			if ((flags & 0x02) == 0) {
				if (allIndex >= tempAllItems.length) throw new IOException("Invalid item count");
				tempAllItems[allIndex++] = tempItems[i];
			}
			if ((flags & 0x20) == 0) lastTopItem = tempItems[i];
			else tempItems[i].parentItem = lastTopItem;
		}
		items = tempItems;
		allItems = tempAllItems;
		hasInstanceItems = sawInstanceItem;
		hasStaticItems = sawStaticItem;
	}

	/**
	 * Maps -1 to no section and rejects any other index outside the parsed sections.
	 */
	private static RouteTable sectionAt(RouteTable[] sections, int index) throws IOException {
		if (index == -1) return null;
		if (index < 0 || index >= sections.length) throw new IOException("Invalid section index: " + index);
		return sections[index];
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192, so the output only grows as data
	 * arrives. For example, a length of 20000 reads as 8192, 8192 and then a fresh 3616-byte
	 * array.
	 */
	private static byte[] readBytes(DataReader reader, int length) throws IOException {
		if (length < 0) throw new IOException("Invalid length: " + length);
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			byte[] part = n == chunk.length ? chunk : new byte[n];
			reader.readFullyInto(part);
			out.write(part, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Needs rawBytes, descriptors, tags and allItems to be set, as they are after load of a
	 * version above 50. No version number is written.
	 */
	public static void save(DataWriter writer) throws IOException {
		ItemTable[] list = ItemTable.getItems();
		writer.writeInt(ItemTable.modifiedCount);
		writer.writeInt(ItemTable.rawBytes.length);
		writer.write(ItemTable.rawBytes);
		writer.writeByte(ItemTable.descriptors.length);
		for (int i = 0; i < ItemTable.descriptors.length; ++i) {
			writer.writeShortString(ItemTable.descriptors[i]);
		}
		writer.writeByte(ItemTable.tags.length);
		for (int i = 0; i < ItemTable.tags.length; ++i) {
			writer.writeShortString(ItemTable.tags[i]);
		}

		writer.writeShort(list.length);
		writer.writeShort(ItemTable.allItems.length);
		for (int i = 0; i < list.length; ++i) {
			ItemTable item = list[i];

			writer.writeByteString(item.name);
			writer.writeByteString(item.label);
			// Rebuilds the flag byte that load decodes: 1 static, 2 not in allItems, 4 final, 8
			// abstract, 16 deprecated, 32 has a parent.
			writer.writeByte((item.isStatic ? 1 : 0) + (item.isPublic() ? 2 : 0) + (item.isFinal ? 4 : 0) + (item.isAbstract ? 8 : 0) + (item.isDeprecated ? 16 : 0) + (item.parentItem != null ? 32 : 0));
			writer.writeByte(item.setterIndex);
			writer.writeByte(item.getterIndex);
			writer.writeByte(item.descriptorIndex);
			writer.writeByte(item.secondaryIndex);

			int itemCount = item.values.size();
			writer.writeByte(itemCount);
			for (int itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
				Object obj = item.values.elementAt(itemIndex);
				// Values that are not HistoryEntry get time -1, which load turns into the load
				// time.
				if (obj instanceof HistoryEntry) writer.writeLong(((HistoryEntry) obj).getItem().getMillis());
				else writer.writeLong(-1L);
				writer.writeByteString(item.values.elementAt(itemIndex).toString());
			}
		}
	}

	/**
	 * true selects items with a setter section and false those with a getter section; the result
	 * is null before load.
	 */
	public static Vector filter(boolean setMode) {
		if (ItemTable.items != null) {
			Vector list = new Vector();
			for (int i = 0; i < ItemTable.items.length; ++i) {
				ItemTable item = ItemTable.items[i];
				if ((setMode && item.setterItem != null) || ((item.getterItem != null) && !setMode)) {
					list.addElement(item);
				}
			}
			return list;
		}
		return null;
	}

	public static ItemTable findByName(String itemName) {
		if (ItemTable.items != null && itemName != null) {
			for (int i = 0; i < ItemTable.items.length; ++i) {
				ItemTable item = ItemTable.items[i];
				if (itemName.equals(item.name)) return item;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return this.label;
	}

	public static ItemTable[] getItems() {
		return items;
	}

	public String getDescriptor() {
		return ItemTable.descriptors[descriptorIndex == -1 ? 0 : descriptorIndex];
	}

	/**
	 * Splits the descriptor on ';' into groups of three tokens (kind, value, ignored) and returns
	 * the value of the first group whose kind starts with 'T', or null. For example,
	 * "P;a;x;T;int;y" yields "int".
	 */
	public String getReturnType() {
		String descriptor = getDescriptor();
		Tokenizer stok = new Tokenizer(descriptor, ';');
		while (stok.hasMoreTokens()) {
			char kind = stok.nextToken().charAt(0);
			String value = stok.nextToken();
			stok.nextToken();
			if (kind == 'T') return value;
		}
		return null;
	}

	public boolean isPublic() {
		for (int i = 0; i < ItemTable.allItems.length; ++i) {
			// An item is public when no allItems entry has its name.
			if (ItemTable.allItems[i].name.equals(this.name)) return false;
		}
		return true;
	}

	/**
	 * Moves item to the front of recentNames, removing an entry equal to it ignoring case, then
	 * trims from the tail to maxRecentSize. With five names and a new one the count reaches six,
	 * so the last one goes. An empty string is ignored.
	 */
	public static void addRecent(String item) {
		if (!"".equals(item)) {
			int s = recentNames.size();
			for (int i = 0; i < s; ++i) {
				String old = (String) recentNames.elementAt(i);
				if (old.length() == item.length() && old.toLowerCase().equals(item.toLowerCase())) {
					recentNames.removeElementAt(i);
					--s;
				} else {
					continue;
				}
			}
			recentNames.insertElementAt(item, 0);
			++s;
			while (s > maxRecentSize) {
				recentNames.removeElementAt(s - 1);
				--s;
			}
		}
	}

	/**
	 * Ignores an empty key or value and keys with no item. Otherwise it removes the first value
	 * equal ignoring case, puts a new entry stamped with the current time first, and drops the
	 * last entry if the count reaches maxCacheSize. With 10 entries and a new value the count hits
	 * 11, so the last entry goes.
	 */
	public static void addRecentValue(String key, String value) {
		if ("".equals(key) || "".equals(value)) return;
		ItemTable item = ItemTable.findByName(key);
		if (item == null) return;
		int s = item.values.size();
		for (int i = 0; i < s; ++i) {
			String old = item.values.elementAt(i).toString();
			if (old.length() == value.length() && old.toLowerCase().equals(value.toLowerCase())) {
				item.values.removeElementAt(i);
				--s;
				break;
			}
		}
		item.values.insertElementAt(new HistoryEntry(Services.clock.now(), value), 0);
		++s;
		if (s >= maxCacheSize) {
			item.values.removeElementAt(s - 1);
			--s;
		}
		if (item.parentItem != null) {
			// The same value is then recorded on the parent, looked up again by its name.
			addRecentValue(item.parentItem.name, value);
		}
	}

	public ItemTable() {
		super();
	}
}
