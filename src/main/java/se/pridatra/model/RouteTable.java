/*
 * Parses a byte block that holds a table of SpeedSamples followed by route tables referring to
 * those samples by index. parseAll decodes each sample directly from the raw array at a tracked
 * offset while the reader skips the same bytes. It then builds each table through the private
 * constructor.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.request.DataReader;
import se.pridatra.support.Services;
import se.pridatra.util.SpeedSample;

public class RouteTable {

    public int kind = 0;
    public int startIndex = -1;
    public int endIndex = -1;
    public String title = null;
    public String subtitle = null;
    public String summary = null;
    public String link = null;
    public boolean enabled = false;
    public SpeedSample primaryRef = null;
    public SpeedSample secondaryRef = null;

    /**
     * Reads one table in fixed order; each sample index is -1 for none, or must index samples,
     * else IOException.
     */
    private RouteTable(DataReader reader, SpeedSample[] samples) throws IOException {
        this.kind = reader.readShort();
        this.startIndex = reader.readInt();
        this.endIndex = reader.readInt();
        this.title = reader.readTinyString();
        this.subtitle = reader.readTinyString();
        this.summary = reader.readTinyString();
        this.link = reader.readTinyString();
        this.enabled = reader.readBoolean();
        byte primaryIndex = reader.readByte();
        byte secondaryIndex = reader.readByte();
        if(primaryIndex < -1 || primaryIndex >= samples.length
                || secondaryIndex < -1 || secondaryIndex >= samples.length) {
            throw new IOException("sample index out of range");
        }
        this.primaryRef = primaryIndex == -1 ? null : samples[primaryIndex];
        this.secondaryRef = secondaryIndex == -1 ? null : samples[secondaryIndex];
    }

    public static RouteTable[] parseAll(byte[] data) throws IOException {
        DataReader reader = new DataReader(data, false);
        int sampleCount = reader.read();
        if(sampleCount < 0) {
            throw new IOException("sample count " + sampleCount);
        }
        SpeedSample[] samples = new SpeedSample[sampleCount];
        // position of the next sample within the raw data, after the count byte
        int offset = 1;

        // offset must track the reader's position: 1 byte for the count, then 2 for each length
        // plus the sample's bytes. E.g. a first length of 10 parses data[3..13) and leaves offset
        // at 13.
        for(int i = 0; i < sampleCount; ++i) {
            int length = reader.readShort();
            // Rejects a negative length or one that runs past the end of data.
            if(length < 0 || offset + 2 + length > data.length) {
                throw new IOException("sample length " + length);
            }
            offset += 2;
            samples[i] = Services.imageFactory.parseItemRange(data, offset, length);
            skipFully(reader, length);
            offset += length;
        }

        int tableCount = reader.read();
        if(tableCount < 0) {
            throw new IOException("table count " + tableCount);
        }
        RouteTable[] tables = new RouteTable[tableCount];

        for(int i = 0; i < tables.length; ++i) {
            tables[i] = new RouteTable(reader, samples);
        }

        return tables;
    }

    /**
     * Repeats skip until count bytes are consumed; a skip returning 0 or less throws instead of
     * looping forever.
     */
    private static void skipFully(DataReader reader, int count) throws IOException {
        long total = (long)count;

        long skipped;
        for(long done = 0L; done < total; done += skipped) {
            skipped = reader.skip(total - done);
            if(skipped <= 0L) {
                throw new IOException("skipped " + skipped);
            }
        }

    }
}
