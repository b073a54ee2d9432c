/*
 * Stand-in for the Dorlebex SDK's ScreenUtils.
 */
package com.dorlebex.sdk.api.general.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {
	/** The screen's diagonal in inches, from the display metrics' pixels and dots per inch. */
	public static double getDeviceScreenSizeInInches(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		double width = metrics.widthPixels / (double) metrics.xdpi;
		double height = metrics.heightPixels / (double) metrics.ydpi;
		return Math.sqrt(width * width + height * height);
	}
}
