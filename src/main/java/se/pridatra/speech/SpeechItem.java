/*
 * Speech clip identified by a string id, holding optional media bytes and the route distances at
 * which it is requested; the largest distance added is kept in the inherited position.
 */
package se.pridatra.speech;

import java.util.Vector;

public class SpeechItem extends JunctionBase {
	private String speechId;
	private byte[] data;
	private int count = 0;
	private Vector distances = new Vector();
	
	public boolean hasMedia() {
		return data != null;
	}
	
	@Override
	public void clearMedia() {
		data = null;
	}
	
	public byte[] getText() {
		return data;
	}
	
	@Override
	public void loadMedia(byte[] mediaData) {
		data = mediaData;
	}
	
	public SpeechItem(String id) {
		speechId = id;
	}

	@Override
	public String getId() {
		return speechId;
	}
	
	public void addDistance(int d) {
		distances.addElement(new Integer(d));
		if (position < d) position = d;
	}
	
	/**
	 * Returns the first stored distance at or beyond d in insertion order, not the nearest: after
	 * adding 500 then 200, nextDistance(100) gives 500. Returns -1 when none qualifies.
	 */
	public int nextDistance(int d) {
		for (int i = 0; i < distances.size(); i++) {
			int distance = ((Integer) distances.elementAt(i)).intValue();
			if (distance >= d) {
				return distance;
			}
		}
		return -1;
	}
	
	@Override
	public String toString() {
		return new StringBuffer()
			.append("Speech: id=")
			.append(speechId)
			.append(" requested=")
			.append(requested)
			.append(" hasMedia=")
			.append(hasMedia())
			.toString();
	}


}
