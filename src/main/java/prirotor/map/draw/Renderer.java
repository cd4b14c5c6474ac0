package prirotor.map.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import prirotor.PointArray;

/**
 * Facilitates off-screen and/or on-screen rendering using Paint.
 */
public final class Renderer {
	private Canvas canvas = null;
	private Paint paint = null;
	private TextFont font = null;

	/**
	 * Constructs a new Renderer that will render to the given Canvas.
	 *
	 * @param canvas Canvas to use as an output device
	 */
	public Renderer(Canvas canvas) {
		this.canvas = canvas;
		this.paint = new Paint();
		// Anti-aliasing starts off; it stays off until setAntiAlias(true) is called.
		this.paint.setAntiAlias(false);
	}

	/**
	 * Sets the ARGB color to use for drawing subsequent graphics.
	 *
	 * @param color ARGB color value
	 */
	public final void setColor(int color) {
		paint.setColor(color);
	}

	/**
	 * Returns the current ARGB color.
	 */
	public final int getColor() {
		return paint.getColor();
	}

	/**
	 * Sets the stroke width to use when drawing outlined graphics.
	 *
	 * @param size The new stroke size
	 */
	public final void setStrokeWidth(int size) {
		paint.setStrokeWidth(size);
	}

	/**
	 * Sets the font to use when drawing text.
	 *
	 * @param font The new font to use
	 */
	public final void setFont(TextFont font) {
		this.font = font;
	}

	/**
	 * Draws an outlined continues path.
	 *
	 * @param points A continues set of coordinates, describing the path.
	 */
	public final void strokePath(PointArray points) {
		// Style and cap stay set on the shared paint, so later drawing inherits them until they
		// are set again.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);

		Path path = new Path();
		// The array must hold at least one point, or reading index 0 fails.
		path.moveTo(points.getX(0), points.getY(0));

		for (int i=1; i<points.getSize(); i++) {
			path.lineTo(points.getX(i), points.getY(i));
		}

		canvas.drawPath(path, paint);
	}

	/**
	 * Draws a filled continues path.
	 *
	 * @param points A continues set of coordinates, describing the path.
	 */
	public final void fillPath(PointArray points) {
		paint.setStyle(Paint.Style.FILL);

		Path path = new Path();
		path.moveTo(points.getX(0), points.getY(0));

		for (int i=1; i<points.getSize(); i++) {
			path.lineTo(points.getX(i), points.getY(i));
		}

		canvas.drawPath(path, paint);
	}

	/**
	 * Draws a filled triangle, specified by the coordinates.
	 *
	 * @param x1 X coordinate of first corner
	 * @param y1 Y coordinate of first corner
	 * @param x2 X coordinate of second corner
	 * @param y2 Y coordinate of second corner
	 * @param x3 X coordinate of third corner
	 * @param y3 Y coordinate of third corner
	 */
	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		// The first argument is passed as 2, the second is the point count of 3.
		PointArray pa = new PointArray(2, 3);
		pa.setX(0, x1);
		pa.setY(0, y1);
		pa.setX(1, x2);
		pa.setY(1, y2);
		pa.setX(2, x3);
		pa.setY(2, y3);

