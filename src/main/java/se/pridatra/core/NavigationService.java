/*
 * Drives turn-by-turn guidance. Route, reroute and map requests go out through Request with this
 * object as their listener, and the server's answers come back through onEvent, onByteEvent,
 * onAccept and onTick. An accepted route resets progress and enters state 2, and it starts
 * guidance once its mode is zero. From then on each position given to updatePosition is matched
 * against the route's segments. A match advances the traveled distance, the next turn instruction,
 * via-point drops and arrival; a miss builds an off-route score that can lead to a reroute. Vector
 * maps are stored in the route's cachedMaps and requested one batch further each time the position
 * enters the last map received. All mutating entry points synchronize on this object, so callbacks
 * and position updates never interleave.
 */
package se.pridatra.core;

import java.util.Enumeration;
import java.util.Vector;

import se.pridatra.model.BoundingBox;
import se.pridatra.model.Page;
import se.pridatra.model.Route2;
import se.pridatra.model.Waypoint;
import se.pridatra.nav.route.RouteData;
import se.pridatra.nav.route.RouteMatch;
import se.pridatra.request.ExtendedListener;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.route.RouteLeg;
import se.pridatra.route.TrafficMessage;
import se.pridatra.route.TrafficSituation;
import se.pridatra.speech.DistanceWatcher;
import se.pridatra.speech.DriveListener;
import se.pridatra.speech.DriveRoute;
import se.pridatra.speech.JunctionView;
import se.pridatra.speech.Point;
import se.pridatra.speech.RouteInstruction;
import se.pridatra.speech.SpeechItem;
import se.pridatra.speech.TurnInstruction;
import se.pridatra.support.Services;

/**
 * Turn-by-turn engine (AppCore.navigation). It requests routes from the server, matches every
 * position to the active DriveRoute, keeps the progress and the next instruction, reroutes when
 * the vehicle leaves the route, and feeds SpeechNotifier and the DriveListener.
 *
 * States: 0 idle, 1 waiting for a route, 2 route loaded but the position is not on it yet, 3 on
 * the route, 4 off the route, 5 destination reached.
 */
public class NavigationService implements ExtendedListener {

    /** A position closer than this (plus its accuracy, up to 60 m) to the route is on the route. */
    private static final float ON_ROUTE_DISTANCE = 40.0f;
    /** Off-route hysteresis points (RouteMatch.getOffRouteHysteresis) that make the vehicle off route. */
    private static final int OFF_ROUTE_SCORE = 5;
    /** How far along the route, past the last matched distance, a match is looked for on the route. */
    private static final float SEARCH_AHEAD = 2000.0f;
    /** Within this distance of the destination or of a via point it counts as reached. */
    private static final float ARRIVAL_DISTANCE = 30.0f;
    /** Speed (km/h) above which the heading is trusted for matching and reversal. */
    private static final float HEADING_SPEED = 5.0f;
    /** Number of turn instructions ahead whose voice clips are fetched. */
    private static final int MEDIA_AHEAD = 5;

    /** Guidance is switched on (prompts and listener updates); the route may stay when it is off. */
    public boolean active = false;
    /** Id of the destination of the guided route, for the destination-reached report. */
    public String destination = null;
    public DistanceWatcher followMe = new DistanceWatcher();
    /**
     * Refreshed from Settings debugMode on every position update while guidance runs in mode zero,
     * so it follows that setting rather than holding a value of its own.
     */
    public boolean speechMuted = false;
    /**
     * Cleared on stop and on arrival, and refilled by fetchMedia whenever guidance starts, a route
     * replaces the guided one, or the next turn instruction changes.
     */
    public MediaQueue speechQueue = new MediaQueue();

    /**
     * Null while idle and while the first request is pending. Readers copy it into a local before
     * testing and using it, so one null check covers the whole method even if acceptRoute or stop
     * replaces it meanwhile.
     */
    private DriveRoute activeRoute = null;
    /** The route guidance was started for; a route shown first in an overview starts when its mode turns 0. */
    private DriveRoute guidedRoute = null;
    /**
     * Changed only through setState, so SpeechNotifier hears each transition exactly once.
     */
    private int state = 0;

    /**
     * The outstanding route or reroute request. Answers to any other request are ignored, and
     * while it is set automatic rerouting sends no second request.
     */
    private Request routeRequest = null;
    /** The pending route request replaces the guided route (a reroute or a switch), keeping the trip. */
    private boolean replacing = false;
    /**
     * The outstanding request for further maps; while it is set, requestMoreMaps sends no other.
     */
    private Request mapRequest = null;
    /**
     * Whether the last route request asked for traffic; reroute and map requests reuse this flag.
     */
    private boolean trafficExpected = false;
    /**
     * Number of maps of the active route as reported by onTick; it stays 0 until then, which keeps
     * requestMoreMaps from asking for anything.
     */
    private int mapTotal = 0;
    /**
     * Highest map index received for the active route, -1 before the first map.
     */
    private int highestMap = -1;

