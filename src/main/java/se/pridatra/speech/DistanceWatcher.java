/*
 * Reports driving progress at intervals: while enabled it reschedules event 8578 every 300000 ms
 * (five minutes). Each firing reports the rounded remaining distance if it fell by more than 10
 * since the previous check, and disable sends one forced final report.
 */
package se.pridatra.speech;

import se.pridatra.core.AppCore;
import se.pridatra.core.NavigationService;
import se.pridatra.model.Waypoint;
import se.pridatra.request.ShortMessageListener;
import se.pridatra.support.Services;

public class DistanceWatcher implements ShortMessageListener {
	private float lastDistance = 0;
	public boolean enabled = false;
	
	public void reset() {
		lastDistance = 0;
		enabled = false;
	}
	
	public void enable() {
		// Taking the baseline now makes the first timed check compare against the distance at
		// enabling.
		lastDistance = AppCore.getInstance().navigation.getRemainingDistance();
		enabled = true;
		AppCore.getInstance().events.schedule(300000L, (short) 8578, this);
	}
	
	public void disable() {
		// enabled is cleared before the forced update so that update does not schedule another
		// check.
		enabled = false;
		update(4, true);
	}
	
	private void update(int reason, boolean force) {
		NavigationService nav = AppCore.getInstance().navigation;
		Waypoint destination = AppCore.getInstance().mapController.getLastPosition();
		int direction = nav.getDirection();
		String roadName = nav.getRoad();
		float currentDistance = nav.getRemainingDistance();
		if ((lastDistance - currentDistance) > 10 || force) {
			int improvement = Services.mathUtil.roundToInt(currentDistance);
			AppCore.getInstance().dataMiner.report(destination, roadName, improvement, direction, reason);
		}
		if (enabled) {
			AppCore.getInstance().events.schedule(300000L, 
					(short) 8578, this);
		}
		// The baseline moves on every call, reported or not, so a drop of 10 or less per interval
		// is never reported.
		lastDistance = currentDistance;
	}

	@Override
	public void onShortEvent(short event, Object data) {
		if (event == 8578) {
			update(2, false);
		}
	}

}
