/*
 * Listens to a Route and runs a path-matching step over it when asked. The constructor places a
 * scanner position at the origin, builds a walker over the route, sets a search limit of 20 and
 * registers itself as a route listener. A route-loaded event wakes any thread waiting on this
 * tracker's monitor. A position-update message runs tryUpdate and writes its result into the first
 * slot of the Boolean array passed as target.
 */
package prirotor;

import prirotor.config.LoadListener;
import prirotor.path.PathPosition;
import prirotor.path.PathStepper;
import prirotor.path.PathWalker;
import prirotor.path.Steppable;

public final class PositionTracker implements LoadListener {
    private final Route route;
    private final PathPosition scanner;
    private final PathWalker matcher;
    private Steppable pending;
    private int searchRadius;
    private int searchLimit;

    public PositionTracker(Route route) {
        this.route = route;
        this.scanner = new PathPosition(route, 0, 0, 0);
        this.matcher = new PathWalker(route);
        this.searchRadius = 50;
        this.searchLimit = 20;
        route.addListener(this);
    }

    @Override
    public final void onLoaded(Object event, Object source, Object target, Object content) {
        if (event == Route.ROUTE_LOADED_EVENT) {
            this.wake();
            return;
        }
        if (event == "position update callback message") {
            Boolean[] res = (Boolean[]) target;
            // The caller learns the outcome only through this array slot, so target must be a
            // Boolean array with at least one element.
            res[0] = new Boolean(this.tryUpdate());
            return;
        }
    }

    private synchronized boolean tryUpdate() {
        PathStepper stepper = new PathStepper(this.matcher, this.scanner, this.searchLimit);
        // A walk that does not complete keeps its stepper in pending.
        if (!stepper.walk()) {
            this.pending = stepper;
            return false;
        }
        return true;
    }

    private synchronized void wake() {
        this.notifyAll();
    }

    @Override
    public final void onFailed(Object event, Object source, Object target, String reason) {
    }
}
