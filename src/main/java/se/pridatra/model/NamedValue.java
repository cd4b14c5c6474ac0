/*
 * Pairs a display name with an id, read and written as two short strings; equality compares ids
 * only, and toString shows the name.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;

public class NamedValue {
	public String name;
	public String id;

	public NamedValue(DataReader reader) throws IOException {
		name = reader.readTinyString();
		id = reader.readTinyString();
	}

	public void writeTo(DataWriter writer) throws IOException {
		writer.writeByteString(name);
		writer.writeByteString(id);
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object rhs) {
		if (rhs instanceof NamedValue) {
			return ((NamedValue) rhs).id.equals(id);
		} else {
			return false;
		}
	}

	/**
	 * Constant hash stays consistent with id-based equals.
	 */
	@Override
	public int hashCode() {
		return 42;
	}
}
