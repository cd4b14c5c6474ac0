/*
 * Supplies the Android side of an image and map-tile repository. It decodes byte arrays into
 * CachedBitmap-wrapped bitmaps, registers each bitmap with BitmapDebugger under a label for its
 * decode path, and encodes bitmaps back to PNG. It builds map tiles as BitmapItem and returns the
 * shared guidance delegate. The remaining methods answer display, size and foreground questions
 * from the context and BaseActivity's static state.
 */
package se.pridatra.android.client.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.model.MapTile;
import se.pridatra.speech.DriveListener;
import se.pridatra.request.DataReader;
import se.pridatra.request.Request;
import se.pridatra.support.Repository;
import se.pridatra.util.SpeedSample;
import se.pridatra.android.client.GuidanceDelegate;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.util.BitmapDebugger;
import se.pridatra.android.client.util.BitmapItem;
import se.pridatra.android.client.util.CachedBitmap;

public class ImageFactory implements Repository {

    private Context context;
    /**
     * -1 means the drawable has not been measured yet.
     */
    private int cachedDrawableHeight = -1;

    public ImageFactory(Context context) {
        this.context = context;
    }

    @Override
    public SpeedSample parseItemRange(byte[] data, int offset, int length) {
        // There is no null check on data. Bytes that cannot be decoded make BitmapFactory return
        // null, and that null is still registered and wrapped.
        Bitmap image = BitmapFactory.decodeByteArray(data, offset, length);
        BitmapDebugger.registerBitmap(image, "AndroidGui.createImage1");
        return new CachedBitmap(image);
    }

    @Override
    public SpeedSample decode(byte[] bytes) {
        // A null array returns null instead of a wrapper. An array that fails to decode is still
        // wrapped.
        if (bytes == null)
            return null;
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        BitmapDebugger.registerBitmap(image, "AndroidGui.createImage2");
        return new CachedBitmap(image);
    }

    @Override
    public SpeedSample decodeImage(byte[] bytes) {
        if (bytes == null)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 has no alpha and uses 2 bytes per pixel instead of 4, which halves the memory
        // for map images.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        BitmapDebugger.registerBitmap(image, "imageNoAlpha");
        // Each map image gets a distinct id from the shared counter, such as map-0 and then map-1.
        return new CachedBitmap(image, "map-" + CachedBitmap.tempIdCounter.getAndIncrement(), true);
    }

    @Override
    public byte[] encode(SpeedSample simg) {
        Bitmap bitmap = ((CachedBitmap) simg).getBitmap();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
        return os.toByteArray();
    }

    @Override
    public MapTile readFrame(DataReader dataStream) throws IOException {
        return new BitmapItem(dataStream);
    }

    @Override
    public MapTile createFrame(int x, int y, int width, int height, int detailId, float unused, boolean dark, long village, long plumb, byte[] data) {
        return new BitmapItem(x, y, width, height, detailId, unused, dark, village, plumb, data);
    }

    @Override
    public DriveListener getCurrentItem() {
        return GuidanceDelegate.getInstance();
    }

    @Override
    public int current() {
        if (cachedDrawableHeight == -1) {
            // Measured once and cached, because this method may be called often.
            cachedDrawableHeight = context.getResources().getDrawable(R.drawable.traffic_accident_tr).getIntrinsicHeight();
        }
        // Returns 1.5 times the drawable's height, truncated. For example, 40 gives 60 and 41
        // gives 61.
        return (int) (cachedDrawableHeight * 1.5);
    }

    @Override
    public boolean getFlag() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // Compares the sum of the width and height with 800. For example, 480×320 sums to exactly
        // 800 and gives false, while 480×800 gives true.
        return metrics.widthPixels + metrics.heightPixels > 800;
    }

    @Override
    public void flush() {
        // Only posts an empty message 3 to the shared activity handler.
        BaseActivity.handler.sendEmptyMessage(3);
    }

    @Override
    public void setProgress(Request req, int id, int flags) {
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean isOpen() {
        // Open whenever the app is not backgrounded, so hasPending always returns the opposite
        // value.
        return !BaseActivity.backgrounded;
    }

    @Override
    public boolean hasPending() {
        return BaseActivity.backgrounded;
    }

    @Override
    public boolean isReady() {
        return false;
    }

}