    /**
     * Last raw position given to updatePosition, kept even when it is invalid or does not match
     * the route.
     */
    private Waypoint position = null;
    /**
     * The position projected onto the matched segment, carrying that segment's bearing; it is only
     * set when the match lies within the on-route distance.
     */
    private Waypoint matchedPosition = null;
    /** Index of the route point ahead of the position; the position lies on segment (pointIndex - 1, pointIndex). */
    private int pointIndex = 1;
    /** Distance along the route from the position to the point at pointIndex. */
    private float distanceOffset = 0.0f;
    /**
     * Route distance from the start to the matched position, interpolated within the segment; it
     * only changes on an on-route match, so progress freezes while off route.
     */
    private float traveledDistance = 0.0f;
    /** Distance from the position to the nearest route point found by the last match. */
    private float routeDistance = 0.0f;
    /**
     * The route point getTurnCode steers towards: after an on-route match the end of the matched
     * segment, otherwise whichever end of the nearest segment the position projects to.
     */
    private Point targetPoint = null;
    /**
     * Sum of off-route hysteresis points since the last on-route match; any on-route match sets it
     * back to 0.
     */
    private int offRouteScore = 0;
    /**
     * Only set on an on-route match, and only when the heading is trusted.
     */
    private boolean reverseDirection = false;
    /**
     * Index of the next turn instruction (special) ahead; it equals getSpecialCount once all of
     * them are passed.
     */
    private int sectionIndex = 0;
    /**
     * Counts only valid positions matched before arrival; resetProgress leaves it alone.
     */
    private int sequence = 0;
    /**
     * The junction last sent to onAlert, so each junction is alerted once and onFinish follows
     * when it no longer applies.
     */
    private JunctionView alertedJunction = null;

    public NavigationService() {
        // Registers this object as SpeechNotifier's static navigation, so the last service
        // constructed is the one the speech prompts read from.
        SpeechNotifier.navigation = this;
    }

    // ------------------------------------------------------------------ state

    public int getState() {
        return this.state;
    }

    /**
     * A route is requested or followed.
     */
    public boolean isRunning() {
        // True in every state but 0, including while waiting for the first route and after
        // arrival.
        return this.state != 0;
    }

    /**
     * Guidance is switched on for a loaded route.
     */
    public boolean isNavigating() {
        return this.active && this.activeRoute != null;
    }

    public boolean isActive() {
        return this.active;
    }

    public synchronized void setActive(boolean active) {
        // The listener is told even when the value does not change.
        this.active = active;
        DriveListener listener = getListener();
        if (listener != null) {
            listener.onActiveChanged(active);
        }
    }

    /**
     * The followed route is a walking route (route state 7).
     */
    public boolean isPedestrian() {
        DriveRoute route = this.activeRoute;
        return route != null && route.isStateSeven();
    }

    /**
     * Vector maps along the route have been received, so positions can be matched to roads.
     */
    public boolean isRouteLoaded() {
        DriveRoute route = this.activeRoute;
        // True only after onAccept has stored at least one map, so a route received without maps
        // never counts as loaded.
        return route != null && !route.cachedMaps.isEmpty();
    }

    /**
     * The vehicle moves against the direction of the route.
     */
    public boolean isReverseDirection() {
        return this.reverseDirection;
    }

    /**
     * No traffic situation was asked for with the route, so none will come.
     */
    public boolean isTrafficUnknown() {
        return !this.trafficExpected;
    }

    /**
     * Ends navigation: the route, its maps and any pending request are dropped.
     */
    public synchronized void stop() {
        // Lookahead is paused only when a route existed, so stopping while idle leaves the map
        // controller alone.
        if (this.activeRoute != null && AppCore.getInstance().mapController != null
                && AppCore.getInstance().mapController.isLookaheadActive()) {
            AppCore.getInstance().mapController.pauseLookahead();
        }
        // Dropping both request references makes later answers to them fall through onEvent and
        // onByteEvent without effect.
        this.routeRequest = null;
        this.mapRequest = null;
        this.speechQueue.clearQueue();
        this.activeRoute = null;
        this.guidedRoute = null;
        this.active = false;
        this.destination = null;
        this.trafficExpected = false;
        // Progress is reset before the state turns 0, so SpeechNotifier sees the idle state with
        // no progress left over.
        resetProgress();
        setState(0);
    }

    /**
     * Switches automatic rerouting on or off; switching it on while off the route reroutes at once.
     */
    public synchronized void setAutoReroute(boolean autoReroute) {
        Settings.getInstance().setAutoReroute(autoReroute);
        // State 4 is off route; a pending request would make this call send a second one, so it is
        // left alone.
        if (autoReroute && this.state == 4 && this.routeRequest == null) {
            reroute();
        }
    }

    public int getRouteMode() {
        DriveRoute route = this.activeRoute;
        // -1 stands for no route.
        return route != null ? route.state : -1;
    }

    /**
     * Index of the next stop of the route, counted among all its stops.
     */
    public int getTripId() {
        DriveRoute route = this.activeRoute;
        return route != null ? route.getOffset() : 0;
    }

    // ------------------------------------------------------------------ requests

    /**
     * Requests a route from the current position to the destinations. routeKind 0 starts guidance
     * when the route arrives, 1 shows it on the map and 3 shows it with its alternatives.
     */
    public synchronized Request requestRoute(Page destination, Vector destinations, int routeMode, boolean includeTimestamp,
                                             DriveRoute currentRoute, boolean withTraffic, boolean getAlternatives,
                                             boolean withoutMaps, int routeKind, boolean keepAlternatives) {
        // Alternatives are always asked for when routeKind is 3. The alternative id is -1L here,
        // whereas switchRoute passes the id it parsed.
        Request request = sendRouteRequest(destination, destinations, routeMode, includeTimestamp, currentRoute, -1L,
                withTraffic, getAlternatives || routeKind == 3, withoutMaps, routeKind, keepAlternatives);
        // Cleared after sending, so the answer counts as a new trip: acceptRoute restarts guidance
        // and notifies the listener instead of taking the route over silently.
        this.replacing = false;
        return request;
    }

