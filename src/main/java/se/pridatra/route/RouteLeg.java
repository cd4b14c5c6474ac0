/*
 * One stretch of a route between two point indices, with duration, climb, category and speed
 * limit, read from a stream or merged from neighbours. buildSegment turns a leg into a
 * TrafficMessage, taking distances, place names, a marker point and bounds from the DriveRoute.
 */
package se.pridatra.route;

import java.io.IOException;

import se.pridatra.model.BoundingBox;
import se.pridatra.speech.DriveRoute;
import se.pridatra.request.DataReader;
import se.pridatra.util.Util;

public class RouteLeg {
	
	public int startIndex = 0;
	
	public int endIndex = 0;
	
	public int durationSec = 0;
	
	public int climb = 0;
	
	public byte category = 0;
	
	public short maxSpeed = 0;

	public RouteLeg() {
	}
	
	public RouteLeg(DataReader reader) throws IOException {
		startIndex = reader.readInt();
		endIndex = reader.readInt();
		durationSec = reader.readShort();
		climb = reader.readInt();
		category = reader.readByte();
		maxSpeed = (short) reader.read();
	}
	
	@Override
	public Object clone() {
		RouteLeg clone = new RouteLeg();
		clone.startIndex = startIndex;
		clone.endIndex = endIndex;
		clone.durationSec = durationSec;
		clone.climb = climb;
		clone.category = category;
		clone.maxSpeed = maxSpeed;
		return clone;
	}

	/**
	 * The route argument is not used; the leg's own maxSpeed is returned.
	 */
	public short speedAt(DriveRoute route) {
		return maxSpeed;
	}

	public TrafficMessage buildSegment(DriveRoute route, boolean hasVehicle) {
		TrafficMessage message = new TrafficMessage();
		short speed = speedAt(route);
		message.eventType = 9;
		// Distance bounds are the route distances of the points at the two ends.
		message.minDistance = route.getPoint(startIndex).distance;
		message.maxDistance = route.getPoint(endIndex).distance;
		// startIndex doubles as the message id, so two legs starting at the same point share an
		// id.
		message.messageId = startIndex;
		message.situation = route.getActiveProfile();
		message.description = Util.getString(872);
		if (hasVehicle) {
			message.description = message.description + ": " + Util.formatSpeed(speed, true);
		}
		TrafficMessage segment = message;
		StringBuffer buffer = new StringBuffer(Util.getString(872));
		// startTime carries display text here: string 872, then string 861 and the formatted
		// speed.
		StringBuffer initialized = buffer.append(". ")
			.append(Util.getString(861))
			.append(": ")
			.append(Util.formatSpeed(speed, true));
		segment.startTime = initialized.toString();
		// Group results are taken minus one and clamped at 0, so groups 0 and 1 both use main
		// entry 0.
		int groupIndex = route.getPointGroup(startIndex) - 1;
		if (groupIndex < 0) groupIndex = 0;
		String firstNode = route.getMain(groupIndex).text;
		groupIndex = route.getPointGroup(endIndex) - 1;
		if (groupIndex < 0) groupIndex = 0;
		String lastNode = route.getMain(groupIndex).text;
		// A null or identical start name gives a single name (possibly null); otherwise names "A"
		// and "B" give "A - B".
		if ((firstNode == null) || firstNode.equals(lastNode)) {
			message.endTime = firstNode;
		} else {
			message.endTime = new StringBuffer()
				.append(firstNode)
				.append(" - ")
				.append(lastNode)
				.toString();
		}
		// The marker is the start point alone, with heading byte -1.
		message.points = new HeadingPoint[] {
				new HeadingPoint(route.getPoint(startIndex).latitude, route.getPoint(startIndex).longitude, (byte) -1)
		};
		message.level = category;
		message.reference = new RouteText(Util.formatSpeed(speed, false));
		BoundingBox box = new BoundingBox();
		for (int i = startIndex; i <= endIndex; i++) {
			box.includePosition(route.getPoint(i));
		}
		message.setCachedBounds(box);
		return message;
	}

	/**
	 * Long means at least 90 seconds; 89 counts as short.
	 */
	public boolean isLongStretch() {
		return durationSec >= 90;
	}

	/**
	 * Widens this leg to cover next in either order, keeps the higher category and adds the
	 * durations; climb and maxSpeed stay this leg's.
	 */
	public void merge(RouteLeg next) {
		category = (byte) Math.max(category, next.category);
		durationSec += next.durationSec;
		endIndex = Math.max(next.endIndex, endIndex);
		startIndex = Math.min(next.startIndex, startIndex);
	}

	@Override
	public String toString() {
		String text = new StringBuffer()
			.append(startIndex)
			.append("-")
			.append(endIndex)
			.append(", ").append(durationSec)
			.append("sec").toString();
		text = new StringBuffer()
			.append(text).append(", ")
			.append(TrafficMessage.getPriorityName(category))
			.append(", ").append(maxSpeed)
			.append("km/h").toString();
		return text;
	}

}
