/*
 * Holds four route option fields with two binary forms: a constructor reading them in a fixed
 * order, and a read/visit pair that prefixes each string with a presence flag.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;

public class RouteOptions implements RouteProvider {
	public boolean enabled;
	public String label;
	public String address;
	public String description;

	public RouteOptions() {
	}

	/**
	 * Order here (label, address, description) differs from read, which takes description,
	 * address, label.
	 */
	public RouteOptions(DataReader in) throws IOException {
		enabled = in.readBoolean();
		label = in.readTinyString();
		address = in.readString();
		description = in.readString();

	}

	@Override
	public RouteProvider read(DataReader r) throws IOException {
		enabled = r.readBoolean();
		if (r.readBoolean()) {
			description = r.readString();
		}
		if (r.readBoolean()) {
			address = r.readString();
		}
		if (r.readBoolean()) {
			label = r.readTinyString();
		}
		return this;
	}

	@Override
	public void visit(DataWriter bus) throws IOException {
		bus.writeBoolean(enabled);
		// Null or empty strings are written as absent; read then leaves the field as it was.
		if (description != null && description.length() > 0) {
			bus.writeBoolean(true);
			bus.writeShortString(description);
		} else {
			bus.writeBoolean(false);
		}
		if (address != null && address.length() > 0) {
			bus.writeBoolean(true);
			bus.writeShortString(address);
		} else {
			bus.writeBoolean(false);
		}
		if (label != null && label.length() > 0) {
			bus.writeBoolean(true);
			bus.writeByteString(label);
		} else {
			bus.writeBoolean(false);
		}
	}
}
