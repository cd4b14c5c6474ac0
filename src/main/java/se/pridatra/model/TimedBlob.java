/*
 * Holds a byte payload stamped with the current time in whole seconds and a flag, and reads or
 * writes it as int time, boolean flag, short length, then the bytes.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;

public class TimedBlob {

	public byte kind;
	public int timestamp;
	public boolean flag;
	public byte[] bytes;

	public TimedBlob(byte[] bytes, boolean flag) {
		super();
		this.timestamp = (int) (System.currentTimeMillis() / 1000L);
		this.bytes = bytes;
		this.flag = flag;
	}

	public TimedBlob(DataReader reader) throws IOException {
		super();
		this.timestamp = reader.readInt();
		this.flag = reader.readBoolean();
		int length = reader.readShort();
		if (length < 0) throw new IOException("Invalid length: " + length);
		this.bytes = new byte[length];
		reader.readFullyInto(this.bytes);
	}

	public void visit(DataWriter writer) throws IOException {
		writer.writeInt(this.timestamp);
		writer.writeBoolean(this.flag);
		writer.writeShort(this.bytes.length);
		writer.write(this.bytes);
	}

	public byte getType() {
		// The first payload byte gives the type, so an empty payload throws here.
		return this.bytes[0];
	}
}
