/*
 * Declares the callbacks a navigation consumer receives: position and segment changes, junction
 * alerts, route events and updates, traffic warnings and situations, route selection, settings,
 * activity and pause changes, reset and finish. The same object is also polled for its own state
 * (navigating, paused, ready, sound on, current index, distance) and driven through start and
 * stop.
 */
package se.pridatra.speech;

import se.pridatra.model.Page;
import se.pridatra.model.Route2;
import se.pridatra.route.RouteInfo;
import se.pridatra.route.TrafficMessage;
import se.pridatra.route.TrafficSituation;
import se.pridatra.request.Request;

/**
 * Interface for navigation state changes.
 *
 */
public interface DriveListener {

    void onPositionChanged(int pos);

    void onSegmentChanged(int start, int end);

    void onAlert(JunctionView view);

    void onRouteEvent(DriveRoute candidate, byte event, Object param);

    void onRouteUpdate(DriveRoute route, Request request, boolean active);

    void onRouteInfo(RouteInfo info);

    void onWarning(TrafficMessage msg);

    void onTrafficSituationChanged(TrafficSituation prof);

    void onRouteChanged(Page route);

    void onSettingsChanged(Route2 rs);

    void onActiveChanged(boolean active);

    void onReset();

    void onRouteSelected(Page route);

    void onPauseChanged(boolean paused);

    boolean isNavigating();

    void onFinish();

    int getCurrentIndex();

    int getDistance();

    boolean isSoundOn();

    boolean isReady();

    boolean isPaused();

    void start();

    void stop();
}
