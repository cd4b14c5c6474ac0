/*
 * Drives user registration, licence activation and connection checks by sending Request calls and
 * translating their replies into UserListener callbacks. Replies arrive through onEvent for
 * success and onByteEvent for errors, each keyed by an action number, and most are forwarded to
 * the delegate. A one-shot pendingRequest can take over the next header reply or key registration
 * in place of the delegate. The stored user key is loaded from persistent block 257 and checked
 * against a checksum derived from baseKey. Purchase polling keeps its token and start time in
 * fields, so retries after a failed SMS check still measure the timeout from the first attempt.
 */
package se.pridatra.request;

import java.io.IOException;

import se.pridatra.core.AppCore;
import se.pridatra.core.Settings;
import se.pridatra.model.PoiEntry;
import se.pridatra.support.Services;
import se.pridatra.util.PersistenceStore;
import se.pridatra.util.Util;

public class UserManager implements MessageListener, ShortMessageListener {
    /**
     * Loaded with userKey and keyType from block 257; its characters after the first two must
     * parse as an int for key checks and getUserId.
     */
    public String baseKey;

    public String userKey;
    public int keyType;

    private UserListener delegate = null;

    /**
     * When set, it takes the next header reply (action 12) instead of the delegate, and it
     * receives key registration replies.
     */
    private Request pendingRequest=null;
    public static boolean active;
    public static int mode;
    /**
     * useAlt and transport are passed to every compatCheck and copied into settings after a
     * successful check.
     */
    public boolean useAlt = false;
    public int transport = 0;
    /**
     * Counts error-70 failures of the connection check for the lifetime of this manager.
     */
    private int retryCount=0;

    private String header=null, text=null, message=null, messageText=null, pendingData;
    /**
     * Start time of the current purchase polling, against which the reply's timeout is measured.
     */
    private long lastSentTime;
    private Settings settings = Settings.getInstance();

