/*
 * Stand-in for the Dorlebex SDK's Utils.
 */
package com.dorlebex.sdk.api.general.utils;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Utils {
	/** A Handler on a given looper, declared static so that a subclass holds no outer instance. */
	public static class StaticHandler extends Handler {
		public StaticHandler(Looper looper) {
			super(looper);
		}
	}

	/**
	 * A stable id for this app and developer on this device: a name-based UUID of the two ids and
	 * the device's build fields, so it is the same on every call and every start.
	 */
	public static String generateUniqeDeviceID(String appId, String developerId) {
		String name = appId + "|" + developerId + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|"
				+ Build.DEVICE + "|" + Build.FINGERPRINT;
		return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
	}
}
