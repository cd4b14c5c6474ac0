/*
 * Callbacks through which UserManager reports each server reply, failure and activation step. Most
 * methods only receive results, but shouldRetry and getPreferredTransport return values that
 * change what the manager does next. Each callback gets the manager as its argument, so an
 * implementation can read or adjust the manager's public fields before the manager acts on the
 * answer.
 */
package se.pridatra.request;

public interface UserListener {
    public void onDataFailed(byte errorCode, Object details);

    public void onServerMessage(Object poiEntry);

    public void onRedirect(Object poiEntry, MessageListener serverActivity);

    public void onEulaReceived(String s);

    public void onSmsSent(String sms, String smsText);

    public void onSubscriptionExtension(String sms, String smsCode, String smsText, boolean lastRequest);

    public void onHeaderReceived(String app, String configuration, boolean lastRequest, String header, String smsText);

    /**
     * UserManager.startRequest passes null here, while requestAt passes on the listener its caller
     * supplied.
     */
    public void onPendingRequest(ShortMessageListener activity);

    /**
     * Asked only after a failed check with error -10 or -12; returning true makes the manager
     * repeat the connection check with its current transport and useAlt.
     */
    public boolean shouldRetry(UserManager requestHandler);

    public void onReady();

    public void onDisconnect();

    public void onResponseRejected(Object poiEntry);

    public void onInvalidKey(String code);

    public void onConnectionFailed(byte errorCode, Object details);

    /**
     * The returned value becomes UserManager.transport and is saved to settings.brightness when it
     * differs from the stored value.
     */
    public int getPreferredTransport(UserManager requestHandler);

    public void onActivated();

    public void onAuthFailed(Object poiEntry);

    public void onEulaFailed(byte errorCode, Object details);

    public void onQuotaExceeded(Object poiEntry);

    public void onActivationFailed(String reason);

    public void onRequestError(byte errorCode, Object details);

    public void onRejected(Object poiEntry);

    public void onLogoutRequested(String logoutRequest);

    public void onSocketError(byte errorCode, Object details);

    public void onFailure(byte errorCode, Object details);

    public void onAckReceived(Object[] multi, Integer id);
}
