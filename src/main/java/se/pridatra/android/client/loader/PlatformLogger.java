/*
 * Sends logging calls to Android Log under one tag. info and warn write only when
 * AppConfig.debugLogging is set, while error and debug always write at error level. Several
 * methods append the class name of a stack frame to non-null messages. Both log methods discard
 * their input.
 */
package se.pridatra.android.client.loader;

import android.util.Log;

import se.pridatra.android.client.config.AppConfig;
import se.pridatra.support.Logger2;

public class PlatformLogger implements Logger2 {

    @Override
    public void info(String msg) {
        if (AppConfig.debugLogging) {
            if (msg != null) {
                // Appends a tab marker and the class name of the fourth stack frame. Calling
                // through any extra wrapper method shifts which class is named.
                msg += " \t::: " + Thread.currentThread().getStackTrace()[3].getClassName();
            } else {
                // A null message is logged as an empty string, with no class suffix.
                msg = "";
            }
            Log.i("AndroidLogger", msg);
        }
    }

    @Override
    public void info(String msg, Throwable t) {
        if (AppConfig.debugLogging) {
            Log.i("AndroidLogger", msg == null ? "" : msg, t);
        }
    }

    @Override
    public void error(String msg) {
        if (msg != null) {
            msg += " \t::: " + Thread.currentThread().getStackTrace()[3].getClassName();
        } else {
            msg = "";
        }
        Log.e("AndroidLogger", msg);
    }

    @Override
    public void error(String msg, Throwable t) {
        if (msg != null) {
            msg += " \t::: " + Thread.currentThread().getStackTrace()[3].getClassName();
        } else {
            msg = "";
        }
        Log.e("AndroidLogger", msg, t);
    }

    @Override
    public void warn(String msg) {
        if (AppConfig.debugLogging) {
            if (msg == null) {
                msg = "";
            }
            // warn writes at debug level, not warning level.
            Log.d("AndroidLogger", msg);
        }
    }

    @Override
    public void debug(String msg) {
        if (msg != null) {
            msg += " \t::: " + Thread.currentThread().getStackTrace()[3].getClassName();
        } else {
            msg = "";
        }
        // debug writes at error level whether or not debug logging is on.
        Log.e("AndroidLogger", msg);
    }

    @Override
    public void debug(String msg, Throwable t) {
        // Unlike debug(String), this adds no class name.
        Log.e("AndroidLogger", msg == null ? "" : msg, t);
    }

    @Override
    public void log(String msg) {
    }

    @Override
    public void log(String msg, Throwable t) {
    }
}