    private Request sendRouteRequest(Page destination, Vector destinations, int routeMode, boolean includeTimestamp,
                                     DriveRoute currentRoute, long altId, boolean withTraffic, boolean getAlternatives,
                                     boolean withoutMaps, int routeKind, boolean keepAlternatives) {
        // The start point is the map controller's last position, not this.position, which may be
        // older or invalid.
        Waypoint from = AppCore.getInstance().mapController.getLastPosition();
        this.trafficExpected = withTraffic;
        Request request = Request.routeRequest(destination, from, destinations, routeMode,
                Settings.getInstance().mapMode, !withoutMaps, withTraffic, includeTimestamp, getAlternatives,
                currentRoute, altId, this, keepAlternatives, routeKind);
        this.routeRequest = request;
        // With a route already loaded the state stays as it is and guidance goes on along the old
        // route until the answer arrives; only from idle does the state move to 1.
        if (this.activeRoute == null) {
            setState(1);
        }
        return request;
    }

    /**
     * Requests a new route from the current position to the stops not yet reached.
     */
    public synchronized Request reroute() {
        // No stop is stepped back and the traffic flag of the previous request is reused.
        return sendReroute(null, this.trafficExpected, 0, false);
    }

    /**
     * Requests a route from the current position that goes again through the stop last dropped
     * (a missed via point), avoiding the given ids.
     */
    public synchronized Request requestDetour(String avoid, boolean withTraffic, boolean keepAlternatives) {
        return sendReroute(avoid, withTraffic, 1, keepAlternatives);
    }

    /**
     * Switches to the alternative route with the given id, or reroutes when there is none.
     */
    public synchronized Request switchRoute(String altId, boolean withTraffic, boolean keepAlternatives) {
        DriveRoute route = this.activeRoute;
        // Without an id or a route there is nothing to switch to, so this falls back to a plain
        // reroute.
        if (altId == null || route == null) {
            return sendReroute(null, withTraffic, 0, keepAlternatives);
        }
        Vector stops = route.getRoutes();
        // Asks for the same stops again from the route's own origin, with the route's mode and
        // flags and the chosen alternative id; no further alternatives are asked for.
        Request request = sendRouteRequest(route.origin, stops, route.state, route.enabled, route, Long.parseLong(altId),
                withTraffic, false, false, route.mode, keepAlternatives);
        // Set after sendRouteRequest, which leaves it alone, so the answer replaces the guided
        // route.
        this.replacing = true;
        return request;
    }

    /**
     * stepBack moves the first requested stop back from the route's offset, and avoid, when given,
     * replaces the route's tag.
     */
    private Request sendReroute(String avoid, boolean withTraffic, int stepBack, boolean keepAlternatives) {
        DriveRoute route = this.activeRoute;
        if (route == null) {
            return null;
        }
        // With offset 2 and stepBack 1 the reroute starts at stop 1; at offset 0 Math.max keeps it
        // at 0.
        int startIndex = Math.max(0, route.getOffset() - stepBack);
        Waypoint from = AppCore.getInstance().mapController.getLastPosition();
        this.trafficExpected = withTraffic;
        // The stop count and the mode come from the current route, so the reroute keeps the trip's
        // stops and settings.
        Request request = Request.rerouteRequest(route.origin, from, route.getRouteList(), startIndex, route.state,
                route.stopCount, true, withTraffic, avoid != null ? avoid : route.tag, route.enabled,
                0, 0, this, keepAlternatives, route);
        this.routeRequest = request;
        this.replacing = true;
        return request;
    }

    // ------------------------------------------------------------------ route

    public DriveRoute getRoute() {
        return this.activeRoute;
    }

    /**
     * Maps along the route whose bounds meet the box.
     */
    public RouteData[] getMaps(Waypoint position, BoundingBox box) {
        DriveRoute route = this.activeRoute;
        Vector found = new Vector();
        if (route != null) {
            // Locks cachedMaps while enumerating it, the same table onAccept puts new maps into.
            synchronized (route.cachedMaps) {
                Enumeration maps = route.cachedMaps.elements();
                while (maps.hasMoreElements()) {
                    RouteData map = (RouteData) maps.nextElement();
                    // With no box a map matches when its bounds contain the position, with a box
                    // when they meet it; maps without bounds never match.
                    if (map.bounds != null && (box == null ? map.bounds.containsPosition(position) : map.bounds.intersects(box))) {
                        found.addElement(map);
                    }
                }
            }
        }
        // Always returns an array, empty when there is no route or nothing matches.
        RouteData[] result = new RouteData[found.size()];
        found.copyInto(result);
        return result;
    }

    /**
     * The nearest road of the route's maps to the position, or null.
     */
    public RouteMatch findRouteMatch(Waypoint position) {
        // Only maps whose bounds contain the position are asked.
        RouteData[] maps = getMaps(position, null);
        RouteMatch best = null;
        for (int i = 0; i < maps.length; ++i) {
            RouteMatch match = maps[i].lookup(position);
            // Lookups with no result are skipped; the smallest distance wins, and on a tie the
            // first map found wins.
            if (match != null && (best == null || match.distance < best.distance)) {
                best = match;
            }
        }
        return best;
    }

    /**
     * The route's markers (speed cameras among them) for the speed warner.
     */
    public Route2 getVehicleProfile() {
        DriveRoute route = this.activeRoute;
        return route != null ? route.listener : null;
    }

    // ------------------------------------------------------------------ progress

