/*
 * Holds saved Page entries in three lists (sorted destinations, received entries, and recent ones
 * capped at 20 by addRecent) and persists them together as block 3 of PersistenceStore. load()
 * sorts stored entries back into the lists, and save() writes every list behind a "DIS" header and
 * a version digit. Most mutators change a list and then call save(), which also refreshes
 * unreadCount. A non-null tag, set only by update(), makes load() and save() do nothing.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.util.PersistenceStore;
import se.pridatra.util.Util;

public class DestinationStore {
	/**
	 * Kept sorted by Util.sortVectorInsertion with key 0, so positions shift after register,
	 * update or renameDestination.
	 */
	private Vector destinations = new Vector();
	private Vector receivedDestinations = new Vector();
	public Vector recent = new Vector();
	private boolean valid = false;

	private boolean dirty = false;

	/**
	 * Next syncFlag to issue; getLast treats nextId - 1 as the newest id.
	 */
	private int nextId = 1;

	public String tag = null;

	/**
	 * Destinations with type 6 and phoneInfoAtTop false, recomputed by load and save.
	 */
	public int unreadCount = 0;

	protected BoundingBox bounds = null;

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void load() throws IOException {
		if (tag == null) {
			destinations = new Vector();
			byte[] blob = null;
			blob = PersistenceStore.readBlock(3);

			if (blob == null) {
				return;
			}

			try {
				DataReader in = new DataReader(blob, false);

				byte[] tmp = new byte[3];
				in.readFullyInto(tmp);
				String header = new String(tmp, "ISO-8859-1");
				// Single ASCII digit after the header: the byte '9' that save writes gives 9.
				int version = in.read() - '0';

				if (!header.equals("DIS") || version < 5) {
					throw new IOException("Wrong header in destinations file");
				}

				valid = in.readBoolean();
				nextId = in.readInt();

				Page dest;

				int n = (int) in.readShort();
				for (int i = 0; i < n; i++) {
					dest = new Page(in, 0, version);
					if (dest.syncFlag != 0) {
						if ("@@received".equals(dest.group)) {
							dest.type = 6;
						} else {
							dest.type = 4;
						}
						if (dest.showWeather) {
							receivedDestinations.addElement(dest);
						} else {
							destinations.addElement(dest);
						}
					} else {
						dest.type = 5;
						recent.addElement(dest);
					}
				}

				// Optional trailing section; any exception, including end of data, ends it
				// silently. register files a page only if its syncFlag is 0.
				try {
					n = in.readShort();
					for (int i = 0; i < n; i++) {
						dest = new Page(in, 0, version);
						dest.type = 6;
						dest.group = "@@received";
						register(dest);
					}
				} catch (Exception e) {
					// ignore
				}
			} catch (IOException e) {
				// Only destinations and valid are reset; recent and received entries read earlier
				// stay.
				destinations = new Vector();
				valid = false;
			}
			updateUnreadCount();
		}
	}

	public boolean isValid() {
		return valid;
	}

	public int size() {
		return destinations.size();
	}

	public Page findMatch(Page newbie) {
		for (int i = 0; i < destinations.size(); i++) {
			Page tmp = (Page) destinations.elementAt(i);
			if (newbie.isNear(tmp)) {
				return tmp;
			}
		}
		return null;
	}

	public Page findById(int id) {
		for (int i = 0; i < destinations.size(); i++) {
			Page tmp = (Page) destinations.elementAt(i);
			if (id == tmp.syncFlag) {
				return tmp;
			}
		}
		return null;
	}

	public Page getDestination(int pos) {
		return (Page) destinations.elementAt(pos);
	}

	/**
	 * Acts only on pages with syncFlag 0. Example: with nextId 7 the page gets id 7, nextId
	 * becomes 8, and it is added, re-sorted, dropped from recent, recorded in DestinationHistory
	 * and saved.
	 */
	public void register(Page dest) throws IOException {
		if (dest.syncFlag == 0) {
			dest.syncFlag = nextId++;
			dest.touch();
			destinations.addElement(dest);
			Util.sortVectorInsertion(destinations, 0);
			recent.removeElement(dest);
			DestinationHistory.INSTANCE.push(dest);
			save();
			dirty = true;
		}
	}

	private void updateUnreadCount() {
		int count = 0;
		for (int i = 0; i < size(); i++) {
			Page dest = getDestination(i);
			if (dest.type == 6 && !dest.phoneInfoAtTop) {
				count++;
			}
		}
		unreadCount = count;
	}

	/**
	 * routeFrom pages move to receivedDestinations with showWeather set instead of vanishing, so
	 * save still writes them.
	 */
	public void remove(Page dest) throws IOException {
		destinations.removeElement(dest);
		if (dest.routeFrom) {
			dest.showWeather = true;
			dest.touch();
			receivedDestinations.addElement(dest);
			dirty = true;
		}
		DestinationHistory.INSTANCE.removeDestination(dest);
		save();
	}

	public void removeByName(String folderName) throws IOException {
		for (int i = 0; i < size(); i++) {
			Page destination = getDestination(i);
			if (folderName.equals(destination.group)) {
				Object dest = destinations.elementAt(i);
				if (dest instanceof Page) {
					DestinationHistory.INSTANCE.removeDestination((Page) dest);
				}
				destinations.removeElementAt(i);
				if (destination.routeFrom) {
					destination.showWeather = true;
					destination.touch();
					receivedDestinations.addElement(destination);
					dirty = true;
				}
				// removeElementAt shifts later entries down; without the step back, matches at 2
				// and 3 would skip the second.
				i--;
			}
		}
		save();
	}

	public int recentSize() {
		return recent.size();
	}

	public Page getRecent(int pos) {
		return (Page) recent.elementAt(pos);
	}

	/**
	 * Skips type 11 and pages near any recent or saved entry, then stores a type-5 copy first; at
	 * 20 entries the oldest, index 19, is dropped.
	 */
	public void addRecent(Page dest) throws IOException {
		if (!containsRecent(dest) && !containsDestination(dest)) {
			if (dest.type != 11) {
				Page newDest = new Page(dest, (byte) 5);

				if (recent.size() < 20) {
					recent.insertElementAt(newDest, 0);
				} else {
					recent.removeElementAt(19); // remove oldest
					recent.insertElementAt(newDest, 0);
				}

				save();
			}
		}
	}

	private boolean containsRecent(Page dest) {
		for (int i = 0; i < recent.size(); i++) {
			Page p = (Page) recent.elementAt(i);
			if (dest.isNear(p)) {
				return true;
			}
		}
		return false;
	}

	private boolean containsDestination(Page dest) {
		for (int i = 0; i < destinations.size(); i++) {
			Page p = (Page) destinations.elementAt(i);
			if (dest.isNear(p)) {
				return true;
			}
		}
		return false;
	}

	public void removeRecent(Page dest) throws IOException {
		recent.removeElement(dest);
		save();
	}

	public void clearRecent() throws IOException {
		recent = new Vector();
		save();
	}

	/**
	 * Must mirror load: header, version digit, valid, nextId, one short count, then destinations,
	 * recent and received entries.
	 */
	public void save() throws IOException {
		if (tag == null) {
			DataWriter out = new DataWriter();
			Page dest;

			out.write("DIS".getBytes("ISO-8859-1")); // write header
			out.write(9 + '0'); // write version

			out.writeBoolean(valid);
			out.writeInt(nextId);

			int n = destinations.size();
			int m = recent.size();
			int k = receivedDestinations.size();
			out.writeShort(n + m + k);
			for (int i = 0; i < n; i++) {
				dest = (Page) destinations.elementAt(i);
				dest.writeCompact(out, 0, true);
			}
			for (int i = 0; i < m; i++) {
				dest = (Page) recent.elementAt(i);
				dest.writeCompact(out, 0, true);
			}
			for (int i = 0; i < k; i++) {
				dest = (Page) receivedDestinations.elementAt(i);
				dest.writeCompact(out, 0, true);
			}

			updateUnreadCount();
			PersistenceStore.writeBlock(3, out.toByteArray(), true);
		}
	}

	/**
	 * Right after update both parts are empty, since update zeroes lastVisited and clears the
	 * received list.
	 */
	public Vector getVisible() {
		Vector v = new Vector();
		for (int i = 0; i < destinations.size(); i++) {
			Page d = (Page) destinations.elementAt(i);
			if (d.lastVisited != 0) {
				v.addElement(d);
			}
		}
		for (int i = 0; i < receivedDestinations.size(); i++) {
			v.addElement((Page) receivedDestinations.elementAt(i));
		}
		return v;
	}

	/**
	 * The received list is always cleared and aliases dropped; full replaces destinations,
	 * otherwise entries merge by syncFlag. The closing save does nothing when _tag is non-null.
	 */
	public void update(boolean full, String _tag, int timestamp, int maxTimestamp, int maxSeq,
			Page[] update) throws IOException {
		receivedDestinations.removeAllElements();
		tag = _tag;

		for (int i = 0; i < destinations.size(); i++) {
			// Invalidate alias for cached destinations
			((Page) destinations.elementAt(i)).alias = null;
		}

		if (full) {
			int count = update.length;
			destinations.removeAllElements();
			nextId = 1;
			valid = true;

			for (int i = 0; i < count; i++) {
				Page dest = update[i];
				// Ids 3, 9 and 4 leave nextId at 10.
				if (dest.syncFlag >= nextId) {
					nextId = dest.syncFlag + 1;
				}
				dest.lastVisited = 0;
				destinations.addElement(dest);
			}

			Util.sortVectorInsertion(destinations, 0);
			save();
		} else {
			Page current, dest;
			int index;

			for (int i = 0; i < update.length; i++) {
				dest = update[i];

				index = indexOfId(dest.syncFlag);

				// showWeather marks a deletion; an unknown id is ignored.
				if (dest.showWeather) {
					if (index != -1) {
						destinations.removeElementAt(index);
					}
				} else {
					// Copied in place and phoneInfoAtTop cleared, so a type-6 entry counts as
					// unread again.
					if (index != -1) {
						current = getDestination(index);
						current.setName(dest.getName());
						current.content = dest.content;
						current.location = dest.location;
						current.title = dest.title;
						current.description = dest.description;
						current.label = dest.label;
						current.group = dest.group;
						current.phoneInfoAtTop = false;
					} else {
						if ("@@received".equals(dest.group)) {
							dest.type = 6;
						}
						destinations.addElement(dest);
					}
				}
			}

			// routeFrom true makes a later remove move the entry to receivedDestinations.
			for (int i = 0; i < size(); i++) {
				getDestination(i).lastVisited = 0;
				getDestination(i).routeFrom = true;
			}

			valid = true;
			Util.sortVectorInsertion(destinations, 0);
			save();
		}
	}

	public int indexOfId(int id) {
		for (int i = 0; i < size(); i++) {
			if (getDestination(i).syncFlag == id) {
				return i;
			}
		}
		return -1;
	}

	public void sortDestinations() {
		Util.sortVectorInsertion(destinations, 0);
	}

	/**
	 * Ids go only to negative syncFlags, but every destination is touched and marked dirty.
	 */
	public void assignIds() throws IOException {
		int count = size();
		Page dest;

		for (int i = 0; i < count; i++) {
			dest = getDestination(i);
			if (dest.syncFlag < 0) {
				dest.syncFlag = nextId++;
			}
			dest.touch();
			dirty = true;
		}

		valid = false;
		save();
	}

	/**
	 * Position-weighted; the second entry with latitude 10, longitude 20 and view type 1 adds 2 *
	 * 31 = 62.
	 */
	@Override
	public int hashCode() {
		Page dest;
		GeoPoint location;
		int h = 0;
		for (int i = 0; i < size(); i++) {
			dest = getDestination(i);
			location = dest.location;
			if (location != null) {
				h += (int) ((i + 1) * (location.latitude + location.longitude + dest.getViewType()));
			}
		}
		return h;
	}

	public void renameDestination(String folderName, String newFolderName) throws IOException {
		for (int i = 0; i < size(); i++) {
			Page destination = getDestination(i);
			if (folderName.equals(destination.group)) {
				destination.group = newFolderName;
				destination.touch();
				dirty = true;
			}
		}
		sortDestinations();
		save();
	}

	/**
	 * Null gives every destination; otherwise group must match ignoring case, unlike the exact
	 * match in removeByName.
	 */
	public Route2 filterByName(String group) throws IOException {
		if (group == null) {
			return new Route2(4, destinations);
		}

		Route2 route = new Route2(4, destinations.size());

		for (int i = 0; i < size(); i++) {
			Page dest = getDestination(i);
			if (group.equalsIgnoreCase(dest.group)) {
				route.addMarker(dest);
			}
		}

		return route;
	}

	public boolean containsCoordinate(GeoPoint location) {
		for (int i = 0; i < size(); i++) {
			Page dest = getDestination(i);
			if (location.equals(dest.location)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the holder of id nextId - 1, and only at exactly this location; otherwise null.
	 */
	public Page getLast(GeoPoint location) {
		Page last = findById(nextId - 1);
		if (last != null && last.location.equals(location)) {
			return last;
		} else {
			return null;
		}
	}
}
