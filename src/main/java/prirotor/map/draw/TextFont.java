package prirotor.map.draw;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.mivalor.util.StringUtils;

import prirotor.config.ConfigException;

/**
 * Font, used for text rendering.
 */
public final class TextFont {
	private final Paint paint;
	private final Typeface typeface;
	private final int size;
	private final int lineHeight;
	private final int bottom;

	/**
	 * Constructs a new font object, specified by the typeface and size.
	 * NOTE: Both the typeface and size are fixed, meaning that you're not allowed
	 * to change size nor style after creation of the font.
	 *
	 * @param typeface Typeface, unchangeable
	 * @param size     Font size, unchangeable
	 */
	public TextFont(Typeface typeface, int size) {
		paint = new Paint();

		this.typeface = typeface;
		this.size = size;
		paint.setTypeface(typeface);
		paint.setTextSize(size);

		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Line height is descent minus ascent, truncated; ascent is negative, so ascent -11.1 and
		// descent 2.9 give 14.
		lineHeight = (int) (metrics.descent - metrics.ascent);
		// Bottom is kept as a positive offset below the baseline and is used by the renderer for
		// vertical centering.
		bottom = (int) metrics.bottom;
	}

	/**
	 * Creates a new default font object.
	 * @return An instance of the default font
	 */
	public static TextFont defaultFont() {
		return new TextFont(Typeface.DEFAULT, 12);
	}

	/**
	 * Parses a formatted string and returns a corresponding font object.
	 *
	 * @param str Formatted string to parse from, on the format "family-style-size".
	 * @return Parsed font object
	 * @throws ConfigException If format errors were encountered
	 */
	public static TextFont parse(String str) throws ConfigException {
		// The name must have exactly three dash-separated parts, so a family name containing '-'
		// is rejected.
		String[] args = StringUtils.split(str, '-');
		if (args.length != 3) {
			throw new ConfigException("A font must contain 3 components");
		}

		// A size that is not a whole number throws NumberFormatException rather than
		// ConfigException.
		int size = Integer.parseInt(args[2]);
		int style;
		if (args[1].equals("PLAIN")) {
			style = Typeface.NORMAL;
		} else if (args[1].equals("BOLD")) {
			style = Typeface.BOLD;
		} else if (args[1].equals("ITALIC")) {
			style = Typeface.ITALIC;
		} else if (args[1].equals("BOLD_ITALIC")) {
			style = Typeface.BOLD_ITALIC;
		} else {
			throw new ConfigException("Unknown font style: " + args[1]);
		}

		// The style is matched case-sensitively; "Bold" is rejected.
		return new TextFont(Typeface.create(args[0], style), size);
	}

	/**
	 * Returns the font size of this font.
	 *
	 * @return Font size
	 */
	public final int getSize() {
		return size;
	}

	/**
	 * Returns the standard recommended line height for this font.
	 *
	 * @return Font line height
	 */
	public final int getLineHeight() {
		return lineHeight;
	}

	/**
	 * Returns the underlying Typeface.
	 *
	 * @return Typeface that represents this.
	 */
	public final Typeface getTypeface() {
		return typeface;
	}

	/**
	 * Returns the approximate width of a string, when drawn using this font.
	 *
	 * @param str String to measure width of
	 * @return Width when drawn with this font
	 */
	public final int measureWidth(String str) {
		// Fractional widths are truncated toward zero.
		return (int) paint.measureText(str);
	}

	final int getBottom() {
		return bottom;
	}
}
