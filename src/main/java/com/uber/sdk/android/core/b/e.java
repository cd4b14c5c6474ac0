package com.uber.sdk.android.core.b;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.util.Log;

import com.uber.sdk.android.core.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A utility class to provide common utility methods to determine context of application usage and
 * allow for better debugging.
 */
public class e {
    /**
     * Returns the SHA-1 digest of the input as a hex string, or null if the algorithm is unavailable.
     */
    public static String a(byte[] input) {
        return a("SHA-1", input);
    }

    private static String a(String algorithm, byte[] input) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // Returns null rather than throwing, so callers must handle null.
            return null;
        }
        return a(digest, input);
    }

    private static String a(MessageDigest digest, byte[] input) {
        digest.update(input);
        byte[] messageDigest = digest.digest();
        StringBuilder builder = new StringBuilder();
        for (byte b : messageDigest) {
            // Each byte becomes exactly two lowercase hex digits, high nibble first. Masking with
            // 0xf keeps a negative byte's sign bits out: (byte)0xA5 gives "a5" and 0x05 gives
            // "05". A SHA-1 result is therefore 40 characters.
            builder.append(Integer.toHexString((b >> 4) & 0xf));
            builder.append(Integer.toHexString((b >> 0) & 0xf));
        }
        return builder.toString();
    }

    /**
     * Checks whether the application is in a debug build or production build, as defined in the
     * manifest by the android:debuggable attribute.
     *
     * @param context The application's associated Context
     * @return true if the application is in a debug build, otherwise application is in production
     * build
     */
    public static boolean a(@NonNull Context context) {
        // This reads the installed app's debuggable flag. Any build marked debuggable in its
        // manifest counts as debug.
        return (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Shows an error dialog for use in debugging only.
     *
     * @param activity The application's associated Activity
     * @param message The error message that you want to log for debugging
     * @param title The error dialog title
     * @param messageToDisplay The error dialog body text that you want to display
     * @param throwable The error that you want to log for debugging
     * @return true if the dialog was shown
     */
    public static boolean a(
            @NonNull final Activity activity,
            @NonNull final String message,
            @NonNull final String title,
            @NonNull final String messageToDisplay,
            @NonNull final RuntimeException throwable) {
        // Always log out the error.
        Log.e("UberSDK", message, throwable);
        // Only show a dialog to the user if the application is in a debug build.
        if (e.a(activity)) {
            // The OK listener does nothing. The click only dismisses the dialog.
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(messageToDisplay)
                    .setNeutralButton(R.string.ub__alert_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alertDialogBuilder.show();
            return true;
        } else {
            return false;
        }
    }
}
