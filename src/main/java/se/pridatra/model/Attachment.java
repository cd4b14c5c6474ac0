/*
 * Holds one attachment's title, icon, caption and note in two formats. The wire constructor reads
 * strings and an index into a shared icon table. read and visit store a standalone copy in which
 * every string is optional and the icon travels as encoded image bytes.
 */
package se.pridatra.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.support.Services;
import se.pridatra.util.SampleNode;

public class Attachment implements RouteProvider {

    public String title = null;
    public SampleNode icon = null;
    public String caption = null;
    public String note = null;

    public Attachment() {
    }

    /**
     * With an icons table, the index must fall inside it or IOException is thrown; with null icons
     * the index is read and dropped, leaving icon null.
     */
    public Attachment(DataReader reader, SampleNode[] icons) throws IOException {
        this.title = reader.readTinyString();
        int iconIndex = reader.read();
        if(icons != null) {
            if(iconIndex < 0 || iconIndex >= icons.length) {
                throw new IOException("icon index " + iconIndex);
            }
            this.icon = icons[iconIndex];
        }

        this.caption = reader.readTinyString();
        this.note = reader.readTinyString();
    }

    @Override
    public RouteProvider read(DataReader reader) throws IOException {
        // Field order is caption, icon, title, note, as in visit; each string is read only when
        // its flag is true.
        if(reader.readBoolean()) {
            this.caption = reader.readTinyString();
        }

        // A zero length means no icon and leaves any existing icon in place.
        int length = reader.readInt();
        if(length > 0) {
            byte[] bytes = readBytes(reader, length);
            this.icon = new SampleNode(Services.imageFactory.decode(bytes));
        }

        if(reader.readBoolean()) {
            this.title = reader.readTinyString();
        }

        if(reader.readBoolean()) {
            this.note = reader.readTinyString();
        }

        return this;
    }

    @Override
    public void visit(DataWriter writer) throws IOException {
        // A null or empty string writes only a false flag, so read leaves that field unchanged
        // rather than setting an empty string.
        if(this.caption != null && this.caption.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(this.caption);
        } else {
            writer.writeBoolean(false);
        }

        if(this.icon != null) {
            byte[] bytes = Services.imageFactory.encode(this.icon.sample);
            writer.writeInt(bytes.length);
            writer.write(bytes, 0, bytes.length);
        } else {
            writer.writeInt(0);
        }

        if(this.title != null && this.title.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(this.title);
        } else {
            writer.writeBoolean(false);
        }

        if(this.note != null && this.note.length() > 0) {
            writer.writeBoolean(true);
            writer.writeByteString(this.note);
        } else {
            writer.writeBoolean(false);
        }

    }

    @Override
    public String toString() {
        // Returns null when no title was set.
        return this.title;
    }

    /**
     * Same chunked copy as in Advertisement: exactly length bytes, at most 8192 at a time, with
     * the last chunk sized to the remainder.
     */
    private static byte[] readBytes(DataReader reader, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[Math.min(length, 8192)];
        int remaining = length;
        while(remaining > 0) {
            if(remaining < chunk.length) {
                chunk = new byte[remaining];
            }
            reader.readFullyInto(chunk);
            out.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
        }
        return out.toByteArray();
    }

}
