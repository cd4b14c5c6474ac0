/*
 * Keeps a flat array of latitude and longitude pairs plus segments that copy selected pairs by
 * index. One constructor takes the pairs as given, the other decodes them as running sums of
 * packed deltas scaled by 100000; both then read the segment list.
 */
package se.pridatra.speech;

import java.io.IOException;

import se.pridatra.request.DataReader;

public class ElevationProfile {

    public float[][] segments;
    public float[] points;

    /**
     * The array is kept as given; segments hold copies of its values.
     */
    protected ElevationProfile(float[] coords, DataReader reader) throws IOException {
        this.points = coords;
        this.readSegments(reader);
    }

    // Each segment lists indexes into the shared coordinate pairs.
    private void readSegments(DataReader reader) throws IOException {
        int count = reader.read();
        if (count < 0) {
            throw new IOException("Invalid segment count");
        }
        this.segments = new float[count][];
        for (int i = 0; i < count; ++i) {
            int length = reader.read();
            if (length < 0) {
                throw new IOException("Invalid segment length");
            }
            float[] data = new float[length * 2];
            this.segments[i] = data;
            int dstIndex = 0;
            for (int k = 0; k < length; ++k) {
                // Each index selects a pair; index 3 copies coords[6] and coords[7], and indexes
                // beyond the array are rejected.
                int offset = reader.read() * 2;
                float[] coords = this.points;
                if (offset < 0 || offset + 1 >= coords.length) {
                    throw new IOException("Invalid segment index");
                }
                data[dstIndex++] = coords[offset];
                data[dstIndex++] = coords[offset + 1];
            }
        }
    }

    public ElevationProfile(int baseLat, int baseLon, int length, DataReader reader) throws IOException {
        this.points = new float[length * 2];
        int outIndex = 0;
        for (int i = 0; i < length; ++i) {
            // Each delta is added to the previous value; example: 5930000 + 25 gives 5930025,
            // stored as 59.30025.
            int lat = baseLat + reader.readPackedInt();
            int lon = baseLon + reader.readPackedInt();
            float[] coords = this.points;
            coords[outIndex++] = (float) lat / 100000.0f;
            coords[outIndex++] = (float) lon / 100000.0f;
            baseLat = lat;
            baseLon = lon;
        }
        this.readSegments(reader);
    }
}