    /**
     * Matches a position to the route and moves progress, instructions, prompts and listeners on.
     */
    public synchronized void updatePosition(Waypoint position) {
        // Stored before any check, so getCurrentPosition and getSpeed see it even while idle or
        // before a route arrives.
        this.position = position;
        DriveRoute route = this.activeRoute;
        // Matching needs at least one segment, and states 0 and 1 have no route to follow yet.
        if (route == null || route.getPointCount() < 2 || this.state == 0 || this.state == 1) {
            return;
        }

        // A route shown first starts guidance here once its mode becomes zero; guidedRoute makes
        // this happen only once per route.
        if (route != this.guidedRoute && route.isModeZero()) {
            startGuidance(route);
        }

        // After arrival positions are no longer matched, so progress stays at the destination.
        if (this.state != 5 && position != null && position.isValid()) {
            ++this.sequence;
            matchPosition(route, position);
            requestMoreMaps(route);
        }

        DriveListener listener = getListener();
        // Prompts, alerts and listener refreshes run only while guidance is on for a mode-zero
        // route; in other modes the route is only tracked.
        if (this.active && route.isModeZero()) {
            this.speechMuted = Settings.getInstance().debugMode;
            if (this.state == 3) {
                updateAlerts(route, listener);
            }
            SpeechNotifier.checkSpeedNotifications();
            if (listener != null) {
                // Sent on every position as a refresh, not only when guidance changes.
                listener.onActiveChanged(true);
            }
        }
    }

    /**
     * Finds the segment that best fits the position, by distance, weighted by heading when it is
     * trusted. Within the on-route distance it moves progress, instructions, stops and arrival on;
     * otherwise it adds off-route points and may switch to state 4 and reroute.
     */
    private void matchPosition(DriveRoute route, Waypoint position) {
        int count = route.getPointCount();
        boolean onRoute = this.state == 3;
        // While on route the search starts one segment behind the current one, so a small step
        // back is still matched; otherwise the whole route is searched from the first segment.
        int from = onRoute ? Math.max(1, this.pointIndex - 1) : 1;
        // Example: with 500 m traveled, segments starting beyond 2500 m are not searched while on
        // route.
        float limit = this.traveledDistance + SEARCH_AHEAD;
        // A negative heading means none is known, and below 5 km/h it is too noisy to weigh the
        // segments by.
        boolean useHeading = position.heading >= 0 && position.speed > HEADING_SPEED;

        int bestIndex = -1;
        float bestScore = Float.MAX_VALUE;
        float bestDistance = 0.0f;
        for (int i = from; i < count; ++i) {
            Point p1 = route.getPoint(i - 1);
            Point p2 = route.getPoint(i);
            // p1.distance is the route distance at the segment start, and points are ordered along
            // the route, so once one start lies past the limit every later one does too.
            if (onRoute && p1.distance > limit) {
                break;
            }
            float distance = position.distanceToSegment(p1, p2);
            float score = distance;
            // A zero-length segment has no bearing, so it is scored by distance alone.
            if (useHeading && p1.distanceTo(p2) > 0.0f) {
                score = RouteMatch.adjustDistance(distance, position.angleDistance(p1.positiveBearingTo(p2)));
            }
            // A strict comparison keeps the earliest segment on ties.
            if (score < bestScore) {
                bestScore = score;
                bestDistance = distance;
                bestIndex = i;
            }
        }

        Point p1 = route.getPoint(bestIndex - 1);
        Point p2 = route.getPoint(bestIndex);
        // Clamped so a position before the segment or past its end snaps to an end: a factor of
        // 1.3 becomes 1 and puts the match on p2.
        float factor = Math.max(0.0f, Math.min(1.0f, position.projectionFactor(p1, p2)));
        this.routeDistance = bestDistance;
        this.targetPoint = factor >= 1.0f ? p2 : p1;

        // A negative accuracy counts as 0 and one above 60 as 60, so the threshold runs from 40 m
        // to 100 m; an accuracy of 25 gives 65 m.
        float accuracy = Math.min(Math.max(position.accuracy, 0.0f), 60.0f);
        if (bestDistance <= ON_ROUTE_DISTANCE + accuracy) {
            this.offRouteScore = 0;
            // Kept for checkStops, which tells a reached stop from a missed one by where the
            // previous match lay.
            float previousTraveled = this.traveledDistance;
            this.pointIndex = bestIndex;
            // Example: p1 at 1000 m, p2 at 1200 m and factor 0.25 give 1050 m traveled and an
            // offset of 150 m to p2.
            this.traveledDistance = p1.distance + factor * (p2.distance - p1.distance);
            this.distanceOffset = p2.distance - this.traveledDistance;
            this.matchedPosition = new Waypoint(p1.latitude + (p2.latitude - p1.latitude) * factor,
                    p1.longitude + (p2.longitude - p1.longitude) * factor, p1.positiveBearingTo(p2));
            this.matchedPosition.speed = position.speed;
            this.matchedPosition.status = position.status;
            // Driving more than 120 degrees away from the segment's bearing counts as going
            // against the route, and only when the heading is trusted.
            this.reverseDirection = useHeading && position.angleDistance(p1.positiveBearingTo(p2)) > 120;
            this.targetPoint = p2;
            // Instructions are updated before setState(3), so canArmPrompts inside setState sees
            // the current section.
            updateInstructions(route);
            if (this.state != 3) {
                setState(3);
            }
            // Runs after the state is 3, so the listener hears of a passed stop only while on
            // route.
            checkStops(route, previousTraveled);
            int specials = route.getSpecialCount();
            // Arrival is counted from 30 m before the last turn instruction, so a route without
            // instructions never arrives here.
            if (specials > 0 && this.traveledDistance >= route.getLastSpecial().distance - ARRIVAL_DISTANCE) {
                arrive();
            }
        } else {
            // The hysteresis points depend only on the distance; the RouteMatch is built just to
            // compute them.
            this.offRouteScore += new RouteMatch(null, bestDistance).getOffRouteHysteresis();
            // Points keep adding up in states 2 and 4, but only a vehicle that was on route is
            // switched off it.
            if (this.state == 3 && this.offRouteScore >= OFF_ROUTE_SCORE) {
                setState(4);
                if (Settings.getInstance().isAutoRerouteEnabled() && this.routeRequest == null) {
                    reroute();
                }
            }
        }
    }

