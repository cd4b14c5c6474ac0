/*
 * Builds a problem report whose required fields depend on its type, checks them with isValid and
 * serializes them with write. Types 1 and 2 send the text of a label chosen by subLabelIndex from
 * static arrays filled from Services.stringTable when the class loads. initLabels refills those
 * same arrays in place, which changes the text that later writes send. write needs a position to
 * be set and emits type, coordinates, type-specific data and message in that order.
 */
package se.pridatra.model;

import java.io.IOException;

import se.pridatra.core.Settings;
import se.pridatra.request.DataWriter;
import se.pridatra.support.Services;
import se.pridatra.support.Timestamp;

/**
 * A report of a problem at a given position.
 */
public class Report {
	private final int id;

	/** Report type: 0, 1 or 2. */
	private final int type;

	/** Value written for type 0 reports. */
	private int value = -1;

	private int labelIndex = -1;

	/** Label index used by type 1 and 2 reports, -1 when not set. */
	private int subLabelIndex = -1;

	private GeoPoint position = null;

	/** Must not be empty for type 2 reports. */
	private String message = null;

	private Timestamp timeStamp = null;

	/** Whether the report has been sent. */
	private boolean sent = false;

	/** The server's answer for this report once sent, -1 before. */
	private int status = -1;

	/**
	 * Indices 0 to 7 are valid as subLabelIndex for type 2 reports.
	 */
	public static String[] SUBTYPE_LABELS = new String[] { Services.stringTable.getString(1133),
			Services.stringTable.getString(1134),
			Services.stringTable.getString(1135),
			Services.stringTable.getString(1136),
			Services.stringTable.getString(1137),
			Services.stringTable.getString(1138),
			Services.stringTable.getString(1139),
			Services.stringTable.getString(1140),
	};
	/**
	 * Indices 0 to 2 are valid as subLabelIndex for type 1 reports.
	 */
	public static String[] TYPE1_LABELS = new String[] { Services.stringTable.getString(1130),
			Services.stringTable.getString(1131),
			Services.stringTable.getString(1132),
	};

	public static String[] NUMBER_LABELS;
	static {
		// Holds 27 strings stepping by 5, from "0" up to "130" (26 * 5).
		NUMBER_LABELS = new String[27];
		for (int i = 0; i < 27; i++) {
			NUMBER_LABELS[i] = Integer.toString(i * 5);
		}
	}

	/**
	 * Reloads the labels from the string table.
	 */
	public static void initLabels(){
		SUBTYPE_LABELS[0] =  Services.stringTable.getString(1133);
		SUBTYPE_LABELS[1] = Services.stringTable.getString(1134);
		SUBTYPE_LABELS[2] = Services.stringTable.getString(1135);
		SUBTYPE_LABELS[3] = Services.stringTable.getString(1136);
		SUBTYPE_LABELS[4] = Services.stringTable.getString(1137);
		SUBTYPE_LABELS[5] = Services.stringTable.getString(1138);
		SUBTYPE_LABELS[6] = Services.stringTable.getString(1139);
		SUBTYPE_LABELS[7] = Services.stringTable.getString(1140);
		TYPE1_LABELS[0] = Services.stringTable.getString(1130);
		TYPE1_LABELS[1] = Services.stringTable.getString(1131);
		TYPE1_LABELS[2] = Services.stringTable.getString(1132);

	}

	/**
	 * Only id and type are fixed here; every other field keeps its -1, null or false default until
	 * set.
	 */
	public Report(int id, int type) {
		this.id = id;
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Timestamp getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Timestamp timeStamp) {
		this.timeStamp = timeStamp;
	}

	public GeoPoint getPosition() {
		return position;
	}

	public void setPosition(GeoPoint position) {
		this.position = position;
	}

	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Only reports with a message are sent.
	 */
	public boolean hasComment() {
		// Trimming makes a message of only spaces count as empty.
		return message != null && message.trim().length() > 0;
	}

	public int getLabelIndex() {
		return labelIndex;
	}

	public void setLabelIndex(int labelIndex) {
		this.labelIndex = labelIndex;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getSubLabelIndex() {
		return subLabelIndex;
	}

	public void setSubLabelIndex(int subLabelIndex) {
		this.subLabelIndex = subLabelIndex;
	}

	@Override
	public String toString() {
		return "Report{" +
				"id:" + id +
				", type:" + type +
				", position:" + position +
				", message:" + message +
				", timeStamp:" + timeStamp +
				", sent?" + sent +
				'}';
	}

	public boolean isValid(){
		// Type 0 needs a value, type 1 a label index, and type 2 a label index plus a non-blank
		// message; any other type passes here, though write throws for it.
		if (type == 0 ){
			return value != -1;
		}
		else if (type == 1) {
			return subLabelIndex !=-1;
		}
		else if (type == 2 ){
			return subLabelIndex != -1 && message != null && message.trim().length() > 0;
		}
		else
			return true;
	}


	/**
	 * Writes the report to the given output.
	 * @param output
	 * @throws IOException
	 */
	public void write(DataWriter output) throws IOException {
		output.writeShort(this.getType());
		// Throws NullPointerException if no position was set.
		output.writeInt(this.getPosition().getLatitudeMicro());
		output.writeInt(this.getPosition().getLongitudeMicro());

		// Special cases depending on type
		if (this.getType() == 0) {
			output.writeShort(this.getValue());
			// Writes 0 when imperial units are set in Settings and 1 otherwise.
			output.write((Settings.getInstance().isImperialUnits() ? 0 : 1));
		}
		else if (this.getType() == 1) {
			// Sends the label's current text rather than its index; an index outside the array,
			// including -1, throws ArrayIndexOutOfBoundsException.
			output.writeShortString(Report.TYPE1_LABELS[this.getSubLabelIndex()]);
		}
		else if (this.getType() == 2) {
			output.writeShortString(Report.SUBTYPE_LABELS[this.getSubLabelIndex()]);
		}
		else {
			throw new IllegalArgumentException( "Unknown report type " + this.getType() );
		}

		// Write the description
		output.writeShortString(this.getMessage());
	}

}
