/*
 * Holds one place or result with its address, location, service records, sync header and display
 * fields, and moves it through two stream layouts. The read and visit methods form one layout,
 * where each optional field is preceded by a presence boolean and the field order must match on
 * both sides. The legacy constructor and writeCompact form the other, a positional layout whose
 * later fields are gated by a format version. readChildren fills the service records from the
 * legacy stream and carries payloads over from old records. The remaining methods derive display
 * text, distances and sort order, and getDefaultSections decides whether saving, sharing and route
 * buttons are allowed.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.core.AppCore;
import se.pridatra.core.Settings;
import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.request.Favourites;
import se.pridatra.util.Evaluator;
import se.pridatra.util.Joiner;
import se.pridatra.util.Util;
import se.pridatra.util.SampleNode;

/**
 * A result or place with an address, a location, service records
 * and a list of sections that controls how it is shown.
 */
public class Page implements RouteProvider, Evaluator {

    /** The default layout for sections. */
    public static Vector DEFAULT_SECTIONS =
        createDefaultSections();

    /** Non-zero when the page is synced. */
    public int syncFlag = 0;

    /** Revision number. */
    public int revision = 0;

    /** Page type. */
    public byte type = 4;

    /** Time of the last visit, in seconds since the epoch. */
    public int lastVisited = 0;

    /** Sync header option: deleted here, the deletion not yet sent to the server. */
    public boolean showWeather   = false;

    /** Sync header option: known to the server (set after a sync). */
    public boolean routeFrom     = false;

    /** Sync header option: seen by the user (a received destination starts unseen). */
    public boolean phoneInfoAtTop = true;

    /** Rank on sections page. */
    public int rank = -1;

    /** Alias name. */
    public String alias = null;

    /** Flags byte. */
    public byte flags = 1;

    /** Item name. */
    protected String name = null;

    /** Item kind. */
    private byte kind = 0;

    /** Item title. */
    public String title = null;

    /** Item description. */
    public String description = null;

    /** Item group. */
    public String group = null;

    /** Label text. */
    public String label = null;

    /** Item subtitle. */
    public String subtitle = null;

    /** An address for this page. */
    public Address content = null;

    /** Item location. */
    public GeoPoint location = null;

    /** Enabled flag. */
    public boolean enabled = false;

    /** Item owner. */
    protected Rating owner = null;

    /** Item priority. */
    public int priority = 0;

    /** Item payload. */
    public ExpiringBlob data = null;

    /** Shortcut string. */
    public String shortcut = null;

    /** Short note. */
    public String note = null;

    /** Display name that replaces the computed one when set. */
    public String displayName = null;

    /** Sort key. */
    public int sortKey = -1;

    /** Tag. */
    public String tag = null;

    /** Time of last update. */
    public long lastUpdate = 0;

    /** Service records of this page. */
    public ServiceRecord[] children = null;

    /**
     * Empty constructor.
     */
    public Page() {
    }

    /**
     * Simple constructor.
     */
    public Page(byte type, String name, Address content, GeoPoint location) {
        // Only these four fields are set; the rest keep their defaults, so syncFlag stays 0 and
        // the page counts as not synced.
        this.type = type;
        this.name = name;
        this.content = content;
        this.location = location;
    }

