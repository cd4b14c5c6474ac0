package prirotor.map.draw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.InputStream;

/**
 * Image buffer, holding a bitmap stored in memory.
 */
public final class ImageBuffer {
	private final Bitmap bitmap;

	public static ImageBuffer decode(InputStream stream) {
		return new ImageBuffer(stream);
	}

	public static ImageBuffer create(int w, int h) {
		return new ImageBuffer(w, h);
	}

	private ImageBuffer() {
		bitmap = null;
	}

	private ImageBuffer(InputStream in) {
		// decodeStream returns null for data it cannot decode, and isEmpty then reports true.
		bitmap = BitmapFactory.decodeStream(in);

	}

	private ImageBuffer(int width, int height) {
		// ARGB_4444 holds 4 bits per channel, so colors drawn into it lose precision.
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
	}

	/**
	 * Returns the width of the image.
	 *
	 * @return Image width
	 */
	public final int getWidth() {
		return bitmap.getWidth();
	}

	/**
	 * Returns the height of the image.
	 *
	 * @return Image height
	 */
	public final int getHeight() {
		return bitmap.getHeight();
	}

	/**
	 * Fills the specified RGB array, argb is in each int.
	 *
	 * @param iArray      Array to fill
	 * @param iOffset     Offset in the array
	 * @param iStride     Stride
	 * @param iX          X
	 * @param iY          Y
	 * @param iWidth      Width to read
	 * @param iHeight     Height to read
	 */
	public final void readPixels(int[] iArray, int iOffset, int iStride,
			int iX, int iY, int iWidth, int iHeight) {
		bitmap.getPixels(iArray, iOffset, iStride, iX, iY, iWidth, iHeight);
	}

	/**
	 * The renderer draws directly into this image's bitmap, so the bitmap must be mutable, as one
	 * from create is.
	 */
	public final Renderer newRenderer() {
		return new Renderer(new Canvas(bitmap));
	}

	public final Bitmap getBitmap() {
		return bitmap;
	}

	public final void recycle() {
		// After recycle the bitmap must not be drawn or read again.
		bitmap.recycle();
	}

	/**
	 * Only an undecodable stream gives an empty buffer; the other accessors fail on one.
	 */
	public final boolean isEmpty() {
		return bitmap == null;
	}
}
