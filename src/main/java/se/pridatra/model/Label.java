/*
 * Reads a name and then a count from a DataReader, in that order, and exposes only the name.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.request.DataReader;

/**
 * A named label with a count.
 */
public class Label {
	private String name;
	private int count;

	public Label(final DataReader input) throws IOException {
		name = input.readTinyString();
		count = input.readInt();
	}

	public String getName() {
		return name;
	}
}
