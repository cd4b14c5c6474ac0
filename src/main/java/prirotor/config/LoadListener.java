package prirotor.config;

/**
 * Callback for DataLoader requests; cookie is passed back unchanged from the request.
 */
public interface LoadListener {

    void onLoaded(Object jobId, Object eventType, Object data, Object cookie);

    void onFailed(Object eventType, Object id, Object source, String reason);
}