    /**
     * Finds the next turn instruction ahead and re-arms the prompts when it changes.
     */
    private void updateInstructions(DriveRoute route) {
        int specials = route.getSpecialCount();
        int next = this.sectionIndex;
        // Walks back while the previous special lies at or ahead of pointIndex, then forward past
        // every special behind it, ending on the first special at or ahead of pointIndex. Example:
        // specials at points 4, 9 and 15 with pointIndex 10 give index 2.
        while (next > 0 && route.getSpecialIndex(next - 1) >= this.pointIndex) {
            --next;
        }
        while (next < specials && route.getSpecialIndex(next) < this.pointIndex) {
            ++next;
        }
        if (next != this.sectionIndex) {
            // Read before sectionIndex moves, so it is the instruction just left behind.
            TurnInstruction passed = this.sectionIndex < specials ? route.getSpecial(this.sectionIndex) : null;
            TurnInstruction pending = SpeechNotifier.getPendingCamera();
            this.sectionIndex = next;
            if (this.state == 3 && canArmPrompts()) {
                // A turn that was announced together with the one just passed counts as spoken.
                boolean announced = pending != null && pending == getNextInstruction() && passed != null;
                SpeechNotifier.updateSpeedLimitState(announced ? 1 : 0, 0);
            }
            // The voice clips are fetched from the new section onwards.
            fetchMedia(route);
        }
    }

    /**
     * The prompts of the next turn can be re-armed: there is one, and a main instruction before it.
     */
    private boolean canArmPrompts() {
        DriveRoute route = this.activeRoute;
        // findMainIndex must give more than 0, so prompts are not armed before the first main
        // instruction is behind.
        return route != null && this.sectionIndex < route.getSpecialCount() && route.findMainIndex(this.sectionIndex) > 0;
    }

    /**
     * Drops a via point that was passed and tells the listener whether it was reached or missed.
     */
    private void checkStops(DriveRoute route, float previousTraveled) {
        // With a single stop left it is the destination, which arrival handles instead.
        if (route.getRouteCount() < 2) {
            return;
        }
        // Only the first remaining stop is examined; its link index names a route point.
        Page stop = route.getRoute(0);
        int linkIndex = route.getLinkIndex(0);
        // Point 0 is the start, so a stop no instruction links to (slot left at 0) is never passed.
        if (linkIndex <= 0 || linkIndex >= route.getPointCount()) {
            return;
        }
        Point link = route.getPoint(linkIndex);
        // The stop counts as passed from 30 m before its link point onwards.
        if (this.traveledDistance < link.distance - ARRIVAL_DISTANCE) {
            return;
        }
        DriveListener listener = getListener();
        // Reached when the previous match already lay within 60 m before the link point, or the
        // raw position is within 60 m of it; a jump from 200 m before it to well past it counts as
        // missed.
        boolean reached = previousTraveled >= link.distance - 2 * ARRIVAL_DISTANCE
                || this.position.distanceTo(link) <= 2 * ARRIVAL_DISTANCE;
        // The stop is dropped whether it was reached or missed, so the next stop is checked on
        // later positions.
        route.dropRoute(stop);
        if (listener != null) {
            if (reached) {
                listener.onRouteSelected(stop);
            } else {
                listener.onRouteChanged(stop);
            }
        }
    }

    private void arrive() {
        // State 5 stops updatePosition from matching further positions.
        setState(5);
        this.speechQueue.clearQueue();
        DriveListener listener = getListener();
        if (listener != null) {
            listener.onPositionChanged(5);
        }
    }

    /**
     * Junction pictures and traffic alerts for the part of the route just ahead.
     */
    private void updateAlerts(DriveRoute route, DriveListener listener) {
        RouteInstruction main = getMainAhead();
        JunctionView junction = main != null ? main.details : null;
        // The picture is shown once the main instruction is within the junction's priority
        // distance; onAlert is sent once per junction and onFinish once when it stops applying.
        if (junction != null && junction.hasMedia() && getDistanceToMain(main) <= junction.getPriority()) {
            if (junction != this.alertedJunction) {
                this.alertedJunction = junction;
                if (listener != null) {
                    listener.onAlert(junction);
                }
            }
        } else if (this.alertedJunction != null) {
            this.alertedJunction = null;
            if (listener != null) {
                listener.onFinish();
            }
        }

        // The selected message is sent on every on-route position, not only when it changes.
        TrafficSituation profile = route.getActiveProfile();
        if (profile != null) {
            TrafficMessage alert = profile.selectMessage(this.traveledDistance);
            if (alert != null && listener != null) {
                listener.onWarning(alert);
            }
        }
    }

    private void startGuidance(DriveRoute route) {
        // Set first, so the check in updatePosition does not start guidance a second time.
        this.guidedRoute = route;
        this.active = true;
        Page last = route.getRouteCount() > 0 ? route.getLastRoute() : null;
        // The alias of the last stop names the destination; a route without stops has none.
        this.destination = last != null ? last.alias : null;
        if (AppCore.getInstance().mapController != null) {
            AppCore.getInstance().mapController.startSession(false, 0);
        }
        // Clips are fetched from the current section, which acceptRoute has reset to 0.
        fetchMedia(route);
    }

    private void resetProgress() {
        // pointIndex 1 places progress on the first segment.
        this.pointIndex = 1;
        this.distanceOffset = 0.0f;
        this.traveledDistance = 0.0f;
        this.routeDistance = 0.0f;
        this.targetPoint = null;
        this.matchedPosition = null;
        this.offRouteScore = 0;
        this.reverseDirection = false;
        this.sectionIndex = 0;
        this.alertedJunction = null;
        // Map counters belong to one route, so a new route starts requesting maps anew.
        this.mapTotal = 0;
        this.highestMap = -1;
    }

