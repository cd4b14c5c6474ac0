/*
 * Simulates driving along a DriveRoute on its own thread, started by the constructor. About every
 * 500 ms it reads a speed from the DriveSource, moves that far along the route's cumulative point
 * distances, and reports an interpolated Waypoint through onState. Passing the last point reports
 * that point and clears the route; the loop then ends and a final status-2 waypoint at the last
 * reported position is sent. Clearing the route through cancel or after an error ends the
 * simulation in the same way.
 */
package se.pridatra.speech;

import se.pridatra.model.GeoPoint;
import se.pridatra.model.Waypoint;
import se.pridatra.support.Services;

public class DriveThread extends Thread {

    private DriveSource source;
    private DriveRoute route;
    private boolean running;
    /**
     * Point the simulated position is heading towards; the current segment runs from index − 1 to
     * index.
     */
    private int index;
    /**
     * Distance still left on the current segment before reaching points[index].
     */
    private float remaining;

    public DriveThread(DriveSource source, DriveRoute route, int index, float value) {
        this.source = null;
        this.route = null;
        this.running = false;
        this.index = 0;
        this.remaining = 0.0f;
        this.source = source;
        this.route = route;
        // Index 0 becomes 1 so that index − 1 is always a valid segment start.
        this.index = index == 0 ? 1 : index;
        this.running = true;
        this.remaining = value;
        this.start();
    }

    /**
     * Clearing route makes run exit on its next pass and send the final state; with restart false,
     * isRunning also reports false at once.
     */
    public void cancel(boolean restart) {
        this.route = null;
        if (!restart) {
            this.running = false;
        }
    }

    public boolean isRunning() {
        return this.running;
    }

    @Override
    public void run() {
        Waypoint lastState = null;

        while (this.running) {
            Waypoint state = null;
            long startMillis;
            try {
                DriveRoute currentRoute = this.route;
                if (currentRoute == null) {
                    break;
                }

                float speed = (float) this.source.getSpeed();
                // distance covered in one 500 ms step
                this.remaining -= 500 * 10.0f * speed / 36.0f / 1000.0f;
                float segmentLength;

                // While remaining is negative the position has passed points[index], so the next
                // segment's length is added until remaining is non-negative or the route ends.
                while (true) {
                    segmentLength = currentRoute.getPoint(this.index).distance - currentRoute.getPoint(this.index - 1).distance;
                    if (!(this.remaining < 0.0f)) {
                        break;
                    }

                    ++this.index;
                    if (this.index != currentRoute.getPointCount()) {
                        this.remaining += currentRoute.getPoint(this.index).distance - currentRoute.getPoint(this.index - 1).distance;
                        continue;
                    }

                    // At the end the waypoint sits on the last point, facing along the last
                    // segment, and the route is cleared so the loop stops after reporting it.
                    GeoPoint from = currentRoute.getPoint(this.index - 2);
                    GeoPoint to = currentRoute.getPoint(this.index - 1);
                    state = new Waypoint();
                    state.longitude = to.longitude;
                    state.latitude = to.latitude;
                    state.speed = 0.0f;
                    state.heading = from.positiveBearingTo(to);
                    state.status = 3;
                    this.route = null;

                    currentRoute = null;
                    break;
                }

                if (currentRoute != null) {
                    // A zero-length segment would otherwise divide by zero.
                    if (segmentLength == 0.0f) {
                        segmentLength = 1.0f;
                    }

                    // Example: segment length 40 with remaining 10 puts the position 0.75 of the
                    // way along.
                    float fraction = (segmentLength - this.remaining) / segmentLength;
                    GeoPoint from = currentRoute.getPoint(this.index - 1);
                    GeoPoint to = currentRoute.getPoint(this.index);
                    state = new Waypoint();
                    state.latitude = from.latitude + (to.latitude - from.latitude) * fraction;
                    state.longitude = from.longitude + (to.longitude - from.longitude) * fraction;
                    state.heading = from.positiveBearingTo(to);
                    state.speed = speed;
                    state.status = 3;
                }

                startMillis = System.currentTimeMillis();
            } catch (Throwable t) {
                Services.logger.log("Drivethread", t);
                this.route = null;
                // With route cleared, continue reaches the null check and leaves the loop, so the
                // final state is still sent.
                continue;
            }

            try {
                this.source.onState(state);
                if (this.running) {
                    try {
                        // The wait counts from the computation, so time spent in onState shortens
                        // the pause.
                        long delay = startMillis + 500L - System.currentTimeMillis();
                        if (delay > 0L) {
                            synchronized (this) {
                                this.wait(delay);
                            }
                        }
                    } catch (InterruptedException e) {
                    }
                }
                lastState = state;
            } catch (Throwable t) {
                lastState = state;
                Services.logger.log("Drivethread", t);
                this.route = null;
            }
        }

        // Status 2 marks the end; if no state was ever reported, the position and heading keep
        // their defaults.
        this.route = null;
        Waypoint finalState = new Waypoint();
        finalState.status = 2;
        finalState.timestamp = System.currentTimeMillis();
        finalState.speed = 0.0f;
        if (lastState != null) {
            finalState.heading = lastState.heading;
            finalState.latitude = lastState.latitude;
            finalState.longitude = lastState.longitude;
        }

        this.source.onState(finalState);
        this.running = false;
    }
}
