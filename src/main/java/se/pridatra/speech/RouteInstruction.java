/*
 * Route maneuver at a point, carrying its text, codes, road names, announcement distance,
 * priority, length and page. The constructor normalises turn codes and expands the first %J
 * placeholder in the text from the string table.
 */
package se.pridatra.speech;

import se.pridatra.model.Page;
import se.pridatra.support.Services;

public class RouteInstruction extends Point {
	
	public String text = null;
	public byte type = 0;
	
	public short turnCode = 0;
	public short extra = 0;
	public String[] roadNames = null;
	public short announceDistance = 2000;
	public short priority = 0;
	public int lengthMeters = 0;
	public Page location = null;
	public MediaChunk marker = null;
	public JunctionView details = null;
	public int offset = 0;
	public int index = -1;
	
	public RouteInstruction(int longitude, int latitude, String action, int type, 
			int turnCode, int extra, String[] roadNames, int distance, 
			int priority, int lengthMeters, Page location) {
		super(longitude, latitude, distance);
		// Turn code 0 is stored as 1 and 4 as 5; other codes are kept.
		if (turnCode == 0) {
			turnCode = 1;
		} 
		else if (turnCode == 4) {
			turnCode = 5;
		}
		this.text = action;
		this.type = (byte) type;
		this.turnCode = (short) turnCode;
		this.extra = (short) extra;
		this.roadNames = roadNames;
		this.priority = (short) priority;
		this.lengthMeters = lengthMeters;
		this.location = location;
		int junction;
		if (action != null) {
			junction = action.indexOf("%J");
		} else {
			junction = -1;
		}
		// replace the "%J" placeholder with the capitalized junction text
		if (junction > -1) {
			// Only the first %J is replaced, and table entry 391 must be non-empty for charAt(0);
			// with an entry "exit", "Take %J 12" becomes "Take Exit  12" because a space is always
			// added after the entry.
			StringBuffer distText = new StringBuffer();
			String junctionText = Services.stringTable.getString(391);
			distText.append(action.substring(0, junction))
				.append(Character.toUpperCase(junctionText.charAt(0)))
				.append(junctionText.substring(1))
				.append(' ')
				.append(action.substring(junction + 2));
			this.text = distText.toString();
		}
	}

	public void setRoadNames(String[] roadNames, int distance) {
		this.roadNames = roadNames;
		// The distance is narrowed to short, so values above 32767 wrap.
		this.announceDistance = (short) distance;
	}

	@Override
	public void clear() {
		super.clear();
		this.text = null;
		// Each name in the array is cleared before the reference is dropped, so any other holder
		// of the same array also sees nulls.
		if (roadNames != null) {
			for (int i = 0; i < roadNames.length; i++) {
				roadNames[i] = null;
			}
			roadNames = null;
		}
	}
	@Override
	public boolean equals(Object other) {
		return super.equals(other);
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
