/*
 * Models a route as a list of Page markers plus display state, changed through synchronized
 * methods and serialised through RouteProvider: read() and visit() share one layout of presence
 * flags and per-marker type tags. addMarker and insertMarker clear the cached bounds that
 * computeBounds rebuilds on demand. addSpecialMarker also records type2-1 Notice2 markers in
 * tracked, which findTarget scans to build camera Warnings for a Waypoint.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.support.ByteCodec;
import se.pridatra.support.Log2;
import se.pridatra.support.Services;
import se.pridatra.support.Strings;
import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.util.SampleNode;
import se.pridatra.util.Tokenizer;
import se.pridatra.util.Util;
import se.pridatra.util.Warning;

public class Route2 implements RouteProvider {
	public int state = 0;
	public String name = null;
	/**
	 * Null after the no-arg constructor until read() runs; size() then reports 0.
	 */
	protected Vector markers = null;

	/**
	 * Absolute time in milliseconds, or 0 for none.
	 */
	public long expiry = 0;
	/**
	 * Cache for computeBounds; null means rebuild on next call.
	 */
	protected BoundingBox bounds = null;

	public Page origin = null;
	public int zoom = 0;

	public boolean enabled = false;

	public float heading = -1;

	/**
	 * Subset of markers checked by findTarget; removeMarkersFrom keeps it in step.
	 */
	private Vector tracked = null;
	public GeoPoint center = null;
	public int range = 0;

	public boolean active = false;

	public int mode = 0;
	public int index = 0;

	public Page selected = null;
	public String title = null;
	protected SampleNode image = null;

	public Route2(int state, int expectedSize) {
		markers = new Vector(expectedSize);
		this.state = state;
	}

	public Route2() {
	}

	/**
	 * Copies the elements into a new Vector, so later changes to the source list do not affect
	 * this route; the Pages themselves are shared.
	 */
	public Route2(int state, Vector destinations) {
		this.state = state;
		int num = destinations.size();
		markers = new Vector(num);
		for (int i = 0; i < num; i++) {
			markers.addElement(destinations.elementAt(i));
		}
	}

	/**
	 * Creates a new route from a binary source.
	 * 
	 * @param in
	 *            the source data reader
	 * @throws IOException
	 *             if an I/O related error occurred
	 */
	public Route2(DataReader in) throws IOException {
		// Each stored marker becomes a type-3 Page; state 3 marks the route resolved.
		int size = in.readShort();
		this.state = 3;
		index = in.readShort();
		int selectedIndex = in.readShort();
		title = in.readString();
		markers = new Vector(size);
		for (int i = 0; i < size; i++) {
			Address address = new Address(in);
			String label = in.readTinyString();
			String description = in.readTinyString();
			int lat = in.readInt();
			int lon = in.readInt();
			long lastUpdate = in.readLong();
			Page page = new Page((byte) 3, label, address, new GeoPoint(lat, lon));
			page.displayName = description;
			page.lastUpdate = lastUpdate;
			markers.addElement(page);
		}
		selected = getMarker(selectedIndex);
		// Sorting happens after selected is fetched, so selected keeps the object, not its
		// position.
		setZoom(5);
	}

	public Route2(Page origin, boolean enabled) {
		this.origin = origin;
		this.enabled = enabled;
		markers = new Vector();
	}

	/**
	 * Seconds from now: 60 gives now + 60000 ms; 0 means no expiry.
	 */
	public void setExpiry(short x) {
		if (x != 0) {
			this.expiry = System.currentTimeMillis() + x * 1000;
		} else
			this.expiry = x;
	}

	/**
	 * Removes from the end down to index x so remaining indexes stay valid; size 5 and x 3 remove
	 * 4, then 3.
	 */
	public void removeMarkersFrom(int x) {
		synchronized (this) {
			for (int i = markers.size() - 1; i >= x; i--) {
				Object marker = markers.elementAt(i);
				markers.removeElementAt(i);
				if (tracked != null) {
					tracked.removeElement(marker);
				}
			}
		}
	}

	public boolean isResolved() {
		return state == 3 || state == 7;
	}

	/**
	 * Duplicates by equals are refused with false, leaving bounds untouched.
	 */
	public synchronized boolean addMarker(Page page) {
		if (markers.indexOf(page) >= 0) {
			// already in the list
			return false;
		}
		bounds = null;
		markers.addElement(page);
		return true;
	}

	public synchronized void insertMarker(Page page, int index) {
		markers.insertElementAt(page, index);
		bounds = null;
	}

	/**
	 * State becomes 7 even when the notice was already present and false is returned.
	 */
	public synchronized boolean addSpecialMarker(Notice2 notice) {
		// add this marker
		state = 7;
		if (addMarker(notice)) {
			// if it should be tracked, note that here
			if (notice.type2 == 1) {
				if (tracked == null) {
					tracked = new Vector();
				}
				tracked.addElement(notice);
			}
			return true;
		} else {
			return false;
		}
	}

	public int size() {
		return markers != null ? markers.size() : 0;
	}

	public Page getMarker(int index) {
		if (markers.size() > index) {
			return (Page) markers.elementAt(index);
		} else {
			return null;
		}
	}

	/**
	 * Skips markers without a location or at exactly (0, 0); when none qualify the result is null
	 * and the next call rescans.
	 */
	public BoundingBox computeBounds() {
		if (bounds == null) {
			int utilOkCount = 0;
			BoundingBox test = new BoundingBox();
			int size = markers.size();
			for (int i = 0; i < size; i++) {
				Page d = getMarker(i);
				GeoPoint location = d.location;
				if (location != null && (location.latitude != 0 || location.longitude != 0)) {
					test.includePosition(location);
					utilOkCount++;
				}
			}
			if (utilOkCount > 0) {
				bounds = test;
			}
		}
		return bounds;
	}

	/**
	 * A set name wins except in state 7, where it is still used if non-null; states 1 and 0 use
	 * fixed strings, everything else falls back to string 538.
	 */
	@Override
	public String toString() {
		if (name != null && state != 7) {
			return name;
		}
		String value = null;
		if (state == 1) {
			value = Strings.get(54);
		} else if (state == 0) {
			value = Strings.get(53);
		} else if (state == 7) {
			value = name;
		}
		if (value == null)
			value = Strings.get(538);
		return value;
	}

	/**
	 * Distance left inside range around center, or -1 outside; range 1000 at distance 300 gives
	 * 700.
	 */
	public int rangeTo(GeoPoint point) {
		int distance = (int) point.distanceTo(center);
		int value = range - distance;
		if (value < 0) {
			return -1;
		} else {
			return value;
		}
	}

	/**
	 * Re-sorts markers with the zoom as sort key.
	 */
	public synchronized void setZoom(int zoom) {
		this.zoom = zoom;
		Util.sortVectorInsertion(markers, zoom);
	}

	@Override
	public RouteProvider read(DataReader receiver) throws IOException {
		receiver.readByte(); // skip version
		heading = receiver.readFloat();
		if (receiver.readBoolean()) {
			center = new GeoPoint(receiver);
		}
		range = receiver.readInt();
		// read selected destination
		if (receiver.readBoolean()) {
			selected = new Page();
			selected.read(receiver);
		}
		int size;
		if (receiver.readBoolean()) {
			markers = new Vector();
			size = receiver.readInt();
			for (int i = 0; i < size; i++) {
				switch (receiver.readInt()) {
				case 2:
					markers.addElement((Page) new Notice2().read(receiver));
					break;
				case 3: {
					TypedItem e = (TypedItem) new TypedItem().read(receiver);
					if (this instanceof Itinerary) {
						e.setOwner((Itinerary) this);
					}
					markers.addElement(e);
				}
					break;
				case 4:
					markers.addElement((Advertisement) new Advertisement().read(receiver));
					break;
				default:
					markers.addElement(new Page().read(receiver));
					break;
				}
			}
		} else {
			markers = new Vector();
		}
		state = receiver.readInt();
		active = receiver.readBoolean();
		// Image length reuses size; 0 means no image, and the bytes go through ByteCodec.transform
		// as in visit.
		if ((size = receiver.readInt()) > 0) {
			byte[] data = new byte[size];
			receiver.readFullyInto(data);
			image = new SampleNode(ByteCodec.transform(data));
		}
		if (receiver.readBoolean()) {
			name = receiver.readTinyString();
		}
		index = receiver.readInt();
		if (receiver.readBoolean()) {
			bounds = (BoundingBox) new BoundingBox().read(receiver);
		}
		if (receiver.readBoolean()) {
			origin = (Page) new Page().read(receiver);
		}
		if (receiver.readBoolean()) {
			title = receiver.readTinyString();
		}
		zoom = (int) receiver.readInt();
		if (receiver.readBoolean()) {
			tracked = new Vector();
			int num = receiver.readInt();
			for (int i = 0; i < num; i++) {
				// Tracked tags: 2 reads a Notice2, any other value a Page.
				if (receiver.readInt() != 2) {
					tracked.addElement(new Page().read(receiver));
				} else {
					tracked.addElement(new Notice2().read(receiver));
				}
			}
		}
		enabled = receiver.readBoolean();
		expiry = receiver.readLong();
		mode = receiver.readInt();
		return this;
	}

	@Override
	public void visit(DataWriter bus) throws IOException {
		// Version byte 0; read skips it without checking.
		bus.writeByte(0); // version
		bus.writeFloat(heading);
		if (center != null) {
			bus.writeBoolean(true);
			center.visit(bus);
		} else {
			bus.writeBoolean(false);
		}
		bus.writeInt(range);
		// write selected destination
		if (selected != null) {
			bus.writeBoolean(true);
			selected.visit(bus);
		} else {
			bus.writeBoolean(false);
		}
		// An empty list is written as absent and reads back as an empty Vector, not null.
		if (markers != null && markers.size() > 0) {
			bus.writeBoolean(true);
			// write all markers
			bus.writeInt(markers.size());
			Object obj;
			for (int i = 0, n = markers.size(); i < n; i++) {
				obj = markers.elementAt(i);
				if (obj instanceof TypedItem) {
					bus.writeInt(3);
					((TypedItem) obj).visit(bus);
				} else if (obj instanceof Notice2) {
					bus.writeInt(2);
					((Notice2) obj).visit(bus);
				} else if (obj instanceof Advertisement) {
					bus.writeInt(4);
					((Advertisement) obj).visit(bus);
				} else {
					bus.writeInt(1);
					((Page) obj).visit(bus);
				}
			}
		} else {
			bus.writeBoolean(false);
		}

		bus.writeInt(state);
		bus.writeBoolean(active);
		if (image != null) {
			byte[] b = ByteCodec.transform(image.sample);
			bus.writeInt(b.length);
			bus.write(b, 0, b.length);
		} else {
			bus.writeInt(0);
		}
		// Null or empty name is written as absent; the same holds for title below.
		if (name != null && name.length() > 0) {
			bus.writeBoolean(true);
			bus.writeByteString(name);
		} else {
			bus.writeBoolean(false);
		}
		bus.writeInt(index);
		if (bounds != null) {
			bus.writeBoolean(true);
			bounds.visit(bus);
		} else {
			bus.writeBoolean(false);
		}
		if (origin != null) {
			bus.writeBoolean(true);
			origin.visit(bus);
		} else {
			bus.writeBoolean(false);
		}
		if (title != null && title.length() > 0) {
			bus.writeBoolean(true);
			bus.writeByteString(title);
		} else {
			bus.writeBoolean(false);
		}
		bus.writeInt(zoom);
		// write tracked cameras
		if (tracked != null && tracked.size() > 0) {
			bus.writeBoolean(true);
			bus.writeInt(tracked.size());
			Object obj;
			for (int i = 0, n = tracked.size(); i < n; i++) {
				obj = tracked.elementAt(i);
				if (obj instanceof Notice2) {
					bus.writeInt(2);
					((Notice2) obj).visit(bus);
				} else {
					bus.writeInt(1);
					((Page) obj).visit(bus);
				}
			}
		} else {
			bus.writeBoolean(false);
		}
		bus.writeBoolean(enabled);
		bus.writeLong(expiry);
		bus.writeInt(mode);
	}

	/**
	 * For each tracked entry, a coarse latitude and longitude difference test comes before parsing
	 * its alias. When position.speed exceeds limit - 3 the warning is returned at once, so limit
	 * 50 returns at speed 48; at speed 40 the match is kept with type 0 and the scan goes on, so
	 * the last such match is returned. A malformed alias is logged and skipped.
	 */
	public Warning findTarget(Waypoint position) {
		Warning result = null;
		float virtualHalfSegDist;
		float real;
		if (tracked != null) {
			Page zar;
			float targetDist;
			for (int i = 0; i < tracked.size(); i++) {
				// Uses tracked element i, independent of where tracked entries sit in markers.
				zar = (Page) tracked.elementAt(i);
				virtualHalfSegDist = zar.location.latitude - position.latitude;
				real = zar.location.longitude - position.longitude;
				if (virtualHalfSegDist < 500 && real < 2000) {
					String s = zar.alias;
					if (s != null) {
						try {
							// alias: type#limit#radius#heading,maxDist,heading,maxDist...
							Tokenizer tok = new Tokenizer(s, '#');
							int camType = tok.nextInt();
							if (camType == 1 || camType == 2) {
								// Limit defaults to 30 and radius to 500 when missing.
								int limit = tok.nextIntOrDefault(30);
								float compAll = position.squaredFlatDistanceTo(zar.location);
								targetDist = tok.nextIntOrDefault(500);

								// Squared distances avoid a root: radius 500 compares against
								// 250000.
								if (compAll < targetDist * targetDist) {

									Tokenizer toks = new Tokenizer(tok.nextToken(), ',');
									while (toks.hasMoreTokens()) {
										int mpSegHdg = toks.nextInt();
										int mpSegMaxDist = toks.nextInt();
										// Matches when position.angleDistance to the segment
										// heading is below maxDist and to the bearing toward the
										// camera below the smaller of maxDist and 90.
										if (position.angleDistance(mpSegHdg) < mpSegMaxDist
												&& position.angleDistance(position.bearingTo(zar.location)) < Math
														.min(mpSegMaxDist, 90)) {
											result = new Warning(camType, limit, (int) Services.mathUtil.sqrt(
													compAll, 24), (byte) 50);
											result.cameraPosition = zar.location;
											if (position.speed > limit - 3) {
												return result;
											} else {
												result.type = 0;
											}
										}
									}
								}
							}
						} catch (Exception e) {
							Log2.error("cam", e);
						}
					}
				}
			}
		}
		return result;
	}
}
