/*
 * Fills two 256-entry tables in a static initialiser: every code gets the plain fill, then the
 * listed codes are overwritten. colors is the table in use, and switching palettes means pointing
 * it at the other table.
 */
package se.pridatra.core;

/**
 * Day and night map colours, RGB packed into an int, indexed by the map colour codes: 214-218
 * area fills, 220 the route corridor, 225-227 road fills and 232-234 road outlines (the number
 * ending 1 is the motorway, 2 a main road, the rest minor roads). Codes without a colour of their
 * own get the plain fill. enabled is true while the night colours are in use.
 */
public final class ColorPalette {

	/**
	 * 256 entries, so any code from 0 to 255 indexes them.
	 */
	public static final int[] defaultColors = new int[256];
	public static final int[] alternateColors = new int[256];

	/**
	 * Shared static state: readers should go through colors rather than picking a table directly.
	 */
	public static int[] colors = defaultColors;
	public static boolean enabled = false;

	static {
		for (int i = 0; i < 256; i++) {
			// The plain day and night fills every code starts with.
			defaultColors[i] = 0xEDEAE2;
			alternateColors[i] = 0x2A2A2A;
		}
		set(214, 0xAAD3DF, 0x1F3A4D);	// water
		set(216, 0xC8E6A0, 0x2E4A2A);	// park
		set(217, 0xE8E0D8, 0x3A3633);	// built-up area
		set(218, 0xDDD5E8, 0x3A3545);	// other area
		set(220, 0x1E88E5, 0x42A5F5);	// route corridor
		set(225, 0xFFFFFF, 0x707070);	// minor road
		set(226, 0xFFE082, 0x8C7A3C);	// main road
		set(227, 0xF4A340, 0x9C6A2A);	// motorway
		set(232, 0x9E9E9E, 0x303030);	// minor road outline
		set(233, 0xC9A030, 0x4A3F1E);	// main road outline
		set(234, 0xC0702A, 0x4D2F14);	// motorway outline
	}

	private static void set(int code, int day, int night) {
		// Writes the same code in both tables, so day and night always cover the same codes.
		defaultColors[code] = day;
		alternateColors[code] = night;
	}
}
