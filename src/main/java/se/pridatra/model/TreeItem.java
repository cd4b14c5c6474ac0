/*
 * Builds a tree of items from a binary table into static state. load reads a version, a table of
 * SampleNode streams, top-level items each with one level of children, and optional indices and an
 * ordered list, then schedules a settings save. Flagged children, and flagged top-level items
 * other than primary, are added to RecentHistory bucket 6. read and visit use a second per-item
 * format in which the payload is an encoded image and children nest to any depth. copy derives a
 * new item that shares primary's data.
 */
package se.pridatra.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.core.Settings;
import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.support.Services;
import se.pridatra.support.Timestamp;
import se.pridatra.util.SpeedSample;
import se.pridatra.util.SampleNode;

/**
 * A named item with optional child items
 */
public class TreeItem implements RouteProvider {

	public static int version;
	public static TreeItem[] items;
	public static TreeItem primary;
	public static int[] indices;
	public static TreeItem[] ordered;
	public String displayName;
	public int code;
	private String name;
	public boolean hidden;
	public boolean locked;
	public boolean internal;
	public boolean deprecated;
	public boolean flagged;
	private SampleNode data;
	public boolean synthetic;
	public TreeItem[] children;

	public static void load(byte[] bytes) throws IOException {
		DataReader r = new DataReader(bytes, false);
		version = r.readInt();

		// Streams[]
		int streamCount = r.read();
		SampleNode[] streams = new SampleNode[streamCount];
		for (int i = 0; i < streamCount; ++i)
			streams[i] = new SampleNode(r, streams);

		// Items[]
		int itemCount = r.read();
		items = new TreeItem[itemCount];

		RecentHistory history = RecentHistory.INSTANCE;
		Timestamp t = null;
		// When bucket 6 already has entries, new flagged entries are stamped one millisecond
		// before its oldest one; otherwise t stays null.
		if (history.getBucket(6) != null && history.getBucket(6).size() > 0) {
			Timestamp ts = history.oldestItem(6);
			t = Services.clock.fromMillis(ts.getMillis() - 1L);
		}

		for (int i = 0; i < itemCount; ++i) {
			items[i] = new TreeItem(r, streams, t, true);
			// Primary is kept aside and not added to history, even when flagged.
			if (items[i].code == 1923) { // Primary
				primary = items[i];
			} else if (items[i].flagged) {
				history.addItem(6, items[i].name, t, true);
			}
		}

		// Indices[]
		if (r.readBoolean()) {
			byte indexCount = r.readByte();
			// Counts are single signed bytes, so negative values are rejected and at most 127
			// entries fit.
			if (indexCount < 0) throw new IOException("Invalid index count: " + indexCount);
			indices = new int[indexCount];
			for (int i = 0; i < indexCount; ++i)
				indices[i] = r.readInt();
			// Ordered[]
			byte orderedCount = r.readByte();
			if (orderedCount < 0) throw new IOException("Invalid ordered count: " + orderedCount);
			Vector ordering = new Vector();
			ordered = new TreeItem[orderedCount];
			// Codes with no matching item are skipped, and the first item with a code wins, so
			// ordered may be shorter than orderedCount. For example, codes 5, 99 and 7 with no
			// item 99 give two entries.
			for (int i = 0; i < orderedCount; ++i) {
				int itemCode = r.readInt();
				for (int z = 0; z < items.length; ++z) {
					if (items[z].code != itemCode) continue;
					ordering.addElement(items[z]);
					break;
				}
			}
			// Replaces the array allocated above with one sized to the matched items.
			ordered = new TreeItem[ordering.size()];
			for (int i = 0; i < ordered.length; ++i)
				ordered[i] = (TreeItem) ordering.elementAt(i);
		}

		// Reached only when the whole table parsed without an exception.
		Settings.getInstance().scheduleSave();
	}

	public TreeItem() {
		super();
	}

	/**
	 * Reads a short code, a name, flag bits (1 hidden, 2 locked, 4 internal, 8 deprecated, 16
	 * flagged, 32 synthetic) and a stream index that must fall inside streams. Only with first set
	 * does it read a child count, and children are read with first false, so the tree is at most
	 * two levels deep.
	 */
	private TreeItem(DataReader r, SampleNode[] streams, Timestamp t, boolean first) throws IOException {
		super();
		this.code = r.readShort();
		this.name = r.readTinyString();
		int flags = r.read();
		this.hidden = ((flags & 1) > 0);
		this.locked = ((flags & 2) > 0);
		this.internal = ((flags & 4) > 0);
		this.deprecated = ((flags & 8) > 0);
		this.flagged = ((flags & 16) > 0);
		this.synthetic = ((flags & 32) > 0);
		int streamIndex = r.read();
		if (streamIndex < 0 || streamIndex >= streams.length)
			throw new IOException("Invalid stream index: " + streamIndex);
		data = streams[streamIndex];
		RecentHistory history = RecentHistory.INSTANCE;
		if (!first) return;
		int childCount = r.read();
		if (childCount > 0) {
			children = new TreeItem[childCount];
			for (int i = 0; i < children.length; ++i) {
				TreeItem item = new TreeItem(r, streams, t, false);
				if (item.flagged) {
					history.addItem(6, item.name, t, true);
				}
				children[i] = item;
			}
		}
	}