    public UserManager(UserListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onEvent(Request loader, int action, Object data) {
        boolean lastRequest;
        switch(action) {
            case 29:
                System.out.println("received eula");
                if (delegate != null) delegate.onEulaReceived((String) data);
                break;
            case 20:
                // The preferred transport and useAlt are saved only when either differs from the
                // stored settings, so an unchanged reply triggers no save.
                transport = delegate.getPreferredTransport(this);
                if (useAlt != settings.reverseDirection || transport != settings.brightness) {
                    settings.reverseDirection = useAlt;
                    settings.brightness = transport;
                    settings.scheduleSave();
                }
                if (delegate !=null) delegate.onReady();
                break;
            case 12:
                // Indices 4 to 7 hold the header, its text and a second message and text; index 0
                // is an online flag stored as a Byte, and indices 2 and 8 hold the server and
                // local versions.
                Object[] multi = (Object[]) data;
                header = (String) multi[4];
                text = (String) multi[5];
                message = (String) multi[6];
                messageText = (String) multi[7];
                System.out.println("Received header: " + header + " text " + text
                 + " msg2 " + message + " text " + messageText);
                // The pending request handles only one header reply; it is cleared after
                // forwarding so the next reply goes to the delegate again.
                if (pendingRequest == null) {
                    boolean online = ((Byte) multi[0]).byteValue() == 1;
                    String serverVersion = (String) multi[2];
                    String localVersion = (String) multi[8];
                    if (delegate !=null) delegate.onHeaderReceived(localVersion, serverVersion, online, header, text);
                } else {
                    pendingRequest.onEvent(loader, action, data);
                    pendingRequest = null;
                }
                break;
            case 35:
                multi = (Object[]) data;
                Boolean sent = (Boolean) multi[0];
                String reason = (String) multi[1];
                short timeOut = ((Short) multi[2]).shortValue();
                String sms = (String) multi[3];
                String smsText = (String) multi[4];
                int retryDelay = ((Integer) multi[5]).intValue();
                if (sent.booleanValue()) {
                    if (delegate !=null) delegate.onSmsSent(sms, smsText);
                } else {
                    // Retries repeat until timeOut seconds have passed since lastSentTime, which
                    // polling keeps unchanged. With timeOut 60 and retryDelay 5, a poll is sent
                    // about every 5 seconds until 60 seconds after the start, then
                    // onActivationFailed is called.
                    long timeDiff = System.currentTimeMillis() - lastSentTime;
                    if (timeDiff > timeOut * 1000) {
                        if (delegate !=null) delegate.onActivationFailed(reason);
                    } else {
                        try {
                            // This sleep blocks whatever thread delivers the event for retryDelay
                            // seconds.
                            Thread.sleep(retryDelay * 1000);
                        } catch (Exception e) {
                        }
                        if (pendingData != null)
                            Request.purchasePolling(this, pendingData, lastSentTime);
                    }
                }
                break;
            case 21:
                // The returned string is registered as the user's key through registerKey.
                registerKey((String) data);
                break;
            case 19:
                multi = (Object[]) data;
                String sms2 = (String) multi[0];
                String smsCode2 = (String) multi[1];
                String smsText2 = (String) multi[2];
                Services.logger.log("UserManager.deliverData SUBSCRIPTION_EXTENSION message:" + sms2 + "smsNumber:"
                        + smsCode2 + " smsMessage:" + smsText2 + " loader.optData1:" + loader.payload
                        + " delegate: " + delegate);
                // True when the loader's payload is anything but a String, including null.
                lastRequest = !(loader.payload instanceof String);
                if (delegate !=null) delegate.onSubscriptionExtension(sms2, smsCode2, smsText2, lastRequest);
                break;
            case 60:
                multi = (Object[]) data;
                Integer id = (Integer) multi[0];
                if (delegate !=null) delegate.onAckReceived(multi, id);
                break;
            case 58:
                if (delegate !=null) delegate.onDisconnect();
                break;
        }
    }

    @Override
    public void onByteEvent(Request loader, int action, byte errorCode, Object data) {
        // Checked before the switch, so a logout request is reported in addition to the handling
        // for the action.
        if (errorCode == 74) {
            delegate.onLogoutRequested((String)data);
        }
        switch (action) {
            case 20:
                // The delegate receives this manager in shouldRetry, and compatCheck reads
                // transport and useAlt afterwards, so any change the delegate makes to them
                // applies to the retry.
                if ((errorCode == -10 || errorCode == -12) && delegateAllows()) {
                    Services.logger.log("Test "+(transport == 1 ? "sock" : "http")+(useAlt ? " alt" : ""));
                    Request.compatCheck(this, transport, useAlt);
                    return;
                }
                if (errorCode == 70) {
                    retryCount++;
                    // Because retryCount is incremented before the test, only the first error 70
                    // gets a retry after 500 ms; later ones fall through to onFailure.
                    if (retryCount < 2) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                        Request.compatCheck(this, transport, useAlt);
                        return;
                    }
                }
                if (delegate !=null) delegate.onFailure(errorCode, data);
                break;
            case 29:
               Services.logger.log("[UserManager. requestFailed()] Eula failed");
                // Error 60 goes to AppCore's listener rather than to the delegate; any other code
                // is turned into text for onEulaFailed.
                if (errorCode != 60) {
                    String errorText = Util.describeCode(errorCode, data);
                    if (delegate !=null) delegate.onEulaFailed(errorCode, errorText);
                } else {
                    Services.logger.log("[UserManager. requestFailed()] Reporting error");
                    AppCore.getInstance().notifyListener(errorCode, data);
                }
                break;
            case 58:
                if (delegate !=null) delegate.onConnectionFailed(errorCode, data);
                break;
            case 35:
                if (delegate !=null) delegate.onActivationFailed(Util.describeCode(errorCode, data));
                break;
            case 19:
                delegate.onDataFailed(errorCode, data);
                break;
            case 21:
                // Without a delegate, the socket error is reported to AppCore instead of being
                // dropped.
                if (delegate != null)
                    delegate.onSocketError(errorCode, data);
                else {
                    Services.logger.log("[UserManager. requestFailed()] Reporting error");
                    AppCore.getInstance().notifyListener(errorCode, data);
                }
                break;
            case 12:
                // A pending request gets only the error code; the delegate would also get the
                // data.
                if (pendingRequest != null) {
                    pendingRequest.deliverError(errorCode);
                } else {
                    if (delegate !=null) delegate.onRequestError(errorCode, data);
                }
                break;
        }
    }

