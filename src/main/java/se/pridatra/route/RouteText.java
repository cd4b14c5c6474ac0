package se.pridatra.route;

import java.io.IOException;

import se.pridatra.request.DataReader;

public class RouteText {
		
	String text;
	int fromIndex;
	int toIndex;
	int flags;
	
	
	/**
	 * @return Returns the text.
	 */
	public String getText() {
		return text;
	}
	/**
	 * @return Returns the fromIndex.
	 */
	public int getFromIndex() {
		return fromIndex;
	}
	/**
	 * @return Returns the toIndex.
	 */
	public int getToIndex() {
		return toIndex;
	}
	/**
	 * @return Returns the flags.
	 */
	public int getFlags() {
		return flags;
	}

	
	public RouteText(String text) {
		this.text = text;
	}
	
	/**
	 * With a null reader the indices and flags stay 0.
	 */
	public RouteText(String text, DataReader reader) throws IOException {
		this.text = text;
		if (reader != null) {
			this.fromIndex = reader.readInt();
			this.toIndex = reader.readInt();
			this.flags = reader.readInt();
		}
	}
}
