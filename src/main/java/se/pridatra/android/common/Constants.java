/*
 * A fixed array is shared through static access, and init writes four of its slots.
 */
package se.pridatra.android.common;

import android.content.Context;
import android.content.res.Resources;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

/**
 * Display-dependent sizes in pixels, filled once when the core starts. Index 56 is the size of
 * ad images, 61 and 62 the banner width and height, 64 the size of product icons.
 */
public class Constants {

	/**
	 * 65 slots make 64 the highest index; slots not set in init stay 0.
	 */
	public static final int[] values = new int[65];

	public static void init(Context context) {
		Resources res = context.getResources();
		// 32 dp truncated to pixels, e.g. 48 at density 1.5; ads and product icons share this
		// size.
		int iconSize = (int) (res.getDisplayMetrics().density * 32);
		values[56] = iconSize;
		values[61] = res.getDimensionPixelSize(R.dimen.banner_width);
		values[62] = res.getDimensionPixelSize(R.dimen.banner_height);
		values[64] = iconSize;
	}
}