    /**
     * Reads a page from the legacy stream format.
     */
    public Page(DataReader di, int epochTime, int vers) throws IOException {
                    // The sync header comes first. The visit offset and the three flags follow
                    // only when syncFlag is non-zero, so reading them in every case would shift
                    // every later field.
                    this.syncFlag    = di.readInt();
        if (syncFlag != 0) {
            // The visit time is stored as an offset from epochTime; for example, epochTime 1000
            // with offset 50 gives lastVisited 1050.
            this.lastVisited =
            epochTime + di.readInt();
            this.showWeather    = di.readBoolean();
            this.routeFrom      = di.readBoolean();
            this.phoneInfoAtTop = di.readBoolean();
        }

                    // From here the fields are positional with no presence flags; content is the
                    // only field guarded by a boolean.
                    this.name        = di.readTinyString();
        /* byte */  this.kind        = di.readByte();
                    this.title       = di.readTinyString();
                    this.description = di.readTinyString();

        // The version gates fields that only newer streams carry: priority from 6, group from 7
        // and service records from 9. Older streams leave them at their defaults of 0, null and
        // null.
        if (vers >= 6) {
                    this.priority    = di.readInt();
        }
        if (vers >= 7) {
                    this.group       = di.readTinyString();
        }
                    // The label uses a different string reader from the neighbouring fields.
                    this.label       = di.readString();

        // Content is present only when this boolean is true; otherwise it stays null.
        if (di.readBoolean()) {
                    this.content     = new Address(di);
        }
                    // A GeoPoint is always built, even from 0 and 0, and writeCompact writes 0 and
                    // 0 for a null location. So a page without a location comes back with a
                    // GeoPoint(0, 0) rather than null.
                    int latitude    = di.readInt();
                    int longitude   = di.readInt();
                    this.location    = new GeoPoint(latitude, longitude);

        // Service records exist only from version 9; earlier streams leave children null.
        if (vers >= 9) {
            readChildren(di);
        }
    }

    /**
     * Copies another page with a new type.
     */
    public Page(Page other, byte type) {
        // Only these fields are copied. Sync state, flags, rank, revision and children keep their
        // defaults, so the copy counts as unsynced. Content, location and data are shared
        // references, so changes made through one page show in the other.
        this.type        = type;
        // The name is taken through getName, so an override in a subclass of other is honoured.
        this.name        = other.getName();
        this.title       = other.title;
        this.description = other.description;
        this.group       = other.group;
        this.label       = other.label;
        this.content     = other.content;
        this.location    = other.location;
        this.alias       = other.alias;
        this.priority    = other.priority;
        this.data        = other.data;
    }

    /**
     * Return the default layout.
     */
    private static Vector createDefaultSections() {
        // Built once when the class loads. Every page that does not override getDefaultSections
        // returns this same Vector, so changing it changes the sections of all such pages.
        Vector defaults = new Vector();
        defaults.addElement("routeButtons");
        defaults.addElement("image");
        defaults.addElement("address");
        defaults.addElement("contact");
        defaults.addElement("info");
        defaults.addElement("weather");
        defaults.addElement("footer");
        return defaults;
    }

    /**
     * Reads this page from a stream.
     */
    @Override
    public RouteProvider read(DataReader di) throws IOException {
        /* byte */  di.readByte();

        // The leading byte is read and thrown away; visit always writes 0 there. Each optional
        // field is then read only when its boolean is true, and an absent field keeps its current
        // value.
        if (di.readBoolean()) {
                    // Nested objects read themselves from the same stream, and the returned
                    // RouteProvider is cast back.
                    this.content     = (Address) new Address().read(di);
        }
        if (di.readBoolean()) {
                    this.tag         = di.readTinyString();
        }
        if (di.readBoolean()) {
                    this.subtitle    = di.readTinyString();
        }
        if (di.readBoolean()) {
                    this.alias       = di.readTinyString();
        }
        if (di.readBoolean()) {
                    this.group       = di.readTinyString();
        }
                    this.flags       = di.readByte();
                    this.kind        = di.readByte();

                    // Unlike the legacy layout, syncFlag does not gate anything here; the three
                    // header flags are read later in every case.
                    this.syncFlag    = di.readInt();
        if (di.readBoolean()) {
                    // The payload blob follows only when its presence flag is set, and it reads
                    // its own key, expiry and encoded bytes.
                    this.data        = (ExpiringBlob) new ExpiringBlob().read(di);
        }
                    this.priority    = di.readInt();
        /* bool */  this.enabled     = di.readBoolean();
                    this.revision    = di.readInt();
        if (di.readBoolean()) {
                    this.label       = di.readString();
        }
                    // A count of 0 or less leaves children as it was instead of resetting it, so a
                    // page reused for reading keeps its earlier records.
                    int childCount   = di.readInt();
        if (childCount > 0) {
                    this.children    = new ServiceRecord[childCount];
            for (int ii = 0; ii < childCount; ii++) {
                    this.children[ii] = (ServiceRecord) new ServiceRecord().read(di);
            }
        }
        // Here the order is showWeather, phoneInfoAtTop, routeFrom. This differs from the legacy
        // header, and visit writes them in this same order.
        this.showWeather    = di.readBoolean();
        this.phoneInfoAtTop = di.readBoolean();
        this.routeFrom      = di.readBoolean();
        if (di.readBoolean()) {
                    this.note        = di.readTinyString();
        }
        if (di.readBoolean()) {
                    this.name        = di.readTinyString();
        }
        if (di.readBoolean()) {
                    this.title       = di.readTinyString();
        }
        if (di.readBoolean()) {
                    this.location    = (GeoPoint) new GeoPoint().read(di);
        }
                    // Rank and lastUpdate are always present, with no presence flag.
                    this.rank        = di.readInt();
        /* long */  this.lastUpdate  = di.readLong();
        if (di.readBoolean()) {
                    this.displayName = di.readTinyString();
        }
        if (di.readBoolean()) {
                    this.shortcut    = di.readTinyString();
        }
                    // lastVisited is stored as an absolute value here, not as an offset as in the
                    // legacy layout.
                    this.lastVisited = di.readInt();
        /* byte */  this.type        = di.readByte();
        if (di.readBoolean()) {
                    this.description = di.readTinyString();
        }
                    // sortKey is the last field; visit ends with it too, so nothing may follow it
                    // unless both sides change together.
                    this.sortKey     = di.readInt();
        return this;
    }

