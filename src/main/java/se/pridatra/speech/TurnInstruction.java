/*
 * Turn maneuver that extends RouteInstruction with data read from a DataReader after the common
 * fields: optional elevation sub-segments, offsets, a name and, for some turn types, variant
 * values. The turn type packs a base type in bits 2 to 7 and a direction in the low two bits. The
 * other methods classify the base type and map it to an icon number.
 */
package se.pridatra.speech;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.model.Page;
import se.pridatra.request.DataReader;

public class TurnInstruction extends RouteInstruction {
	public SpeechItem speech = null;
	private int turnType = Integer.MIN_VALUE;
	public int count = 0;
	public int variantA = -1;
	public int variantB = -1;
	public Vector subSegments = null;
	public int subSegmentStart = 0;
	public String name = null;

	public int startOffset;
	public int endOffset;
	
	TurnInstruction(int positionLongitude, int positionLatitude,
			String text, int type, int turnCode, int extraCode, String[] rNames, 
			int positionOffset, int priority, int length, Page location,
			int turnTypeValue, DataReader reader) throws IOException {
		super(positionLongitude, positionLatitude, text, type, turnCode, extraCode, 
				rNames, positionOffset, priority, length, location);

		// Sub-segments are read until a count of 0 or less; the first one is preceded by a short
		// giving subSegmentStart.
		int numSubSegments = reader.read();
		while (numSubSegments > 0) {
			if (subSegments == null) {
				subSegments = new Vector();
				subSegmentStart = reader.readShort();
			}
			subSegments.addElement(new ElevationProfile(positionLongitude, positionLatitude, numSubSegments, reader));
			numSubSegments = reader.read();
		}
		// startOffset is a signed byte times 2, and endOffset is a read() value times 3.
		startOffset = reader.readByte() * 2;
		endOffset = reader.read() * 3;
		name = reader.readTinyString();
		turnType = turnTypeValue;
		// Base 32 carries one variant short and base 36 two, while other types read none, so this
		// choice must match the stream; 38, for example, is base 36 with direction 2.
		int dir = turnTypeValue & 0xfc;
		if (dir == 32) {
			variantA = reader.readShort();
		} else 	if (dir == 36) {
			variantA = reader.readShort();
			variantB = reader.readShort();
		}
	}
	
	public int baseType() {
		return turnType & 0xfc;
	}
	
	public boolean isTurnable() {
		int d = baseType(); 
		return !((d == 12) || (d == 56));
	}
	
	public boolean isNotExit() {
		return baseType() != 60;
	}
	
	public int getDirection() {
		return turnType & 3;
	}
	
	public boolean isRamp() {
		int d = baseType();
		return ((d == 20) 
				|| (d == 24));
	}
	
	public int getTurnIcon() {
		int dir = baseType();
		int type = -1;
		switch (dir) {
		case 4:
			type = 0;
			break;
		case 8:
			type = 1;
			break;
		case 12:
			type = 4;
			break;
		case 16:
			type = 2;
			break;
		case 20:
			type = 3;
			break;
		case 24:
			type = 3;
			break;
		case 28:
			type = 5;
			break;
		case 32:
			type = 6;
			break;
		case 36:
			// Base 36 picks an icon from both variants: B 3 with A 1 gives 8, and A 0 or 2 gives
			// 7; B 4 with A 0 or 3 gives 9, and A 1 or 2 gives 10. Any other pair stays -1.
			if (variantB == 3) {
				if (variantA == 1) {
					type = 8;
				} else if ((variantA == 0) 
						|| (variantA == 2)) {
					type = 7;
				}
			} else if (variantB == 4) {
				if ((variantA == 0) 
						|| (variantA == 3)) {
					type = 9;
				} else if ((variantA == 1)
						|| (variantA == 2)) {
					type = 10;
				}
			}
			break;
		case 40:
			type = 13;
			break;
		case 44:
			type = 12;
			break;
		case 56:
		case 60:
			type = 11;
			break;
		case 64:
			type = 12;
			break;
		default:
			type = -1;
			break;
		}
		return type;
	}
	
	@Override
	public void clear() {
		super.clear();
		name = null;
	}
	
	
	@Override
	public boolean equals(Object other) {
		return super.equals(other);
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}
	
	public void setSpeech(SpeechItem speech) {
		this.speech = speech;
	}
	
	public SpeechItem getSpeech() {
		return speech;
	}
	
	public void incrementCount() {
		this.count++;
	}
	
	public int getCount() {
		return count;
	}
}