    /**
     * Returns the number after the first two characters of baseKey, or -1 when baseKey is null or
     * that part is not an int.
     */
    public int getUserId() {
        try {
            return Integer.parseInt(baseKey.substring(2));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * A key must have 10 characters, with the last two forming a checksum of the first eight.
     * Example: baseKey "xx100" gives 100; eight XORs with 'A' cancel out, leaving 100; 100 % 99 +
     * 1 = 2, so "AAAAAAAA02" is valid. baseKey must be set, because only NumberFormatException is
     * caught.
     */
    public boolean isValidKey(String key) {
		if (key == null) return false;
		if (key.length() != 10) return false;
		try {
			int code = Integer.parseInt(key.substring(8, 10));
			int suffix = Integer.parseInt(baseKey.substring(2));
			for (int i=0; i < 8; i++) {
				suffix ^= key.charAt(i);
			}
			suffix %= 99;
			suffix++;
			return code == suffix;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public boolean hasValidKey() {
		return isValidKey(userKey);
	}
	
	public boolean loadConfig() {
        AppCore core = AppCore.getInstance();
        AppCore.PropertyStore p = core.settings;
		try {
			// The stored key is read while holding PersistenceStore.lock. A key that fails
			// isValidKey clears all three key fields, so the method then returns false.
			synchronized (PersistenceStore.lock) {
				byte[] data = PersistenceStore.readBlock(257);
				if (data != null && data.length > 1) {
					DataReader r = new DataReader(data, false);
					baseKey = r.readUTF();
					userKey = r.readUTF();
                    keyType = r.read();

					if (!isValidKey(userKey)) {
                        Services.logger.log("Reset key. Old key: ["+baseKey+"] ["+userKey+"] ("+keyType+')');
						baseKey = null;
						userKey = null;
                        keyType = 0;
					}
				}
			}
		} catch (Exception e) {
            Services.logger.error("Loader1", e);
		}
        // This read has its own try block, so a failure in the key block does not stop the sync id
        // and queued messages from loading.
        try {
			byte[] data = PersistenceStore.readBlock(7);
			if (data != null) {
				DataReader r = new DataReader(data, false);

				Request.syncId = r.readInt();
                
                // A short count comes first, followed by that many Message2 records, which are
                // appended to Request.pendingMessages.
                int c = r.readShort();
                for (int i=0; i < c; i++) {
                    Request.pendingMessages.addElement(new Message2(r));
                }
				
			}
		} catch (Exception e) {
            Services.logger.error("Loader2", e);
		}
        Request.mapsPerRequest = p.getInt("configMapChunkSize");
        Request.mapsPerRequest = 30;
		// A loaded key makes the method return true. When the server URL differs from
		// settings.profileId, it also flags the road panel, saves settings and sends a version
		// request.
		if (userKey != null) {
            if (!UserManager.getServerUrl().equals(settings.profileId)) {
                settings.showRoadPanel = true;
                settings.scheduleSave();
                StringBuffer urlParams = new StringBuffer(200);
                urlParams.append("cmd=version&version=");
                urlParams.append(p.getString("configDeviceType"));
                urlParams.append('_');
                urlParams.append(Util.encodeUrl(core.getConfigVersion()));
                if (Services.network.getPartnerMark() != null) {
                    urlParams.append("&pm=");
                    urlParams.append(Util.encodeUrl(Services.network.getPartnerMark()));
                }
                urlParams.append("&sf=");
                urlParams.append(core.locationSettings.getMaxMapSize());
                urlParams.append("&bt=");
                urlParams.append(p.getString("configBuildType"));
                if (p.getString("configBuildSuffix") != null) {
                    urlParams.append("&bs=");
                    urlParams.append(Util.encodeUrl(p.getString("configBuildSuffix")));
                }
                new Request(14, "User", urlParams, null, null, null, null);

            }
            return true;
		} else {
			return false;
		}
    }

    public static String getServerUrl() {
        AppCore core = AppCore.getInstance();
        AppCore.PropertyStore p = core.settings;
        // Built from the config version, server host and server context, joined with nothing
        // between them.
        return core.getConfigVersion() + p.getString("configServerHost") + p.getString("configServerContext");
    }


    public UserListener getDelegate() {
		return delegate;
	}

	public void setDelegate(UserListener delegate) {
		this.delegate = delegate;
	}

    public void checkConnection() {
        Request.compatCheck(this, transport, useAlt);
    }

	public void requestEula() {
        System.out.println("sending eula req");
		Request.eulaRequest(this);
	}

    private boolean delegateAllows() {
        if (delegate != null) {
            return delegate.shouldRetry(this);
        }
        return false;
    }

    /**
     * A code that passes isValidCode is sent as-is, spaces and dashes included, because only the
     * local copy is stripped.
     */
    public void sendExtensionCode(String key) {
        if (isValidCode(key)) {
            registerKey(key);
        } else {
            if (delegate !=null) delegate.onInvalidKey(key);
        }
    }

    /**
     * After spaces and dashes are removed, 20 characters must remain: 10 digits followed by 10
     * non-digits. The first two digits must equal the checksum of the other eight. Example:
     * "0200000100AAAAAAAAAA" gives 100; ten XORs with 'A' cancel out; 100 % 99 + 1 = 2, which
     * matches "02".
     */
    private boolean isValidCode(String keyStr) {
		keyStr = Util.removeSpacesAndDashes(keyStr);
		if (keyStr.length() != 20) {
			return false;
		}
		String key1 = keyStr.substring(0, 10);
		String key2 = keyStr.substring(10);
		boolean baseKeyFound=true;
		// the first half must be digits only, the second half must contain no digits
		for (int i=0; i < 10; i++) {
			if (!Character.isDigit(key1.charAt(i)) || Character.isDigit(key2.charAt(i))) {
				baseKeyFound = false;
				break;
			}
		}
		if (baseKeyFound) {
			int code = Integer.parseInt(key1.substring(0, 2));
			int suffix = Integer.parseInt(key1.substring(2));
			for (int i=0; i < 10; i++) {
				suffix ^= key2.charAt(i);
			}
			suffix %= 99;
			suffix++;
			return (code == suffix);
		} else {
			return false;
		}
	}

    public void registerKey(String code) {
        try {
            // The reply goes to the pending request when one is set; otherwise it comes back to
            // this manager's onEvent or onByteEvent.
            MessageListener listener = pendingRequest != null ? pendingRequest : this;
            Request.registerUser(code, listener, false);
        } catch (IOException e) {
            Services.logger.error("Failed to send key registration", e);
        }
    }

    public void registerLicense() {
        // mapMode is set before the account request is sent.
        settings.mapMode = 1;

        Request.accountRequest(true, this);
    }

    /**
     * Records the token and start time that action 35 uses for retries and the timeout, then tells
     * the delegate with no listener.
     */
    public void startRequest(String purchaseToken) {
        pendingData = purchaseToken;
        lastSentTime = System.currentTimeMillis();
        if (delegate !=null) delegate.onPendingRequest((ShortMessageListener)null);
        Request.purchasePolling(this, pendingData, lastSentTime);
    }

    public void startPolling(String purchaseToken, ShortMessageListener listener) {
        requestAt(purchaseToken, System.currentTimeMillis(), listener);
    }

    /**
     * Callers can pass an earlier start time, which makes the action-35 timeout expire sooner.
     */
    public void requestAt(String purchaseToken, long time, ShortMessageListener listener) {
        pendingData = purchaseToken;
        lastSentTime = time;
        if (delegate !=null) delegate.onPendingRequest(listener);
        Request.purchasePolling(this, pendingData, time);
    }

    /**
     * Returns a Request only for type 4 without opening hours and for types 5 and 7; every other
     * type, including unknown ones, returns null.
     */
    public Request handlePayment(PoiEntry msg) {
        Request loader = null;

        if (msg.type == 2) {
            if (delegate !=null) delegate.onRejected(msg);
        } else if (msg.type == 3) {
            if (delegate !=null) delegate.onServerMessage(msg);
        } else if (msg.type == 9) {
            if (delegate !=null) delegate.onQuotaExceeded(msg);
        } else if (msg.type == 8) {
            if (delegate !=null) delegate.onResponseRejected(msg);
        } else if (msg.type == 11) {
            if (delegate !=null) delegate.onAuthFailed(msg);
        } else if (msg.type == 4) {
            // With opening hours present the delegate handles the redirect, with this manager as
            // the activity; otherwise an upgrade request is started from the description.
            if (msg.openingHours != null) {
                if (delegate !=null) delegate.onRedirect(msg, this);
            } else {
                loader = Request.upgradeRequest(msg.description, this, null);
            }
        } else if (msg.type == 5
                || msg.type == 7) {
            loader = Request.initPurchase(msg.description, this);
        }
        return loader;
    }

    public void sendActivationSms(boolean force) {
        try {
            byte[] data = PersistenceStore.readBlock(258);
            // These defaults are used when block 258 holds no data.
            String key1="READERROR", key2="";
            if (data != null) {
                DataReader r = new DataReader(data, false);
                key1 = r.readUTF();
                key2 = r.readUTF();
            }

            String regstring = key1+key2;

            String smsText = "reg "+ regstring;

            // The message is the configured prefix followed by "reg " and the two stored strings.
            String msg = AppCore.getInstance().settings.getString("configSmsPrefix")+smsText;

            boolean confirmed = Services.network.authenticate(msg, AppCore.getInstance().settings.getString("configSmsNumber"), 0);
            if (!confirmed) {
                // force suppresses the failure callback here and the start of polling after
                // success.
                if (delegate !=null && !force) delegate.onActivationFailed(null);
            } else {
                if (delegate !=null) {
                    delegate.onActivated();
                    // Start polling immediately
                    if (!force) startRequest("activation");

                }
            }
        } catch (Throwable e) {
            // Throwable is caught, so a failure here is only logged and the delegate gets no
            // callback.
            Services.logger.error("Could not send SMS", e);
        }
    }

    @Override
    public void onShortEvent(short action, Object data) {
        // NOP
    }

    public void checkAccount() {
        // A null device id is passed to the shared sync request.
        checkAccountForDevice(null);
    }

    /**
     * Syncs destinations and features with the server; a device id (a serial where there is no
     * IMEI) goes with the request.
     */
    public void checkAccountForDevice(String deviceId) {
        Favourites.getInstance().createRequest(true, false, deviceId);
    }

    public void setPendingRequest(Request pendingRequest) {
        this.pendingRequest = pendingRequest;
    }

    public String getActivationMessage() {
        // Holds the text from the latest header reply; it is null until one arrives.
        return text;
    }
}
