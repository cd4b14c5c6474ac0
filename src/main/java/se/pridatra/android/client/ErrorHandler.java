/*
 * Receives core callbacks: position updates are ignored, configuration comes as a reader over the
 * config.properties resource on the classpath, and every event code becomes a Message with what 2
 * and the code in arg2, posted to the UI handler that BaseActivity exposes. Some codes also carry
 * the event parameter in obj, one code first resets licence-related state, and two codes are
 * throttled by timestamps kept in Application.
 */
package se.pridatra.android.client;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;

import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.core.AppCore;
import se.pridatra.core.CoreListener;
import se.pridatra.core.Settings;
import se.pridatra.model.Waypoint;
import se.pridatra.request.DataReader;
import se.pridatra.request.Favourites;
import se.pridatra.support.Services;
import se.pridatra.util.PersistenceStore;

public class ErrorHandler implements CoreListener {
	
	@Override
	public void onPosition(Waypoint wp) {}  
	
	@Override
	public DataReader getConfig() {
		return new DataReader(new BufferedInputStream(getClass().getResourceAsStream("/config.properties")), false);
	}
	
	@Override
	public void onEvent(final byte mode, final Object param) {
		Services.logger.info("Report Error, Error Code: "+mode);
		Handler handler = null;
		try
		{
			handler = BaseActivity.uiHandler;
		}	
		catch (Exception e)
		{
			Services.logger.info("REPORT ERROR! \n Handler could not be set, exiting...", e);
			return;
		}
		
		try
		{
			switch (mode) {
				// Codes -13 and 73 are forwarded without their parameter.
				case -13: {
					Message msg = new Message();
					msg.what = 2;
					msg.arg2 = mode;
					handler.sendMessage(msg);
					break;
				}
				case 60: {
					    // The licence is no longer valid, so the next screen checks the key again.
					    Application.networkReady = false;
					    AppCore.getInstance().navigation.setActive(false);
					    Settings.getInstance().autoSwitchRoute = false;
					    Settings.getInstance().scheduleSave();
					    // Writes a single zero byte to block 3; failures are ignored, so the
					    // favourites reload and the UI message still happen.
					    try { PersistenceStore.writeBlock(3, new byte[] { 0 }, true); }
					    catch (Exception e) {}
					Favourites.getInstance().reload();
					Message msg = new Message();
					msg.what = 2;
					msg.arg2 = mode;
					msg.obj = param;
					handler.sendMessage(msg);
					break;
				}
				case 61:
					// Forwarded only when more than 30 seconds have passed since lastActiveTime;
					// an event 10 seconds after activity is dropped.
					if (System.currentTimeMillis() - Application.lastActiveTime > 30000) {
						Message msg = new Message();
						msg.what = 2;
						msg.obj = param;
						msg.arg2 = mode;
						handler.sendMessage(msg);
					}
					break;
				case 68:
					// Forwarded only 30 seconds after lastStartTime, and retryCount grows only
					// when the message is actually sent.
					if (System.currentTimeMillis() - Application.lastStartTime > 30000) {
						Application.retryCount++;
						Message msg = new Message();
						msg.what = 2;
						msg.arg2 = mode;
						handler.sendMessage(msg);
					}
					break;
				case 67: {
					Message msg = new Message();
					msg.what = 2;
					msg.arg2 = mode;
					msg.obj = param;
					handler.sendMessage(msg);
					break;
				}
				case 73: {
					Message msg = new Message();
					msg.what = 2;
					msg.arg2 = mode;
					handler.sendMessage(msg);
					break;
				}
				case 70: {
					Message msg = new Message();
					msg.what = 2;
					msg.arg2 = mode;
					msg.obj = param;
					handler.sendMessage(msg);
					break;
				}
				// Any other code is forwarded with its parameter.
				default: {
					Message msg = new Message();
					msg.what = 2;
					msg.obj = param;
					msg.arg2 = mode;
					handler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			// This also catches the NullPointerException thrown when no UI handler has been set.
			Services.logger.info("reportError", e);
		}
	}

}