	/**
	 * Uses the same flag bits as the stream form except 32, so synthetic stays false.
	 */
	public TreeItem(int code, String name, int flags, SampleNode data) {
		super();
		this.code = code;
		this.name = name;
		this.hidden = ((flags & 1) > 0);
		this.locked = ((flags & 2) > 0);
		this.internal = ((flags & 4) > 0);
		this.deprecated = ((flags & 8) > 0);
		this.flagged = ((flags & 16) > 0);
		this.data = data;
	}

	@Override
	public RouteProvider read(DataReader reader) throws IOException {
		reader.readByte();
		this.flagged = reader.readBoolean();
		this.hidden = reader.readBoolean();
		this.deprecated = reader.readBoolean();
		this.locked = reader.readBoolean();
		int plen = reader.readInt();
		if (plen > 0) {
			byte[] payload = readBytes(reader, plen);
			// The payload bytes are decoded as an image and wrapped in a new node.
			this.data = new SampleNode(Services.imageFactory.decode(payload));
		}

		this.code = reader.readInt();
		if (reader.readBoolean()) {
			this.name = reader.readTinyString();
		}

		this.internal = reader.readBoolean();
		if (reader.readBoolean()) {
			this.displayName = reader.readTinyString();
		}

		final int childCount = reader.readInt();
		if (childCount > 0) {
			Vector list = new Vector();
			for (int i = 0; i < childCount; ++i)
				list.addElement(new TreeItem().read(reader));
			this.children = new TreeItem[list.size()];
			list.copyInto(this.children);
		}

		return this;
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192.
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

	@Override
	public void visit(DataWriter writer) throws IOException {
		int flags = 0;

		// The leading byte is always 0 here, and read discards it.
		writer.writeByte(flags);
		writer.writeBoolean(this.flagged);
		writer.writeBoolean(this.hidden);
		writer.writeBoolean(this.deprecated);
		writer.writeBoolean(this.locked);
		// With no data or no sample a length of 0 is written, which read treats as absent.
		if (this.data != null && this.data.sample != null) {
			byte[] coord = Services.imageFactory.encode(this.data.sample);
			writer.writeInt(coord.length);
			writer.write(coord, 0, coord.length);
		} else {
			writer.writeInt(0);
		}

		writer.writeInt(code);
		// An empty name is written as absent, so it reads back as whatever name the target already
		// had, null for a fresh item.
		if (this.name != null && this.name.length() > 0) {
			writer.writeBoolean(true);
			writer.writeByteString(this.name);
		} else {
			writer.writeBoolean(false);
		}

		writer.writeBoolean(this.internal);
		if (this.displayName != null && this.displayName.length() > 0) {
			writer.writeBoolean(true);
			writer.writeByteString(this.displayName);
		} else {
			writer.writeBoolean(false);
		}

		// Children are written recursively in this same format, each after the count.
		final int childCount = this.children == null ? 0 : this.children.length;
		writer.writeInt(childCount);
		if (this.children != null) {
			for (int i = 0; i < this.children.length; ++i) {
				Services.logger.log("4 " + i);
				this.children[i].visit(writer);
				Services.logger.log("4s" + i);
			}
		}
	}

	@Override
	public String toString() {
		if (this.displayName != null)
			return this.displayName;
		else
			return name;
	}

	public SpeedSample getPayload() {
		// Items with a display name give no payload; otherwise data must be set.
		return displayName != null ? null : data.sample;
	}

	public String getName() {
		return name;
	}

	public TreeItem copy() {
		// Requires primary to be loaded. The copy takes primary's data, keeps code, name and
		// internal, and clears the other flags. Its display name is string 313 when this item has
		// children and 219 otherwise.
		TreeItem item = new TreeItem(this.code, this.name, 0, TreeItem.primary.data);
		item.displayName = children != null ? Services.stringTable.getString(313) : Services.stringTable.getString(219);
		item.internal = internal;
		return item;
	}
}
