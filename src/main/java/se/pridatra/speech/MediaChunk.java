/*
 * Holds a media byte array and a short priority; DriveRoute.read creates copies that share the
 * bytes with a reduced priority.
 */
package se.pridatra.speech;

public class MediaChunk {

    private byte[] data;
    private short priority;

    public byte[] getData() {
        return this.data;
    }

    public short getPriority() {
        return this.priority;
    }

    public MediaChunk(byte[] data, short value) {
        this.data = data;
        this.priority = value;
    }
}