    private void setState(int newState) {
        // A repeated state is not passed on to SpeechNotifier.
        if (newState != this.state) {
            this.state = newState;
            // Entering state 3 is announced only when prompts can be armed; otherwise the state
            // changes silently.
            if (newState != 3 || canArmPrompts()) {
                SpeechNotifier.onNavigationState(newState);
            }
        }
    }

    public int getPointIndex() {
        return this.pointIndex;
    }

    public float getDistanceOffset() {
        return this.distanceOffset;
    }

    /**
     * Index among the turn instructions of the next one ahead.
     */
    public int getSectionIndex() {
        return this.sectionIndex;
    }

    /**
     * Index of the main instruction ahead.
     */
    public int getStartIndex() {
        DriveRoute route = this.activeRoute;
        if (route == null || route.getPointCount() == 0) {
            return 0;
        }
        // Clamped to the last point, so a pointIndex past the end still reads the instruction
        // index of a real point.
        return route.getPoint(Math.min(this.pointIndex, route.getPointCount() - 1)).instructionIndex;
    }

    /**
     * On the route the distance to the next turn instruction, otherwise the straight distance to
     * the nearest route point.
     */
    public float getDistanceToNext() {
        // After arrival this goes on measuring to the next instruction, or gives 0 when none is
        // left.
        if (this.state == 3 || this.state == 5) {
            TurnInstruction next = getNextInstruction();
            return next != null ? Math.max(0.0f, next.distance - this.traveledDistance) : 0.0f;
        }
        return this.routeDistance;
    }

    public float getTraveledDistance() {
        return this.traveledDistance;
    }

    public float getRemainingDistance() {
        DriveRoute route = this.activeRoute;
        return route != null ? Math.max(0.0f, route.totalDistance - this.traveledDistance) : 0.0f;
    }

    /**
     * Seconds left to the destination at the route's speeds, plus the traffic delay ahead.
     */
    public int getRemainingTime() {
        DriveRoute route = this.activeRoute;
        if (route == null || route.getPointCount() == 0) {
            return 0;
        }
        // The main instruction behind the position is the one before the main instruction ahead,
        // with 0 as the lowest index.
        int main = Math.max(0, getStartIndex() - 1);
        RouteInstruction from = route.getMain(main);
        // Elapsed seconds are that instruction's offset plus the distance driven since then at its
        // turnCode speed in km/h. Example: offset 120 s and 500 m driven at 50 km/h give 120 +
        // 3.6·500/50 = 156 s.
        float elapsed = from.offset + 3.6f * Math.max(0.0f, this.traveledDistance - from.distance) / from.turnCode;
        // The remaining time never drops below 0 before the traffic delay is added.
        return Math.max(0, route.totalTime - Services.mathUtil.roundToInt(elapsed)) + getTrafficDelay();
    }

    public int getTotalTime() {
        DriveRoute route = this.activeRoute;
        return route != null ? route.totalTime : 0;
    }

    /**
     * Seconds of delay in the slow traffic sections ahead.
     */
    public int getTrafficDelay() {
        DriveRoute route = this.activeRoute;
        if (route == null || route.getPointCount() == 0) {
            return 0;
        }
        // The segment index is clamped to the last point, and the distance offset is cut to whole
        // meters.
        return route.sumSectionWeights(Math.min(this.pointIndex, route.getPointCount() - 1), (int) this.distanceOffset, 2);
    }

