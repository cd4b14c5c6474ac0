/*
 * Holds one map image with its grid position, geographic origin and scale in pixels per degree of
 * longitude, plus the raw image bytes kept for saving. A tile is built either by a subclass from
 * given values or from a DataReader in the exact field order writeTo emits, and both paths derive
 * width, height, pixel center and a bounding box from the decoded image. Static helpers convert
 * between latitude and a projected pixel y with a log and atan pair, and evaluate compares tiles
 * by time.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.support.Services;
import se.pridatra.util.Evaluator;
import se.pridatra.util.SpeedSample;

public abstract class MapTile implements Evaluator {
    protected int tileWidth = 0;
    protected int tileHeight = 0;
    public SpeedSample image = null;
    public long time = 0;
    public float lon = 0;
    public float lat = 0;
    public int tileX = 0;
    public int tileY = 0;

    public int centerX = 0;
    public int centerY = 0;

    protected BoundingBox bounds = null;

    public int zoom = 1;
    public long createdAt = -1;
    public long modifiedAt = -1;
    public float pixPerLon = 0;
    public boolean complete = false;

    protected byte[] imageData = null;

    /**
     * lonNek and latNek are degrees times 100,000, so 1,234,567 becomes 12.34567. With null
     * imageData no size, center or bounds are set; a decode failure is rethrown as
     * IllegalArgumentException, and imageData is kept only after a successful decode.
     */
    protected MapTile(int zoom, int lonNek, int latNek, int x, int y, float pixPerLon,
            boolean complete, long createdAt, long modifiedAt, byte[] imageData) {
        this.zoom = zoom;
        this.lon = (float) lonNek / 100000f;
        this.lat = (float) latNek / 100000f;
        this.tileX = x;
        this.tileY = y;
        this.pixPerLon = pixPerLon;
        this.complete = complete;
        this.createdAt = createdAt;
        this.modifiedAt = modifiedAt;
        if (imageData != null) {
            try {
                setImage(Services.imageFactory.decodeImage(imageData));
                this.imageData = imageData;
            } catch (Exception e) {
                throw new IllegalArgumentException("Illegal map image:" + e.toString());
            }
        }
    }

    /**
     * Reads fields in the order writeTo writes them, so changing one means changing the other.
     * Zoom is not in the record and stays 1; MapCache keeps it in the file key.
     */
    public MapTile(DataReader reader) throws IOException {
        pixPerLon = reader.readFloat();
        tileX = reader.readInt();
        tileY = reader.readInt();
        this.lon = (float) reader.readInt() / 100000f;
        this.lat = (float) reader.readInt() / 100000f;
        // The stored flag is read past; a tile loaded from storage is always complete
        reader.readBoolean();
        complete = true;
        createdAt = reader.readLong();
        modifiedAt = reader.readLong();
        // The length prefix sizes the buffer, and readFullyInto fills it before decoding.
        imageData = new byte[reader.readInt()];
        reader.readFullyInto(imageData);
        image = Services.imageFactory.decodeImage(imageData);
        tileWidth = image.getWidth();
        tileHeight = image.getHeight();
        centerX = tileX * tileWidth + tileWidth / 2;
        centerY = tileY * tileHeight + tileHeight / 2;
        bounds = new BoundingBox();
        bounds.includePosition(pixelToGeo(0, 0));
        bounds.includePosition(pixelToGeo(tileWidth, tileHeight));
    }

    /**
     * The center is the tile's middle pixel in whole-map coordinates, and the bounds span the
     * top-left and bottom-right corners; 256-pixel tiles at tileX 2, tileY 1 center at 640, 384.
     */
    protected void setImage(SpeedSample image) {
        this.image = image;

        tileWidth = image.getWidth();
        tileHeight = image.getHeight();
        centerX = tileX * tileWidth + tileWidth / 2;
        centerY = tileY * tileHeight + tileHeight / 2;
        bounds = new BoundingBox();
        bounds.includePosition(pixelToGeo(0, 0));
        bounds.includePosition(pixelToGeo(tileWidth, tileHeight));
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public int getTileHeight() {
        return tileHeight;
    }

    /**
     * After release writeTo cannot run, since it needs imageData.
     */
    public void release() {
        image = null;
        bounds = null;
        imageData = null;
    }

    @Override
    public int evaluate(Object obj, int evaluationType) {
        MapTile tile = (MapTile) obj;
        return tile.time > time ? 1 : (tile.time < time ? -1 : 0);
    }

    /**
     * Takes the log of (sin + 1) / cos of the latitude, converts it to degrees and scales by
     * pixPerLon; latitude 0 gives 0.
     */
    public static int latToTileY(float lat, float pixPerLon) {
        double a = Math.toRadians(lat);
        double b = Services.mathUtil.log((Math.sin(a) + 1.0d) /
                Math.cos(a));

        return (int) (Math.toDegrees(b) * ((double) pixPerLon));
    }

    /**
     * Maps a tile pixel to whole-map coordinates, flipping y so it grows upward, then gives
     * longitude by division and latitude through exp and atan. With 256-pixel tiles centered at
     * 640, 384, pixel 0, 0 becomes map point 512, 512, which at pixPerLon 100 is longitude 5.12.
     */
    protected GeoPoint pixelToGeo(int x, int y) {
        y = centerY - y + tileHeight / 2;
        x = x + centerX - tileWidth / 2;

        float lon, lat;
        lon = (float) x / pixPerLon;
        double latRad = Math.toRadians(y) / (double) pixPerLon;
        lat = (float) Services.mathUtil.exp(latRad);
        lat = (float) Math.toDegrees(Services.mathUtil.atan((double) lat) * 2.0D
                - Math.PI / 2);
        return new GeoPoint(lat, lon);
    }

    /**
     * Same latitude conversion as pixelToGeo, for a y already in whole-map coordinates.
     */
    public static float yToLat(float y, float pixPerLon) {
        double latRad = Math.toRadians(y) / (double) pixPerLon;
        float lat = (float) Services.mathUtil.exp(latRad);
        lat = (float) Math.toDegrees(Services.mathUtil.atan((double) lat) * 2.0D
                - Math.PI / 2);
        return lat;
    }

    /**
     * The cast truncates toward zero: 2.5 times 3.3 gives 8.
     */
    public static int scaleToInt(float quantity, float scale) {
        return (int) (quantity * scale);
    }

    /**
     * Float division; a b of zero gives infinity or NaN, not an exception.
     */
    public static float ratio(float a, float b) {
        return a / b;
    }

    /**
     * Longitude and latitude are written as truncated degrees times 100,000; imageData must be
     * non-null.
     */
    public void writeTo(DataWriter dos) throws IOException {
        dos.writeFloat(pixPerLon);
        dos.writeInt(tileX);
        dos.writeInt(tileY);
        dos.writeInt((int) (this.lon * 100000f));
        dos.writeInt((int) (this.lat * 100000f));
        dos.writeBoolean(this.complete);
        dos.writeLong(this.createdAt);
        dos.writeLong(this.modifiedAt);
        dos.writeInt(this.imageData.length);
        dos.write(this.imageData);
    }

    @Override
    public String toString() {
        return "pixPerLon: " + pixPerLon + " tileX: " + tileX
                + " tileY: " + tileY;
    }
}
