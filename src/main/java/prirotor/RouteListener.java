/*
 * Callback for an asynchronous route load, receiving either the built Route or the error.
 */
package prirotor;

public interface RouteListener {
    public void onLoaded(Route route);

    public void onError(Exception ex);
}