    /**
     * Slow traffic sections ahead whose category is above the given one.
     */
    public int getCount(int category) {
        DriveRoute route = this.activeRoute;
        TrafficSituation profile = route != null ? route.getActiveProfile() : null;
        int count = 0;
        if (profile != null && profile.parts != null) {
            for (int i = 0; i < profile.parts.length; ++i) {
                RouteLeg part = profile.parts[i];
                // A part counts while its end index is not behind pointIndex, so a part being
                // driven still counts.
                if (part.category > category && part.endIndex >= this.pointIndex) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Traffic messages ahead of at least the given level.
     */
    public int getMessageCount(int level) {
        DriveRoute route = this.activeRoute;
        TrafficSituation profile = route != null ? route.getActiveProfile() : null;
        int count = 0;
        if (profile != null) {
            for (int i = 0; i < profile.getMessageCount(); ++i) {
                TrafficMessage message = profile.getMessage(i);
                // A message applies ahead while its maxDistance lies beyond the distance traveled.
                if (message.level >= level && message.maxDistance > this.traveledDistance) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * The position put on the route while on it, else the last position.
     */
    public Waypoint getCurrentPosition() {
        // The matched position is used only while on route; off route the raw position shows where
        // the vehicle really is.
        if (this.state == 3 && this.matchedPosition != null) {
            return this.matchedPosition;
        }
        // Falls back to the map controller before any position has arrived.
        return this.position != null ? this.position : AppCore.getInstance().mapController.getLastPosition();
    }

    /**
     * Number of positions matched since navigation started.
     */
    public int getSequence() {
        return this.sequence;
    }

    /**
     * The route's speed (km/h) on the current stretch, used to drive simulated positions.
     */
    public int getSpeedKmh() {
        DriveRoute route = this.activeRoute;
        if (route == null || route.getPointCount() == 0) {
            return 0;
        }
        // The turnCode of the main instruction behind the position serves as the speed, as in
        // getRemainingTime.
        return route.getMain(Math.max(0, getStartIndex() - 1)).turnCode;
    }

    /**
     * Speed of the last position in km/h, 0 when unknown.
     */
    public float getSpeed() {
        return this.position != null && this.position.speed > 0 ? this.position.speed : 0.0f;
    }

    public int getSpeedLimit() {
        Waypoint at = getCurrentPosition();
        // The road class at the position stands in for the limit.
        return at != null ? AppCore.getInstance().mapData.getRoadClass(at) : 0;
    }

    /**
     * The route stream carries no speed limits, so 0 sends the lookup to the route's maps.
     */
    public int getSpeedLimitSource() {
        return 0;
    }

    // ------------------------------------------------------------------ instructions

    public TurnInstruction getNextInstruction() {
        DriveRoute route = this.activeRoute;
        // Null once every turn instruction is passed.
        if (route == null || this.sectionIndex >= route.getSpecialCount()) {
            return null;
        }
        return route.getSpecial(this.sectionIndex);
    }

    /**
     * The turn instruction after the next one.
     */
    public TurnInstruction getUpcomingCamera() {
        DriveRoute route = this.activeRoute;
        if (route == null || this.sectionIndex + 1 >= route.getSpecialCount()) {
            return null;
        }
        return route.getSpecial(this.sectionIndex + 1);
    }

    /**
     * Distance between the next turn instruction and the one after it.
     */
    public float getCameraDistance() {
        TurnInstruction next = getNextInstruction();
        TurnInstruction upcoming = getUpcomingCamera();
        // Float.MAX_VALUE when either instruction is missing, so any distance check against it
        // fails.
        return next != null && upcoming != null ? upcoming.distance - next.distance : Float.MAX_VALUE;
    }

    /**
     * Heading from the position to the route point it should head for.
     */
    public int getTurnCode() {
        Waypoint at = this.position;
        Point target = this.targetPoint;
        if (at == null || target == null) {
            return 0;
        }
        int bearing = at.positiveBearingTo(target);
        // A negative bearing is reported as 0.
        return bearing < 0 ? 0 : bearing;
    }

    public String getNextStreet() {
        TurnInstruction next = getNextInstruction();
        if (next == null) {
            return null;
        }
        // The instruction's own name wins; otherwise the last of its road names is used.
        if (next.name != null) {
            return next.name;
        }
        return next.roadNames != null ? next.roadNames[next.roadNames.length - 1] : null;
    }

    public int getSignIndex() {
        TurnInstruction next = getNextInstruction();
        // -1 stands for no sign.
        return next != null ? next.getTurnIcon() : -1;
    }

    /**
     * The sign texts of the main instruction ahead, while it is within their announce distance.
     */
    public String[] getSignInfo() {
        RouteInstruction main = getMainAhead();
        // Null before the sign distance is reached, and once the instruction is passed the
        // distance turns negative but still passes the check.
        if (main == null || main.roadNames == null || getDistanceToMain(main) > main.announceDistance) {
            return null;
        }
        return main.roadNames;
    }

    /**
     * The lane picture of the main instruction ahead, while it is within its reach.
     */
    public byte[] getLaneData() {
        RouteInstruction main = getMainAhead();
        // The lane data's own priority sets how far ahead it is shown.
        if (main == null || main.marker == null || getDistanceToMain(main) > main.marker.getPriority()) {
            return null;
        }
        return main.marker.getData();
    }

    public String getTargetName() {
        DriveRoute route = this.activeRoute;
        if (route == null || route.getRouteCount() == 0) {
            return null;
        }
        // The last stop is the destination.
        return route.getLastRoute().getName();
    }

    /**
     * Heading of the route where the vehicle is.
     */
    public int getDirection() {
        DriveRoute route = this.activeRoute;
        // 0 when pointIndex has run past the last point.
        if (route == null || this.pointIndex >= route.getPointCount()) {
            return 0;
        }
        return route.getPoint(this.pointIndex - 1).positiveBearingTo(route.getPoint(this.pointIndex));
    }

    /**
     * Name of the road being driven: the road entered at the last main instruction.
     */
    public String getRoad() {
        DriveRoute route = this.activeRoute;
        if (route == null || route.getPointCount() == 0) {
            return null;
        }
        RouteInstruction last = route.getMain(Math.max(0, getStartIndex() - 1));
        // Without road names the instruction text names the road.
        return last.roadNames != null ? last.roadNames[last.roadNames.length - 1] : last.text;
    }

    private RouteInstruction getMainAhead() {
        DriveRoute route = this.activeRoute;
        if (route == null || route.getPointCount() == 0) {
            return null;
        }
        // getStartIndex gives the main instruction at the point ahead, which is still to come; the
        // index before it is the one behind.
        int main = getStartIndex();
        return main < route.getMainCount() ? route.getMain(main) : null;
    }

    private float getDistanceToMain(RouteInstruction main) {
        // Negative once the instruction is passed.
        return main.distance - this.traveledDistance;
    }

    // ------------------------------------------------------------------ server answers

    @Override
    public synchronized void onEvent(Request request, int event, Object data) {
        switch (event) {
            case 6:
            case 7:
                // Events 6 and 7 carry a route; answers to a request that is no longer current are
                // ignored.
                if (request == this.routeRequest && data instanceof DriveRoute) {
                    acceptRoute(request, (DriveRoute) data);
                }
                break;
            case 10: {
                // Event 10 carries a route and its traffic situation as a pair.
                Object[] pair = (Object[]) data;
                DriveRoute route = (DriveRoute) pair[0];
                TrafficSituation traffic = (TrafficSituation) pair[1];
                // The profile is stored even on a route that is not followed; only the active
                // route's listener is told.
                route.setProfile(traffic);
                if (route == this.activeRoute) {
                    DriveListener listener = getListener();
                    if (listener != null) {
                        listener.onTrafficSituationChanged(traffic);
                        listener.onRouteInfo(traffic.details);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * A new route starts guidance (or is shown first, by its mode) and is announced to the listener;
     * a route that replaces the guided one is taken over silently, keeping the trip.
     */
    private void acceptRoute(Request request, DriveRoute route) {
        this.routeRequest = null;
        // Replacing counts only while a route is present, so a reroute answer arriving after stop
        // is treated as a new trip.
        boolean replaces = this.replacing && this.activeRoute != null;
        this.activeRoute = route;
        // A replacement is marked guided at once so updatePosition does not call startGuidance on
        // it; a new route gets null so startGuidance runs for it once its mode is zero.
        this.guidedRoute = replaces ? route : null;
        resetProgress();
        // State 2 holds until the next position falls within the on-route distance.
        setState(2);
        if (replaces) {
            fetchMedia(route);
        } else {
            if (route.isModeZero()) {
                startGuidance(route);
            }
            DriveListener listener = getListener();
            if (listener != null) {
                listener.onRouteUpdate(route, request, false);
            }
        }
        // Matches the last position at once instead of waiting for the next fix.
        if (this.position != null && this.position.isValid()) {
            updatePosition(this.position);
        }
    }

    @Override
    public synchronized void onByteEvent(Request request, int event, byte code, Object data) {
        // Any byte event on the map request only clears it, so the next position may ask again.
        if (request == this.mapRequest) {
            this.mapRequest = null;
            return;
        }
        if (request != this.routeRequest) {
            return;
        }
        this.routeRequest = null;
        // A failed request goes back to idle only when no route exists; a failed reroute leaves
        // the old route being followed.
        if (this.activeRoute == null) {
            setState(0);
        }
        DriveListener listener = getListener();
        if (listener != null) {
            listener.onRouteEvent((DriveRoute) request.payload, code, data);
        }
    }

    @Override
    public synchronized void onTick(DriveRoute route, int total, int reused, int missing) {
        // Counts for a route that was replaced are ignored.
        if (route == this.activeRoute) {
            this.mapTotal = total;
        }
    }

    @Override
    public void onSizes(DriveRoute route, long[] sizes) {
    }

    /**
     * Keeps each vector map received for the route; maps stop being wanted once the route is
     * replaced.
     */
    @Override
    public synchronized boolean onAccept(DriveRoute route, RouteData data, int index, int reused, int missing) {
        // Returning false tells the sender the map is no longer wanted, as the route was replaced.
        if (route != this.activeRoute) {
            return false;
        }
        data.prepare();
        // Maps are keyed by their index, so a repeated index overwrites the earlier map.
        route.cachedMaps.put(new Integer(index), data);
        if (index > this.highestMap) {
            this.highestMap = index;
        }
        // When highest index + 1 reaches the total, every map is in and the outstanding request is
        // cleared; with a total of 6 that is index 5.
        if (this.mapRequest != null && this.highestMap + 1 >= this.mapTotal) {
            this.mapRequest = null;
        }
        // Can ask for the next batch at once when the position is already inside the newest map.
        requestMoreMaps(route);
        return true;
    }

    /**
     * Asks for the next maps once the position reaches the last map received.
     */
    private void requestMoreMaps(DriveRoute route) {
        // Nothing is asked while a request is outstanding, before the first map arrives, or when
        // every map is in.
        if (this.mapRequest != null || this.highestMap < 0 || this.highestMap + 1 >= this.mapTotal) {
            return;
        }
        RouteData last = (RouteData) route.cachedMaps.get(new Integer(this.highestMap));
        Waypoint at = this.position;
        // Waits until the position enters the newest map, so maps are fetched only as they are
        // approached.
        if (last != null && last.bounds != null && at != null && last.bounds.containsPosition(at)) {
            this.mapRequest = Request.mapComplete(route, this.highestMap + 1, false, this.trafficExpected, this);
        }
    }

    /**
     * Asks for the voice clips of the next turn instructions.
     */
    private void fetchMedia(DriveRoute route) {
        if (Settings.getInstance().isVoiceEnabled()) {
            // Sending this as the listener routes the answers back through onEvent and
            // onByteEvent.
            this.speechQueue.request(route, this.sectionIndex, this);
        }
    }

    private DriveListener getListener() {
        // The current item of the image factory acts as the listener, so the listener can change
        // between calls.
        return Services.imageFactory != null ? Services.imageFactory.getCurrentItem() : null;
    }

    /**
     * Voice clips waiting to be fetched from the server for the turn instructions ahead.
     */
    public static class MediaQueue {
        /**
         * The clips of the last batch sent, whose requested flags are set.
         */
        private final Vector texts = new Vector();

        public synchronized void clearQueue() {
            // Flags are cleared before removal so a later request can ask for those clips again.
            for (int i = 0; i < this.texts.size(); ++i) {
                ((SpeechItem) this.texts.elementAt(i)).setRequested(false);
            }
            this.texts.removeAllElements();
        }

        synchronized void request(DriveRoute route, int from, MessageListener listener) {
            // The previous batch's flags are kept, so clips already asked for are skipped below.
            this.texts.removeAllElements();
            // Example: from 3 with 4 specials gives to 4, so only one instruction is looked at.
            int to = Math.min(route.getSpecialCount(), from + MEDIA_AHEAD);
            for (int i = from; i < to; ++i) {
                SpeechItem item = route.getSpecial(i).getSpeech();
                // Clips already received, already requested, or shared by two instructions are
                // asked for only once.
                if (item != null && !item.hasMedia() && !item.isRequested() && !this.texts.contains(item)) {
                    item.setRequested(true);
                    this.texts.addElement(item);
                }
            }
            if (this.texts.size() > 0) {
                // A copy is sent, so later changes to the queue do not alter the request.
                Request.mediaRequest((Vector) this.texts.clone(), new Vector(), 0, 0, listener);
            }
        }
    }
}
