/*
 * Starts an asynchronous download of a route's index data and reports the outcome to a
 * RouteListener. load requests the route URL with sequence number -1. On success it builds a Route
 * from the returned bytes, and on failure it wraps the message in an IOException.
 */
package prirotor;

import java.io.IOException;
import prirotor.config.DataLoader;
import prirotor.config.LoadListener;

public final class RouteLoader {
    private final String baseUrl;
    private final String routeId;
    private final double latitude;
    private final double longitude;

    public RouteLoader(String baseUrl, String routeId, double latitude, double longitude) {
        // Normalized to end in a slash so that buildUrl can append the path directly.
        this.baseUrl = !baseUrl.endsWith("/") ? baseUrl + "/" : baseUrl;
        this.routeId = routeId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The routeId argument, not the field, is used for both the URL and the new Route.
     */
    public final void load(final String routeId, final RouteListener res) {
        LoadListener listener = new LoadListener(){

            @Override
            public final void onLoaded(Object event, Object source, Object target, Object content) {
                Route route = new Route(RouteLoader.this.baseUrl, routeId, RouteLoader.this.latitude, RouteLoader.this.longitude, (byte[]) content);
                res.onLoaded(route);
            }

            @Override
            public final void onFailed(Object event, Object source, Object target, String errorMessage) {
                res.onError(new IOException(errorMessage));
            }
        };
        DataLoader.getInstance().reloadData(Route.buildUrl(this.baseUrl, routeId, -1), null, false, listener, null);
    }
}
