package com.TorsaZa.tamer;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Reads the kind and size of the display.
 */
final class DisplayUtils
{
	private DisplayUtils()
	{
	}

	/**
	 * A large or extra large screen counts as a tablet.
	 */
	static boolean isTablet(Context context)
	{
		// The mask isolates the size bits. Size constants ascend, so >= LARGE also takes XLARGE.
		return (context.getResources().getConfiguration().screenLayout
			& Configuration.SCREENLAYOUT_SIZE_MASK)
			>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The width of the display in pixels.
	 */
	static int getDisplayWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
