/*
 * Parses one recorded trip from a stream. The fields are an optional version header, name, labels,
 * times converted with a time zone offset, end points, type and figures, then segments of
 * delta-encoded coordinates. Every segment point and the end point are added to pointList's
 * bounds, and the end point also fills the extra last slot of the final segment. Blank labels fall
 * back to formatted coordinates.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.request.DataReader;
import se.pridatra.support.Timestamp;
import se.pridatra.util.Util;

public class TripReport {
    public String name;
    public int version;
    public Timestamp startTime;
    public Timestamp endTime;
    public GeoPoint startPoint;
    public GeoPoint endPoint;
    public int type;
    public String typeLabel;
    public String remarks;
    public int zoneFrom;
    public int zoneTo;
    public float distance;
    public float speed;
    public Segment[] segments;
    private String startLabel;
    private String endLabel;
    public BoundingBox pointList = new BoundingBox();

    public TripReport(){
    }

    public TripReport(DataReader reader, boolean hasHeader) throws IOException {
        int displayedVersion = 0;
        String fileName = reader.readString();

        // With hasHeader, a first string starting with the 17-character TRIPREPORTVERSION marker
        // carries the version after it, e.g. TRIPREPORTVERSION2 gives 2, and the name follows;
        // otherwise that first string is the name.
        if (hasHeader && fileName != null && fileName.startsWith("TRIPREPORTVERSION")) {
            displayedVersion = Integer.parseInt(fileName.substring(17));
            this.name = reader.readString();
        } else {
            this.name = fileName;
        }

        this.version = reader.readInt();
        this.startLabel = reader.readString();
        this.endLabel = reader.readString();
        long startTimestamp = reader.readLong();
        long endTimestamp = reader.readLong();
        int timeZoneOffset = Util.getTimezoneOffsetSeconds();
        // The offset is stored only when there is no header or the header version is 2 or more;
        // version 0 or 1 files use the device offset from Util.
        if ((!hasHeader) || displayedVersion > 1) {
            timeZoneOffset = reader.readInt();
        }
        this.startTime = Util.toLocalTime(startTimestamp, timeZoneOffset);
        this.endTime = Util.toLocalTime(endTimestamp, timeZoneOffset);
        this.startPoint = new GeoPoint(reader);
        this.endPoint = new GeoPoint(reader);
        this.type = reader.readInt();
        this.typeLabel= RecordedTrack.describeState(this.type);
        this.remarks = reader.readString();
        this.zoneFrom = reader.readInt();
        this.zoneTo = reader.readInt();
        // This byte, and the two ints after speed, are read and dropped.
        reader.readByte();
        this.distance = reader.readFloat();
        // Stored in tenths; e.g. 523.0 gives 52.3.
        this.speed = (float) reader.readFloat() / 10.0F;
        reader.readInt();
        reader.readInt();
        int segmentCount = reader.readShort();
        if (segmentCount < 0) {
            throw new IOException("segment count " + segmentCount);
        }

        this.segments = new Segment[segmentCount];
        // previousPoint is one mutable point reused across all segments; each stored point is a
        // new GeoPoint, so later updates do not change it.
        GeoPoint previousPoint = new GeoPoint();

        for (int i = 0; i < segmentCount; i++) {
            Segment segment = new Segment();
            segment.kind = reader.readByte();
            int pointCount = reader.readShort();
            if (pointCount < 0) {
                throw new IOException("point count " + pointCount);
            }
            // the last segment gets one extra slot for the end point
            segment.points = new GeoPoint[pointCount + (i == segmentCount - 1 ? 1 : 0)];

            for (int j = 0; j < pointCount; j++) {
                int latitude;
                int longitude;

                // The first point of each segment is absolute. Later points add short deltas to
                // the previous one, e.g. previous (100, 200) with deltas (5, -3) gives (105, 197).
                if (j == 0) {
                    latitude = reader.readInt();
                    longitude = reader.readInt();
                } else {
                    // following points are stored as deltas from the previous one
                    short deltaLatitude = reader.readShort();
                    short deltaLongitude = reader.readShort();

                    latitude = deltaLatitude + previousPoint.getLatitudeMicro();
                    longitude = deltaLongitude + previousPoint.getLongitudeMicro();
                }

                segment.points[j] = new GeoPoint(latitude, longitude);
                previousPoint.setLatitudeMicro(latitude);
                previousPoint.setLongitudeMicro(longitude);
                this.pointList.includePosition(previousPoint);
            }

            this.segments[i] = segment;
        }

        // With no segments nothing is filled, though the end point still joins pointList below;
        // the start point is never added to pointList.
        if (this.segments.length > 0) {
            Segment lastSegment = this.segments[segmentCount - 1];
            lastSegment.points[lastSegment.points.length - 1] = this.endPoint;
        }

        this.pointList.includePosition(this.endPoint);
    }

    public String getStartLabel(){
        // A null or whitespace-only label falls back to the start point's latitude and longitude.
        if (this.startLabel == null || this.startLabel.trim().length() <= 0)
            return this.startPoint.formatLatitude()+ ", "+ this.startPoint.formatLongitude();
        return this.startLabel;
    }

    public String getEndLabel(){
        if (this.endLabel == null || this.endLabel.trim().length() <= 0)
            return this.endPoint.formatLatitude()+ ", "+ this.endPoint.formatLongitude();
        return this.endLabel;
    }

    public class Segment {
        public int kind;
        public GeoPoint[] points;

        public Segment() {
        }
    }
}
