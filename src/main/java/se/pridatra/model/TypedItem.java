/*
 * Extends Page with a payload node, a rating, three optional strings and a copy of the owning
 * itinerary's mode. There are two input paths. The constructor reads a fixed field order using a
 * SampleNode table and a live owner, while read adds optional fields after Page's own format,
 * matching what visit writes. getOwnerModifiers prefers the live owner's mode over the stored
 * copy, which read restores from the stream.
 */
package se.pridatra.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.support.Services;
import se.pridatra.util.Tokenizer;
import se.pridatra.util.SampleNode;

public class TypedItem extends Page implements RouteProvider {

	private Itinerary owner2 = null;
	private SampleNode payload = null;
	public boolean enabled3 = false;
	private Rating annotations = null;
	private String signature = null;
	private String sourceName = null;
	private String genericSignature = null;
	private int ownerModifiers = 0;

	public TypedItem() {
		super();
		this.flags = 0;
	}

	public TypedItem(Itinerary owner, DataReader reader, SampleNode[] animalMap) throws IOException {
		super();
		this.owner2 = owner;
		// The owner's mode is copied now, so owner must not be null.
		this.ownerModifiers = owner.mode;
		readFields(reader, animalMap);
	}

	private void readFields(DataReader reader, SampleNode[] beverageMap) throws IOException {
		// The boolean is inverted: true gives flags 0 and false gives 1.
		flags = reader.readBoolean() ? (byte) 0 : (byte) 1;
		alias = reader.readString();
		String disputedName = reader.readTinyString();
		// Name, description and title are overwritten only when the stream holds a non-null value.
		if (disputedName != null) name = disputedName;
		int payloadIndex = reader.read();
		// Without a map the index is read and discarded, and payload stays null.
		if (beverageMap != null) {
			if (payloadIndex < 0 || payloadIndex >= beverageMap.length)
				throw new IOException("Invalid payload index: " + payloadIndex);
			payload = beverageMap[payloadIndex];
		}
		// These two strings are read only to advance the stream.
		reader.readTinyString();
		reader.readTinyString();
		String spirits = reader.readTinyString();
		if (spirits != null) description = spirits;
		// A short is read, but only its low byte is kept in type.
		type = (byte) reader.readShort();
		String bloodType = reader.readTinyString();
		if (bloodType != null) title = bloodType;
		label = reader.readString();
		if (reader.readBoolean()) {
			content = new Address(reader);
		}
		if (reader.readBoolean()) {
			int lat = reader.readInt();
			int lon = reader.readInt();
			this.location = new GeoPoint(lat, lon);
		}
		this.enabled3 = reader.readBoolean();
		if (reader.readBoolean()) {
			this.annotations = new Rating(reader);
		}
		this.signature = reader.readString();
		this.sourceName = reader.readTinyString();
		this.genericSignature = reader.readString();
		this.tag = reader.readTinyString();
		readChildren(reader);
	}

	@Override
	public RouteProvider read(DataReader reader) throws IOException {
		// Page's fields come first. The optional fields follow in the same order visit writes
		// them, a field with a false presence flag keeps its current value, and owner2 is left
		// unchanged.
		super.read(reader);

		int plen = reader.readInt();
		if (plen > 0) {
			byte[] payload = readBytes(reader, plen);
			this.payload = new SampleNode(Services.imageFactory.decode(payload));
		}

		if (reader.readBoolean()) {
			this.signature = reader.readString();
		}

		if (reader.readBoolean()) {
			this.annotations = (Rating) new Rating().read(reader);
		}

		if (reader.readBoolean()) {
			this.sourceName = reader.readTinyString();
		}

		if (reader.readBoolean()) {
			this.genericSignature = reader.readTinyString();
		}

		// This stored mode is what getOwnerModifiers returns while no owner is set.
		this.ownerModifiers = reader.readInt();
		return this;
	}

	private static byte[] readBytes(DataReader reader, int length) throws IOException {
		if (length < 0) throw new IOException("Invalid length: " + length);
		int chunkSize = Math.min(length, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			byte[] part = n == chunk.length ? chunk : new byte[n];
			reader.readFullyInto(part);
			out.write(part, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	@Override
	public void visit(DataWriter writer) throws IOException {
		super.visit(writer);

		// The payload is written as encoded image bytes after a length, with 0 meaning none.
		if (payload != null) {
			byte[] coord = Services.imageFactory.encode(payload.sample);
			writer.writeInt(coord.length);
			writer.write(coord, 0, coord.length);
		} else {
			writer.writeInt(0);
		}

		// An empty string is written as absent, so after read the field keeps its previous value
		// rather than becoming empty.
		if (this.signature != null && this.signature.length() > 0) {
			writer.writeBoolean(true);
			writer.writeShortString(this.signature);
		} else {
			writer.writeBoolean(false);
		}

		if (this.annotations != null) {
			writer.writeBoolean(true);
			annotations.visit(writer);
		} else {
			writer.writeBoolean(false);
		}

		if (this.sourceName != null && this.sourceName.length() > 0) {
			writer.writeBoolean(true);
			writer.writeByteString(this.sourceName);
		} else {
			writer.writeBoolean(false);
		}

		if (this.genericSignature != null && this.genericSignature.length() > 0) {
			writer.writeBoolean(true);
			writer.writeByteString(this.genericSignature);
		} else {
			writer.writeBoolean(false);
		}

		writer.writeInt(this.ownerModifiers);
	}

	@Override
	public SampleNode getExtra() {
		return this.payload;
	}

	public int getOwnerModifiers() {
		// A live owner wins, so later changes to its mode show through.
		return owner2 == null ? ownerModifiers : owner2.mode;
	}

	@Override
	public Rating getOwner() {
		return annotations;
	}

	public void setOwner(Itinerary owner) {
		this.owner2 = owner;
		this.ownerModifiers = owner.mode;
	}

	@Override
	public Vector getDefaultSections() {
		// Falls back to DEFAULT_SECTIONS only when signature is null; an empty signature is split
		// like any other.
		if (this.signature == null) return DEFAULT_SECTIONS;
		return Tokenizer.split(this.signature);
	}

	@Override
	public String getCaption() {
		return this.sourceName;
	}

	@Override
	public String getHint() {
		return this.genericSignature;
	}
	
	@Override
	public boolean equals(Object object) {
		return super.equals(object);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
