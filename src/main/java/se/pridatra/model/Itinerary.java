/*
 * Models a result entry that combines route data with descriptive strings, attachments and
 * markers. readPayload parses a server payload while holding the object's lock: a table of
 * SampleNodes comes first, and the image, attachments and markers refer into it. read and visit
 * restore and store a copy field by field in a fixed order, with a presence flag before each
 * optional string. hashCode is cacheKey, which readPayload sets from the clock and read restores
 * from the stored copy.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.util.SampleNode;

public class Itinerary extends Route2 implements RouteProvider {
    /**
     * Low 16 bits of the clock at readPayload time, or the stored value after read; it is 0 until
     * either runs.
     */
    private int cacheKey = 0;
    public String name2 = null;
    public String subtitle = null;
    public String shortName = null;
    public String category = null;
    public String caption = null;
    public String label = null;
    public String summary = null;
    public GeoPoint location = null;
    public String key = null;
    public String details = null;
    public String extra = null;
    public Attachment[] attachments = null;
    public String notes = null;
    public boolean enabled2 = true;
    public int sortOrder = 0;
    public int votes = 0;
    public int flags = 0;
    /** A second result list shown after the main one; no reply fills it yet. */
    public Route2 relatedList = null;

    public Itinerary() {
    }

    public Itinerary(String name2, String name, String category, int state, int mode) {
        this.name2 = name2;
        this.name = name;
        this.category = category;
        this.state = state;
        this.mode = mode;
    }

    /**
     * Copies only the descriptive fields plus state and mode, and sets a new key. location is
     * shared by reference; attachments, markers, notes, counts and cacheKey keep their defaults.
     */
    public Itinerary(Itinerary source, String key) {
        this.name2 = source.name2;
        this.subtitle = source.subtitle;
        this.name = source.name;
        this.shortName = source.shortName;
        this.category = source.category;
        this.caption = source.caption;
        this.label = source.label;
        this.summary = source.summary;
        this.location = source.location;
        this.state = source.state;
        this.mode = source.mode;
        this.details = source.details;
        this.key = key;
    }

    public void readPayload(DataReader reader) throws IOException {
        // The whole payload is parsed while holding this object's lock, so other code
        // synchronizing on it sees either the old fields or the new ones.
        synchronized(this) {
            // E.g. a clock value of 131114 ms gives 131114 & 65535 = 42, so values range from 0 to
            // 65535.
            this.cacheKey = (int)(System.currentTimeMillis() & 65535L);
            this.bounds = null;
            // The count comes from read(), and a negative value is rejected before the array is
            // sized.
            int waypointCount = reader.read();
            if(waypointCount < 0) {
                throw new IOException("waypoint count " + waypointCount);
            }
            SampleNode[] waypoints = new SampleNode[waypointCount];

            for(int i = 0; i < waypointCount; ++i) {
                // Each node gets the array while it is still being filled, so only entries before
                // i are set at that point.
                waypoints[i] = new SampleNode(reader, waypoints);
            }

            byte imageIndex = reader.readByte();
            // -1 means no image; any other value must index an existing waypoint.
            if(imageIndex < -1 || imageIndex >= waypointCount) {
                throw new IOException("image index " + imageIndex);
            }
            this.image = imageIndex == -1?null:waypoints[imageIndex];
            this.details = reader.readString();
            short attachmentCount = reader.readShort();
            // With a count of zero or less, extra and attachments keep whatever they held before.
            if(attachmentCount > 0) {
                this.extra = reader.readTinyString();
                this.attachments = new Attachment[attachmentCount];

                for(int i = 0; i < attachmentCount; ++i) {
                    // Attachments resolve their icon indices against the waypoint table, so that
                    // table must be fully built first.
                    this.attachments[i] = new Attachment(reader, waypoints);
                }
            }

            this.enabled2 = reader.readBoolean();
            // zoom is set to 3 here; setZoom(0) runs at the end only when enabled2 is true, after
            // markers and notes are read.
            this.zoom = 3;
            this.sortOrder = (int)reader.readShort();
            this.votes = (int)reader.readShort();
            this.flags = (int)reader.readShort();
            // A negative marker count is rejected before the Vector is sized.
            short markerCount = reader.readShort();
            if(markerCount < 0) {
                throw new IOException("marker count " + markerCount);
            }
            this.markers = new Vector(markerCount);

            for(short i = 0; i < markerCount; ++i) {
                // Each marker is given this itinerary and the waypoint table.
                this.markers.addElement(new TypedItem(this, reader, waypoints));
            }

            this.notes = reader.readString();
            if(this.enabled2) {
                this.setZoom(0);
            }

        }
    }

    @Override
    public RouteProvider read(DataReader reader) throws IOException {
        super.read(reader);
        // The byte that visit writes as 0 is read and ignored.
        reader.readByte();
        if(reader.readBoolean()) {
            this.subtitle = reader.readTinyString();
        }

        if(reader.readBoolean()) {
            this.summary = reader.readTinyString();
        }

        if(reader.readBoolean()) {
            this.label = reader.readTinyString();
        }

        if(reader.readBoolean()) {
            this.category = reader.readTinyString();
        }

        if(reader.readBoolean()) {
            this.name2 = reader.readTinyString();
        }

        if(reader.readBoolean()) {
            this.details = reader.readTinyString();
        }

        // Restores the stored cacheKey, so hashCode matches the value the copy had when it was
        // saved.
        this.cacheKey = reader.readInt();
        this.enabled2 = reader.readBoolean();
        if(reader.readBoolean()) {
            this.notes = reader.readTinyString();
        }

        if(reader.readBoolean()) {
            this.shortName = reader.readTinyString();
        }

        this.flags = reader.readInt();
        this.votes = reader.readInt();
        if(reader.readBoolean()) {
            // The point reads itself through GeoPoint.read when its flag is set.
            this.location = (GeoPoint)(new GeoPoint()).read(reader);
        }

        if(reader.readBoolean()) {
            this.caption = reader.readTinyString();
        }

        if(reader.readBoolean()) {
            this.key = reader.readTinyString();
        }

        // visit writes a flag after the count, whether or not the list is empty.
        int attachmentCount = reader.readInt();
        reader.readBoolean();
        // Attachments are replaced only when the count is positive; otherwise the existing array
        // stays.
        if(attachmentCount > 0) {
            Vector attachmentList = new Vector();

            for(int i = 0; i < attachmentCount; ++i) {
                attachmentList.addElement((Attachment)(new Attachment()).read(reader));
            }

            this.attachments = new Attachment[attachmentList.size()];
            attachmentList.copyInto(this.attachments);
        }

        if(reader.readBoolean()) {
            this.extra = reader.readTinyString();
        }

        // sortOrder is the last field, matching visit's final write.
        this.sortOrder = reader.readInt();
        return this;
    }

    @Override
    public void visit(DataWriter writer) throws IOException {
        super.visit(writer);
        // Placeholder byte that read skips; both sides must keep it.
        writer.writeByte(0);
        if(this.subtitle != null && this.subtitle.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(this.subtitle);
        } else {
            writer.writeBoolean(false);
        }

        if(this.summary != null && this.summary.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(this.summary);
        } else {
            writer.writeBoolean(false);
        }

        if(this.label != null && this.label.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(this.label);
        } else {
            writer.writeBoolean(false);
        }

        if(this.category != null && this.category.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(this.category);
        } else {
            writer.writeBoolean(false);
        }

        if(this.name2 != null && this.name2.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(this.name2);
        } else {
            writer.writeBoolean(false);
        }

        if(this.details != null && this.details.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(this.details);
        } else {
            writer.writeBoolean(false);
        }

        writer.writeInt(this.cacheKey);
        writer.writeBoolean(this.enabled2);
        if(this.notes != null && this.notes.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(this.notes);
        } else {
            writer.writeBoolean(false);
        }

        if(this.shortName != null && this.shortName.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(this.shortName);
        } else {
            writer.writeBoolean(false);
        }

        writer.writeInt(this.flags);
        writer.writeInt(this.votes);
        writer.writeBoolean(this.location != null);
        if(this.location != null) {
            this.location.visit(writer);
        }

        if(this.caption != null && this.caption.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(this.caption);
        } else {
            writer.writeBoolean(false);
        }

        if(this.key != null && this.key.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(this.key);
        } else {
            writer.writeBoolean(false);
        }

        // The count is written before the flag, and each attachment then writes itself through
        // Attachment.visit.
        if(this.attachments != null && this.attachments.length > 0) {
            writer.writeInt(this.attachments.length);
            writer.writeBoolean(true);

            for(int i = 0; i < this.attachments.length; ++i) {
                this.attachments[i].visit(writer);
            }
        } else {
            writer.writeInt(0);
            writer.writeBoolean(false);
        }

        if(this.extra != null && this.extra.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(this.extra);
        } else {
            writer.writeBoolean(false);
        }

        writer.writeInt(this.sortOrder);
    }

    @Override
    public int hashCode() {
        // readPayload and read both reassign cacheKey, so the hash changes across those calls.
        return this.cacheKey;
    }
}