    /**
     * Writes this page to a stream.
     */
    @Override
    public void visit(DataWriter dataout) throws IOException {
        // Written as 0 to match the byte that read discards. Every step below must stay in the
        // same order as read.
        dataout.writeByte(0);
        if (content != null) {
            dataout.writeBoolean(true);
            content.visit(dataout);
        } else {
            dataout.writeBoolean(false);
        }
        // A string field is marked present only when it is non-null and non-empty. An empty string
        // therefore reads back into a fresh page as null.
        if (tag != null && tag.length() > 0) {
            dataout.writeBoolean(true);
            dataout.writeByteString(tag);
        } else {
            dataout.writeBoolean(false);
        }
        if (subtitle != null && subtitle.length() > 0) {
            dataout.writeBoolean(true);
            dataout.writeByteString(subtitle);
        } else {
            dataout.writeBoolean(false);
        }
        if (alias != null && alias.length() > 0) {
            dataout.writeBoolean(true);
            dataout.writeByteString(alias);
        } else {
            dataout.writeBoolean(false);
        }
        if (group != null && group.length() > 0) {
            dataout.writeBoolean(true);
            dataout.writeByteString(group);
        } else {
            dataout.writeBoolean(false);
        }
        // Flags, kind and syncFlag are written without presence markers because read expects them
        // unconditionally.
        dataout.writeByte(flags);
        dataout.writeByte(kind);
        dataout.writeInt(syncFlag);
        if (data != null) {
            dataout.writeBoolean(true);
            data.visit(dataout);
        } else {
            dataout.writeBoolean(false);
        }
        dataout.writeInt(priority);
        dataout.writeBoolean(enabled);
        dataout.writeInt(revision);
        // The label uses a different string writer from the other optional strings.
        if (label != null && label.length() > 0) {
            dataout.writeBoolean(true);
            dataout.writeShortString(label);
        } else {
            dataout.writeBoolean(false);
        }
        // The count is always written, 0 when children is null; read then leaves children
        // untouched.
        dataout.writeInt((children == null) ? 0 : children.length);
        if (children != null && children.length > 0) {
            for (int ii = 0; ii < children.length; ii++) {
                // Each record writes its own body right after the count, with no separators, so
                // read must consume exactly the same number of records.
                children[ii].visit(dataout);
            }
        }
        // Same order as read: showWeather, phoneInfoAtTop, routeFrom.
        dataout.writeBoolean(showWeather);
        dataout.writeBoolean(phoneInfoAtTop);
        dataout.writeBoolean(routeFrom);
        if (note != null && note.length() > 0) {
            dataout.writeBoolean(true);
            dataout.writeByteString(note);
        } else {
            dataout.writeBoolean(false);
        }
        if (this.name != null && this.name.length() > 0) {
            dataout.writeBoolean(true);
            dataout.writeByteString(this.name);
        } else {
            dataout.writeBoolean(false);
        }
        if (this.title != null && this.title.length() > 0) {
            dataout.writeBoolean(true);
            dataout.writeByteString(this.title);
        } else {
            dataout.writeBoolean(false);
        }
        // A null location is written as absent rather than as zeros, unlike writeCompact.
        if (location != null) {
            dataout.writeBoolean(true);
            location.visit(dataout);
        } else {
            dataout.writeBoolean(false);
        }
        // Rank, lastUpdate, lastVisited, type and sortKey are always written.
        dataout.writeInt(rank);
        dataout.writeLong(lastUpdate);
        if (displayName != null && displayName.length() > 0) {
            dataout.writeBoolean(true);
            dataout.writeByteString(displayName);
        } else {
            dataout.writeBoolean(false);
        }
        if (shortcut != null && shortcut.length() > 0) {
            dataout.writeBoolean(true);
            dataout.writeByteString(shortcut);
        } else {
            dataout.writeBoolean(false);
        }
        dataout.writeInt(lastVisited);
        dataout.writeByte(type);
        if (description != null && description.length() > 0) {
            dataout.writeBoolean(true);
            dataout.writeByteString(description);
        } else {
            dataout.writeBoolean(false);
        }
        dataout.writeInt(sortKey);
    }