		fillPath(pa);
	}

	/**
	 * Draws an outlined rectangle, using the coordinates.
	 *
	 * @param x      Left coordinate to draw at
	 * @param y      Top coordinate to draw at
	 * @param width  Width of rectangle
	 * @param height Height of rectangle
	 */
	public final void strokeRect(int x, int y, int width, int height) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x, y, x+width, y+height, paint);
	}

	/**
	 * Draws an filled rectangle, using the coordinates.
	 *
	 * @param x      Left coordinate to draw at
	 * @param y      Top coordinate to draw at
	 * @param width  Width of rectangle
	 * @param height Height of rectangle
	 */
	public final void fillRect(int x, int y, int width, int height) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x+width, y+height, paint);
	}

	/**
	 * Draws an image at the specified coordinate.
	 *
	 * @param image Image to draw
	 * @param xPos  X part of position to draw at
	 * @param yPos  Y part of position to draw at
	 * @param align Drawing orientation, specifies where the x and y coordinates the image should be oriented from.
	 */
	public final void drawImage(ImageBuffer image, int xPos, int yPos, int align) {
		// Horizontal alignment: 4 left, 1 center, 8 right
		if (!hasFlag(align, 4)) {
			if (hasFlag(align, 1)) {
				xPos -= image.getWidth()/2;
			} else if (hasFlag(align, 8)) {
				xPos -= image.getWidth();
			} else {
				// Without any horizontal flag, x is discarded and the image is drawn at 0.
				xPos = 0;
			}
		}

		// Vertical alignment: 16 top, 2 center, 32 bottom
		if (!hasFlag(align, 16)) {
			if (hasFlag(align, 2)) {
				yPos -= image.getHeight()/2;
			} else if (hasFlag(align, 32)) {
				yPos -= image.getHeight();
			} else {
				// Without any vertical flag, y is discarded and the image is drawn at 0.
				yPos = 0;
			}
		}

		canvas.drawBitmap(image.getBitmap(), xPos, yPos, null);
	}

	/**
	 * Draws a string at a given coordinate, using current font.
	 *
	 * @param str   String to draw
	 * @param xPos  X part of position to draw at
	 * @param yPos  Y part of position to draw at
	 * @param align Drawing orientation, specifies where the x and y coordinates the string should be oriented from.
	 */
	public final void drawText(String str, int xPos, int yPos, int align) {
		// A font must be set first; the paint takes this font's typeface and size on every call.
		paint.setTypeface(font.getTypeface());
		paint.setTextSize(font.getSize());
		// Fill style draws solid glyphs, and the stroke width set for later strokes is kept.
		paint.setStyle(Paint.Style.FILL);

		// Without any horizontal flag, the paint keeps the alignment from the previous call.
		if (hasFlag(align, 4)) {
			paint.setTextAlign(Paint.Align.LEFT);
		} else if (hasFlag(align, 1)) {
			paint.setTextAlign(Paint.Align.CENTER);
		} else if (hasFlag(align, 8)) {
			paint.setTextAlign(Paint.Align.RIGHT);
		}

		// Vertical alignment: 16 top, 2 center, 32 bottom, 64 baseline
		if (hasFlag(align, 16)) {
			// Canvas text is drawn from the baseline, so moving down by the text size places the
			// top near y.
			yPos += paint.getTextSize();
		} else if (hasFlag(align, 2)) {
			// For size 12 and bottom 3, y moves down by 6 - 1 = 5.
			yPos += paint.getTextSize()/2-(font.getBottom()/2);
		} else if (hasFlag(align, 32)) {
			// Position is used as is
		} else if (hasFlag(align, 64)) {
			// For size 12, y moves down by 3.
			yPos += paint.getTextSize()/4;
		} else {
			// Without any vertical flag, y is discarded and the text is drawn at 0.
			yPos = 0;
		}

		canvas.drawText(str, xPos, yPos, paint);
	}

	/**
	 * Draws a string at a given coordinates, using current font. Text is rotated at the given coordinates
	 *
	 * @param str   String to draw
	 * @param pos_x Position x
	 * @param pos_y Position y
	 * @param angle Angle for rotated text
	 */
	@SuppressWarnings("deprecation")
	public final void drawRotatedText(String str, int pos_x, int pos_y, double angle, int align) {
		// Only the matrix is saved, so the rotation is undone by restore while other canvas state
		// carries on.
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		// The angle is truncated to whole degrees and negated, so a positive angle turns the text
		// counterclockwise.
		canvas.rotate(-(int)angle, pos_x, pos_y);
		drawText(str, pos_x, pos_y, align);
		canvas.restore();
	}

	/**
	 * Draws a string at a given coordinates, using current font.
	 * angled text rotates the text to fit a certain angle.
	 *
	 * @param str   String to draw
	 * @param pos_x Position x
	 * @param pos_y Position y
	 * @param dx    Distance x
	 * @param dy    Distance y
	 */
	public final void drawAngledText(String str, int pos_x, int pos_y, int dx, int dy, int align) {
		// This converts the direction to degrees, and the two negations cancel: dx=1, dy=1 gives
		// 45, and the canvas then rotates by 45 degrees, following the direction in screen
		// coordinates.
		drawRotatedText(str, pos_x, pos_y, -(Math.atan2(dy, dx)*180/3.14159), align);
	}

	/**
	 * Draws an array of pixels to the specified position
	 *
	 * @param pixels    An array of colors
	 * @param offset    Number of values in pixels that precede the first pixel to be read
	 * @param stride    Number of values to skip between rows (in pixels)
	 * @param xPos      X part of position to draw at
	 * @param yPos      Y part of position to draw at
	 * @param width     Width of the area to draw
	 * @param height    Height of the area to draw
	 * @param withAlpha If true, use the alpha channel of the array of pixels, false otherwise
	 */
	public final void drawPixels(int[] pixels, int offset, int stride, int xPos, int yPos, int width, int height, boolean withAlpha) {
		// With alpha the 4444 format keeps 4 bits per channel; without it 565 drops the alpha bits.
		Bitmap b = Bitmap.createBitmap(pixels, offset, stride, width, height, withAlpha ? Bitmap.Config.ARGB_4444 : Bitmap.Config.RGB_565);
		canvas.drawBitmap(b, xPos, yPos, null);
	}

	/**
	 * Sets to enable anti aliasing or not
	 *
	 * @param value True to enable, false to disable
	 */
	public final void setAntiAlias(boolean value) {
		paint.setAntiAlias(value);
	}

	/**
	 * Returns if anti aliasing is enabled or not
	 *
	 * @return True if enabled, false otherwise
	 */
	public final boolean isAntiAlias() {
		return paint.isAntiAlias();
	}

	/**
	 * Every bit of b must be set in a, so a multi-bit b needs all its bits.
	 */
	private static boolean hasFlag(int a, int b) {
		return (a & b) == b;
	}
}
