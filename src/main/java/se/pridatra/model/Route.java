/*
 * Holds an ordered array of Steps and derives summaries from it: bounds over every step's start
 * and end, a segment count, a time range and a joined instruction list. Steps of type 1 are
 * skipped when counting segments and picking the first and last visible steps. read and visit use
 * a version byte, a step count and each Step's own read/visit layout. The summary methods
 * dereference steps, so it must be set first.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.support.Services;
import se.pridatra.support.Timestamp;
import se.pridatra.util.Util;

/**
 * A route made of navigation steps.
 */
public class Route implements RouteProvider {

	private Step[] steps;

	public Route() {
	}

	public Route(Step[] steps) {
		this.steps = steps;
	}

	/** Return list of individual steps. */
	public Step[] getSteps() {
		return steps;
	}

	@Override
	public RouteProvider read(final DataReader input) throws IOException {
		/* Version number */
		input.readByte();

		int length = input.readInt();
		// A length of zero or less leaves steps null; visit writes null as 0.
		if (length > 0) {
			Vector list = new Vector();
			for (int i = 0; i < length; ++i) {
				list.addElement(new Step().read(input));
			}
			steps = new Step[list.size()];
			list.copyInto(steps);
		}
		return this;
	}

	/** Write ourselves to stream. */
	@Override
	public void visit(final DataWriter output) throws IOException {
		/* Version number */
		output.writeByte(0);
		output.writeInt(steps == null ? 0 : steps.length);
		if (steps != null) {
			for (int i = 0; i < steps.length; ++i) {
				steps[i].visit(output);
			}
		}
	}

	public Step getFirst() {
		return steps[0];
	}

	public Step getLast() {
		return steps[steps.length - 1];
	}

	/** Number of steps not of type 1, minus one. */
	public int countSegments() {
		int segments = 0;
		for (int i = 0; i < steps.length; ++i) {
			if (steps[i].type != 1) {
				segments += 1;
			}
		}
		// Example: types 0, 1, 2, 1 give two non-1 steps and return 1; with no such steps the
		// result is -1.
		return segments - 1;
	}

	public Step getFirstVisibleStep() {
		for (int i = 0; i < steps.length; ++i) {
			if (steps[i].type != 1) {
				return steps[i];
			}
		}
		return null;
	}

	public Step getLastVisibleStep() {
		for (int i = steps.length - 1; i >= 0; --i) {
			if (steps[i].type != 1) {
				return steps[i];
			}
		}
		return null;
	}

	public String describeCount() {
		int count = countSegments();
		// String 994 is used only when count is 1, and 995 otherwise, including for 0 and -1.
		return count + " " + Services.stringTable
				.getString(count == 1 ? 994 : 995);
	}

	@Override
	public String toString() {
		// Needs at least one step whose type is not 1, since both visible-step lookups return null
		// otherwise.
		Timestamp startTime = getFirstVisibleStep().startTime;
		Timestamp endTime = getLastVisibleStep().endTime;
		// Seconds between start and end; start 1000 and end 1600 give 600.
		int duration = (int) (endTime.getEpochSeconds() - startTime.getEpochSeconds());
		return Util.formatTimeOfDay(startTime) + " - "
			+ Util.formatTimeOfDay(endTime) + " (" + Util.formatClock(duration,false,1) + ") ";

	}

	public String describeSteps() {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < steps.length; ++i) {
			Step step = steps[i];
			if (result.length() > 0) {
				result.append(", ");
			}
			result.append(step.instruction);
		}
		return result.toString();
	}

	public boolean isComplete() {
		return true;
	}

	/** Create bounding box enclosing the route. */
	public BoundingBox buildBounds() {
		BoundingBox rc = new BoundingBox();
		for (int i = 0; i < steps.length; ++i) {
			Step step = steps[i];
			// Each step needs both positions set, as includePosition reads their fields.
			rc.includePosition(step.startPosition);
			rc.includePosition(step.endPosition);
		}
		return rc;
	}

}
