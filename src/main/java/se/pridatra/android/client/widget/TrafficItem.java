/*
 * Wraps one TrafficMessage, giving its text, distance text and event bitmap as the row's title,
 * subtitle and image.
 */
package se.pridatra.android.client.widget;

import android.widget.ImageView;

import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.route.TrafficMessage;

/**
 * A traffic event as a list row: its title, its distance along the route and its event icon.
 * Rows sort by the route distance where the event starts.
 */
public class TrafficItem extends CompositeAdapter.AdapterItem implements Comparable<TrafficItem> {

	private final TrafficMessage message;

	public TrafficItem(TrafficMessage message) {
		this.message = message;
	}

	public TrafficMessage getMessage() {
		return message;
	}

	@Override
	public String getTitle() {
		// Both texts come from the message as it is now, so changes to it show up on the next
		// bind.
		return message.getDisplayText();
	}

	@Override
	public String getSubtitle() {
		return message.getDistanceText();
	}

	@Override
	public void loadImage(ImageView imageView) {
		imageView.setImageBitmap(ClientUtils.getEventBitmap(message));
	}

	@Override
	public int compareTo(TrafficItem other) {
		// Sorting orders rows by ascending minDistance, nearest first; Float.compare puts NaN last
		// and -0.0 before 0.0.
		return Float.compare(message.minDistance, other.message.minDistance);
	}
}