    /**
     * Reads the service records, keeping the payloads of matching old ones.
     */
    public void readChildren(DataReader di) throws IOException {
        // The count comes from di.read(). When it is 0 or less, nothing more is read and the
        // existing children stay as they were.
        int length = di.read();
        if (length > 0) {
            Vector results = new Vector();
            for (int ii = 0; ii < length; ii++) {
                results.addElement(
                    new ServiceRecord(di));
            }

            // In demo mode, records of kinds 2 to 6 are dropped. The loop runs backwards so that
            // removing index i does not shift a record that has not been checked yet into place i.
            if (Settings.getInstance().isDemoMode()) {
                for (int ii = results.size() - 1; ii >= 0; ii--) {
                    ServiceRecord child = (ServiceRecord)
                        results.elementAt(ii);
                    switch (child.kind) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            results.removeElementAt(ii);
                            break;
                    }
                }
            }

            // Only old records that carry a payload are kept as donors for the new ones.
            Vector oldKids = new Vector();
            if (children != null && children.length > 0) {
                for (int ii = 0; ii < children.length; ii++) {
                    ServiceRecord oldChild = children[ii];
                    if (oldChild.hasPayloadSet()) {
                        oldKids.addElement(oldChild);
                    }
                }
            }

            // The old array was already scanned for donors above, so it can be replaced now.
            this.children = new ServiceRecord[results.size()];
            for (int ii = 0; ii < results.size(); ii++) {
                children[ii] = (ServiceRecord)
                    results.elementAt(ii);
                for (int jj = 0; jj < oldKids.size(); jj++) {
                    ServiceRecord oldChild = (ServiceRecord)
                        oldKids.elementAt(jj);
                    // A donor must match kind, name, note and title. The first match wins, and
                    // donors are not removed, so one old payload can be given to several new
                    // records.
                    if (children[ii].kind != oldChild.kind) continue;
                    if (!Util.nullSafeEquals(children[ii].name,  oldChild.name)) continue;
                    if (!Util.nullSafeEquals(children[ii].note,  oldChild.note)) continue;
                    if (!Util.nullSafeEquals(children[ii].title, oldChild.title)) continue;
                    children[ii].setPayload(oldChild.getPayload());
                    break;
                }
            }
        }
    }

    /**
     * Writes the page in the legacy stream format.
     */
    public void writeCompact(DataWriter dout, int headerTime, boolean writePhoneInfoAtTop) throws IOException {
        // Mirrors the legacy constructor field by field. The visit time and flags are written only
        // when syncFlag is non-zero.
        dout.writeInt(syncFlag);
        if (syncFlag != 0) {
            int formattedTime = 0;
            // With headerTime 0 the absolute lastVisited is written. Otherwise the value is min(0,
            // lastVisited - headerTime): for example, 900 with headerTime 1000 gives -100, and
            // 1050 gives 0.
            if (headerTime == 0) {
                formattedTime = lastVisited;
            } else {
                formattedTime = Math.min(0, lastVisited - headerTime);
            }
            dout.writeInt(formattedTime);
            dout.writeBoolean(showWeather);
            dout.writeBoolean(routeFrom);
            // The caller chooses whether this boolean is written. The legacy constructor reads it
            // whenever syncFlag is non-zero.
            if (writePhoneInfoAtTop) {
                dout.writeBoolean(phoneInfoAtTop);
            }
        }
        // Name, title and description are written unconditionally, with no presence flags,
        // matching the constructor's positional reads.
        dout.writeByteString(getName());
        dout.writeByte(kind);
        dout.writeByteString(title);
        dout.writeByteString(description);
        // Priority and group are always written, which matches what the constructor reads for
        // version 7 and above.
        dout.writeInt(priority);
        dout.writeByteString(group);
        dout.writeShortString(label);
        dout.writeBoolean(content != null);
        if (content != null) {
            // Content is written through writeAllTo, the counterpart of the Address(DataReader)
            // constructor, not through visit.
            content.writeAllTo(dout);
        }
        // A missing location is written as 0 and 0, so it reads back as a GeoPoint at those
        // coordinates.
        dout.writeInt(location == null ? 0 : location
                                               .getLatitudeMicro());
        dout.writeInt(location == null ? 0 : location
                                               .getLongitudeMicro());
        // A trailing 0 is written where readChildren takes its record count, so the constructor
        // sees no records for version 9 and above.
        dout.writeByte(0);
    }

    /**
     * Getter.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Setter.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Mark as visited.
     */
    public void touch() {
        // Seconds since the epoch, truncated to int to fit the int field.
        this.lastVisited =
            (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Is this page synced?
     */
    public boolean isSynced() {
        // Any non-zero syncFlag counts as synced; its value matters only in equals.
        return syncFlag != 0;
    }

    /**
     * Returns the view type for the page type.
     */
    public int getViewType() {
        // Type 4 gives 0, 5 gives 1, 6 gives 2 or 3 depending on phoneInfoAtTop, 9 gives 4, and
        // every other type gives 5.
        switch (type) {
            case 4:
                return 0;
            case 5:
                return 1;
            case 6:
                return phoneInfoAtTop ? 2 : 3;
            case 9:
                return 4;
        }
        return 5;
    }

    /**
     * Compare two results for sorting purposes.
     * Sort 0 is by name, 1 by distance, 4 by rank and 5 by last update.
     */
    @Override
    public int evaluate(Object obj, int sort) {
        // When obj is an Advertisement and this page is not, Integer.MAX_VALUE is returned
        // whatever the sort key.
        if (obj instanceof Advertisement &&
            !(this instanceof Advertisement))
            return Integer.MAX_VALUE;
        // Each sort branch casts obj to Page, so these branches expect a Page.
        if (sort == 0) {
            Page other = (Page) obj;
            return this.sortName()
                .compareTo(other.sortName());
        } else
        if (sort == 1) {
            Page other = (Page) obj;
            // The distance difference is truncated to int, so distances less than 1 apart compare
            // as equal; 10.4 against 10.9 gives (int) -0.5, which is 0.
            return (int)
                (this.getDistance() -
                 other.getDistance());
        } else
        if (sort == 4) {
            Page other = (Page) obj;
            return this.getRank() -
                other.getRank();
        } else
        if (sort == 5) {
            Page other = (Page) obj;
            // This never returns 0. Equal lastUpdate values give 1, so this page sorts after the
            // other.
            return this.lastUpdate <
                other.lastUpdate ? -1 :
                                    1;
        } else {
            // Sort keys other than 0, 1, 4 and 5 treat every pair as equal.
            return 0;
        }
    }

    /**
     * Return a sort name.
     */
    private String sortName() {
        // Group "Work" with name "Cafe" gives "work/cafe", and no group gives "/cafe". A null name
        // is joined as the text "null".
        String result = (this.group != null) ?
            (this.group + '/') : ("/");
        result += this.getName();
        result = result.toLowerCase();
        return result;
    }

    /**
     * Returns the rank for this page.
     */
    public int getRank() {
        return rank;
    }

    /**
     * Returns the distance from getLocation(), or from the map position when
     * that is null, to this page; 1E08F when this page has no valid location.
     */
    public final float getDistance() {
        // The local variable shadows the field: it is the point measured from, while this.location
        // is the target. Without a valid target the result is the 1E08F marker that
        // getDistanceText checks for.
        GeoPoint location = getLocation();
        if (location == null)
            location = AppCore.getInstance().mapController.getLastPosition();
        return (this.location != null &&
                 this.location.isValid()) ?
                    location.
                    distanceTo(this.location) :
                    1E08F;
    }

    /**
     * Returns the last update.
     */
    public long getLastUpdate() {
        return lastUpdate;
    }

    /**
     * Is this page equal to another page?
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Page))
            return false;
        Page other = (Page) obj;
        // syncFlag values are compared only when both are non-zero, so an unsynced page can equal
        // a synced one with the same name, content and location.
        if (other.syncFlag != 0 && this.syncFlag != 0)
            if (other.syncFlag != this.syncFlag)
                return false;
        return
            Util.objectsEqual(other.getName(),
                this.getName()) &&
        Util.objectsEqual(other.content,
                         this.content) &&
                     Util.objectsEqual(other.location,
                         this.location);
    }

    /**
     * Are these points close?
     */
    public boolean isNear(Page other) {
        // Name and content must match exactly. Equal locations, including both null, count as
        // near; otherwise both must be present and less than 50 apart by GeoPoint.distanceTo.
        if (Util.objectsEqual(other.getName(),
            this.getName()) &&
        Util.objectsEqual(other.content,
                         this.content)) {
        if (!Util.objectsEqual(other.location, location)) {
            if (other.location == null || location == null)
                return false;
            if (other.location.distanceTo(location) <
                50.0F)
                return true;
            else
                return false;
        }
            return true;
        }
        return false;
    }

    /**
     * Constant hash code.
     */
    @Override
    public int hashCode() {
        // Every page returns the same value, so equal pages always share a hash code, and
        // hash-based collections place all pages in one bucket.
        return 42;
    }

    /**
     * Returns the name.
     */
    @Override
    public String toString() {
        // Returns the name as is, which may be null.
        return this.getName();
    }

    /**
     * Returns a line that tells where this page is.
     */
    public String getDisplayName() {
        // An explicit displayName wins, even when it is empty.
        if (displayName != null) {
            return displayName;
        } else if (content != null) {
            String name = this.getName();
            if (name != null) {
            // When the name already is the city or district, the line shows region and country.
            // When it is the street, the line shows city, region and country.
            if (name.equals(content.getCity()) ||
                name.equals(content.getDistrict())) {
                Joiner join = new Joiner(", ");
                join.append(content.getRegion());
                join.append(content.getCountryName());
                return join.toString();
            } else
            if (name.equals(content.getStreet())) {
                Joiner join = new Joiner(", ");
                join.append(content.getCity());
                join.append(content.getRegion());
                join.append(content.getCountryName());
                return join.toString();
            }
            }
            // When the name equals the city line, only the region is shown. A city line whose text
            // is literally "null" falls back to the country name.
            if (name != null && name.equals(content.getCityLine()))
                return content.getRegion();
            if (content.getCityLine().equals("null"))
                return content.getCountryName();
            return content.getCityLine();
        } else if (location != null &&
            location.isValid()) {
            // Without an address, a valid location is shown as formatted latitude and longitude
            // joined by ", ".
            StringBuffer buffer = new StringBuffer();
            buffer.append(location.formatLatitude());
            buffer.append(", ");
            buffer.append(location.formatLongitude());
            return buffer.toString();
        } else {
            return null;
        }
    }

    /**
     * Can we save this item?
     */
    public boolean isSaveable() {
        // Synced pages, type 4 pages, pages without a location and pages with a "noSave" section
        // cannot be saved.
        return !isSynced() &&
            type != 4 &&
            location != null &&
            !hasSection("noSave");
    }

    /**
     * Can we send this to a friend?
     */
    public boolean isShareable() {
        return !hasSection("noShare");
    }

    /**
     * Is this page bold?
     */
    public boolean isBold() {
        // Bold means the label starts with the text "<b>".
        String titleText = label;
        return titleText != null &&
            titleText.startsWith("<b>");
    }

    /**
     * Returns a caption; none by default.
     */
    public String getCaption() {
        return null;
    }

    /**
     * Returns the distance as text, or null when it is unknown.
     */
    public String getDistanceText() {
        // An exact comparison works because getDistance returns the same 1E08F constant when no
        // distance is known.
        return getDistance() == 1E08F ?
            null : Util.formatDistance(getDistance(), false);
    }

    /**
     * Returns the point to measure distances from; null means the map position.
     */
    public GeoPoint getLocation() {
        // Null by default, so getDistance measures from the map's last position; subclasses may
        // return their own point.
        return null;
    }

    /**
     * Returns a hint; none by default.
     */
    public String getHint() { return null; }

    /**
     * Return the waypoint of this result.
     */
    public SampleNode getExtra() { return null; }

    /**
     * Returns the sections shown for this page.
     */
    public Vector getDefaultSections() {
        return DEFAULT_SECTIONS;
    }

    /**
     * Does this page have this attribute?
     */
    public boolean hasSection(String name) {
        // The lookup uses the Vector's contains, which compares elements with equals.
        return getDefaultSections().contains(name);
    }

    /**
     * Check if we want to show the actions (get route buttons).
     */
    public boolean isRouteButtonVisible() {
        // Route buttons need a last map position with status 1 or 2, a valid page location, a type
        // other than 9, a "routeButtons" section and no active navigation.
        AppCore core = AppCore.getInstance();
        boolean hasLocation = (location != null) &&
            location.isValid();
        byte source = core.mapController.getLastPosition().status;
        return (source == 2 || source == 1) && hasLocation &&
                type != 9 && hasSection("routeButtons") &&
            !AppCore.getInstance().navigation.isActive();
    }

    /**
     * Stores the city and caches the page as a favourite where allowed.
     */
    public void persist() {
        // Nothing is stored without content, even when a location exists. A known city is added as
        // a recent value for its country code, and a save is scheduled.
        if (content != null) {
            if (content.getCity() != null) {
                ItemTable.addRecentValue(content.getCountryCode(),
                                   content.getCity());
                Settings.getInstance().scheduleSave();
            }
            // Caching as a favourite also requires a valid location, a type other than 6, an
            // unsynced page and no "noSave" section.
            if (location != null && location.isValid() &&
                type != 6 &&
                !isSynced() && !hasSection("noSave")) {
                Favourites.getInstance().addToCache(this);
            }
        }
    }

    /**
     * Sets the payload of the first service record of the given kind that has none.
     */
    public void attachData(ExpiringBlob data, byte kind) {
        // children must not be null, since its length is read. When no record of the kind lacks a
        // payload, the data is not attached anywhere.
        for (int ii = 0; ii < children.length; ii++) {
            ServiceRecord child = children[ii];
            if (child.kind == kind &&
              !child.hasPayloadSet()) {
                child.setPayload(data);
                return;
            }
        }
    }

    /**
     * Returns the kind 4 record at the given index among the kind 4 records,
     * followed by the kind 5 records right after it; -1 gives the leading
     * kind 5 records.
     */
    public Vector getButtonsOfKind(int level) {
        // Kind 5 records after the chosen kind 4 are collected because level drops to -1 once that
        // record is found. For kinds [5,4,5,5,4,5], level 1 gives indices 4 and 5, and level -1
        // gives only index 0.
        Vector results = new Vector();
        for (int ii = 0; ii < children.length; ii++) {
            if (level == -1 &&
                children[ii].kind == 5) {
            results.addElement(children[ii]);
            } else
            if (level == -1 &&
                children[ii].kind != 5)
            break;
            if (children[ii].kind == 4 &&
                --level == -1) {
            results.addElement(children[ii]);
        }
        }
        return results;
    }

    /**
     * Returns the first service record of kind 9, or null.
     */
    public ServiceRecord findSpecialChild() {
        // Returns the first kind 9 record in array order; children must not be null.
        for (int ii = 0; ii < children.length; ii++) {
            if (children[ii].kind == 9)
            return children[ii];
        }
        return null;
    }

    /**
     * Obtain the owner of this item.
     */
    public Rating getOwner() {
        // No owner by default; subclasses may return one.
        return null;
    }

}
