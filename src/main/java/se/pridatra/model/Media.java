/*
 * Holds a media entry that arrives in two byte layouts. The constructor parses the compact form,
 * where the icon is an index into a shared icon list and an optional payload follows. read and
 * visit handle a layout with a presence flag before each string and the icon encoded inline
 * through Services.imageFactory. The payload is not part of the read/visit layout.
 */
package se.pridatra.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.support.Services;
import se.pridatra.util.SpeedSample;

/* 
 * Media item with title, subtitle, icon, url, key and payload.
 */

public class Media implements RouteProvider {
	private String title = null;

	private String subtitle = null;

	private SpeedSample icon = null;

	private String url = null;
	
	private String key = null;

	public byte kind = -1;

	private byte[] payload = null;

	/** Reads a media item, resolving its icon index against the given icons. */
	public Media(final DataReader in, final Vector icons) throws IOException {
		title = in.readTinyString();
		subtitle = in.readTinyString();
		url = in.readTinyString();
		key = in.readString();
		byte mediaIcon = in.readByte();
		// -1 marks no icon; any other index must lie inside icons or elementAt throws.
		if (mediaIcon != -1) {
			icon = (SpeedSample) icons.elementAt(mediaIcon);
		}
		kind = (byte) in.readByte();

		int len = in.readVariableInt();
		// -1 means no payload; any other negative length makes readBytes throw.
		if (len != -1) {
			payload = readBytes(in, len);
		}

	}

	/** Reads the given number of bytes, growing the buffer as data arrives. */
	private static byte[] readBytes(final DataReader input, final int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid length " + length);
		}
		// Reads in chunks of at most 8192 bytes, so a large declared length only allocates as data
		// actually comes; 20000 bytes arrive as 8192, 8192 and 3616.
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			if (remaining < chunk.length) {
				chunk = new byte[remaining];
			}
			input.readFullyInto(chunk);
			buffer.write(chunk, 0, chunk.length);
			remaining -= chunk.length;
		}
		return buffer.toByteArray();
	}

	public Media() {}

	public String getKey() {
		return key;
	}

	public SpeedSample getIcon() {
		return icon;
	}

	public byte[] getPayload() {
		return payload;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		return getSubtitle();
	}

	@Override
	public RouteProvider read(DataReader input) throws IOException {
		if (input.readBoolean()) {
			title = input.readTinyString();
		}
		if (input.readBoolean()) {
			subtitle = input.readTinyString();
		}
		int iconLength = input.readInt();
		// Zero is what visit writes for a missing icon, so only positive lengths are decoded.
		if (iconLength > 0) {
			byte[] b = readBytes(input, iconLength);
			icon = Services.imageFactory.decode(b);
		}

		if (input.readBoolean()) {
			url = input.readTinyString();
		}
		if (input.readBoolean()) {
			key = input.readString();
		}
		kind = (byte) input.readByte();

		return this;
	}

	@Override
	public void visit(DataWriter out) throws IOException {
		// Empty strings are written as absent, so they read back as null; each write/read pair
		// must stay matched, with byte strings read as tiny strings and the key's short string
		// read by readString.
		if (title != null && title.length() > 0) {
			out.writeBoolean(true);
			out.writeByteString(title);
		} else {
			out.writeBoolean(false);
		}
		if (subtitle != null && subtitle.length() > 0) {
			out.writeBoolean(true);
			out.writeByteString(subtitle);
		} else {
			out.writeBoolean(false);
		}
		if (icon != null) {
			byte[] b = Services.imageFactory.encode(icon);
			out.writeInt(b.length);
			out.write(b, 0, b.length);
		} else {
			out.writeInt(0);
		}

		if (url != null && url.length() > 0) {
			out.writeBoolean(true);
			out.writeByteString(url);
		} else {
			out.writeBoolean(false);
		}
		if (key != null && key.length() > 0) {
			out.writeBoolean(true);
			out.writeShortString(key);
		} else {
			out.writeBoolean(false);
		}
		out.writeByte(kind);
	}

}
