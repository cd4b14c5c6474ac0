/*
 * Opens a bundled asset as an AssetFileDescriptor and accepts an optional leading slash; an
 * IOException is logged and yields null.
 */
package se.pridatra.android.client.util.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class AssetFileUtils {

    public static AssetFileDescriptor openAssetFd(Context context, String name) {
        AssetFileDescriptor assetFileDescriptor = null;
        try {
            // Asset paths are relative to the assets root, so one leading slash is dropped:
            // "/a.ogg" opens "a.ogg".
            if (name.startsWith("/")) {
                assetFileDescriptor = context.getAssets().openFd(name.substring(1));
            } else {
                assetFileDescriptor = context.getAssets().openFd(name);
            }
        } catch (IOException e) {
            Log.e("MediaUtils", "getResourceAsFileDescriptor", e);
        }
        return assetFileDescriptor;
    }
}
