/*
 * Holds one route step: labels, distance, and a start and end time and position. The constructor
 * parses a compact layout with times in whole seconds and integer coordinates. read and visit use
 * a layout that begins with a version byte, puts a presence flag before each optional string and
 * position, stores times as millisecond longs and ends with the type. The two layouts order the
 * fields differently.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.support.Services;
import se.pridatra.support.Timestamp;

public class Step implements RouteProvider {

	public String name;

	public byte type;

	public String instruction;

	public String street;

	public float distance;

	public String description;

	public Timestamp startTime;

	public GeoPoint startPosition;

	public String reference;

	public Timestamp endTime;

	public GeoPoint endPosition;

	public Step() {
	}

	/** Reads a step; times are given in seconds. @throws IOException */
	public Step(DataReader inputStream) throws IOException {
		this.name = inputStream.readTinyString();
		this.type = inputStream.readByte();
		this.instruction = inputStream.readTinyString();
		this.street = inputStream.readTinyString();
		// Read as an int and widened to float.
		this.distance = inputStream.readInt();
		this.description = inputStream.readTinyString();
		// The 1000L multiply runs in long; in int arithmetic any count of seconds above 2147483
		// would overflow.
		this.startTime = Services.clock.fromMillis(inputStream.readInt() * 1000L);
		int latitude = inputStream.readInt();
		int longitude = inputStream.readInt();
		this.startPosition = new GeoPoint(latitude, longitude);
		this.reference = inputStream.readTinyString();
		this.endTime = Services.clock.fromMillis(inputStream.readInt() * 1000L);
		latitude = inputStream.readInt();
		longitude = inputStream.readInt();
		this.endPosition = new GeoPoint(latitude, longitude);
	}

	/** Loads this step from the stream. @throws IOException */
	@Override
	public RouteProvider read(DataReader input) throws IOException {
		/* Version number */
		input.readByte();

		// Field order here must match visit exactly; it differs from the constructor's order.
		if (input.readBoolean())
			street = input.readTinyString();
		distance = input.readFloat();
		if (input.readBoolean()) {
			description = input.readTinyString();
		}
		if (input.readBoolean()) {
			// Fields whose flag is false are left untouched, so in a fresh Step they stay null.
			startPosition = (GeoPoint) new GeoPoint().read(input);
		}
		// Millisecond values here, unlike the seconds read by the constructor.
		startTime = Services.clock.fromMillis(input.readLong());
		if (input.readBoolean()) {
			instruction = input.readTinyString();
		}
		if (input.readBoolean()) {
			name = input.readTinyString();
		}
		if (input.readBoolean()) {
			reference = input.readTinyString();
		}
		if (input.readBoolean()) {
			endPosition = (GeoPoint) new GeoPoint().read(input);
		}
		endTime = Services.clock.fromMillis(input.readLong());
		this.type = input.readByte();
		return this;
	}

	@Override
	public void visit(DataWriter output) throws IOException {
		/* Version tag */
		output.writeByte(0);
		// Empty strings are written as absent and so read back as null.
		if (street != null && street.length() > 0) {
			output.writeBoolean(true);
			output.writeByteString(street);
		} else {
			output.writeBoolean(false);
		}
		output.writeFloat(distance);
		if (description != null && description.length() > 0) {
			output.writeBoolean(true);
			output.writeByteString(description);
		} else {
			output.writeBoolean(false);
		}
		/* GeoPoint */
		if (startPosition != null) {
			output.writeBoolean(true);
			startPosition.visit(output);
		} else {
			output.writeBoolean(false);
		}
		// Times are written without a presence flag, so startTime and endTime must be set before
		// visit.
		output.writeLong(startTime.getMillis());
		if (instruction != null && instruction.length() > 0) {
			output.writeBoolean(true);
			output.writeByteString(instruction);
		} else {
			output.writeBoolean(false);
		}
		if (name != null && name.length() > 0) {
			output.writeBoolean(true);
			output.writeByteString(name);
		} else {
			output.writeBoolean(false);
		}
		if (reference != null && reference.length() > 0) {
			output.writeBoolean(true);
			output.writeByteString(reference);
		} else {
			output.writeBoolean(false);
		}
		/* GeoPoint */
		if (endPosition != null) {
			output.writeBoolean(true);
			endPosition.visit(output);
		} else {
			output.writeBoolean(false);
		}
		output.writeLong(endTime.getMillis());
		// type is written last here, while the constructor reads it second.
		output.writeByte(type);
	}

}
