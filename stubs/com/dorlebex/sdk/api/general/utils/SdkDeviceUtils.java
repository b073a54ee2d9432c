/*
 * Stand-in for the Dorlebex SDK's SdkDeviceUtils.
 */
package com.dorlebex.sdk.api.general.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class SdkDeviceUtils {
	/** Where the app was installed from (the installer's package name), or null when unknown. */
	public static String getDeviceReferral(Context context) {
		try {
			return context.getPackageManager().getInstallerPackageName(context.getPackageName());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The screen's width (width true) or height in pixels. */
	public static int getScreenSize(Context context, boolean width) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return width ? metrics.widthPixels : metrics.heightPixels;
	}
}
