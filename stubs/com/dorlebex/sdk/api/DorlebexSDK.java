/*
 * Stand-in for the Dorlebex ad SDK's entry class (the SDK is not served to this project).
 */
package com.dorlebex.sdk.api;

public class DorlebexSDK {
	/**
	 * The app id the SDK was started with. This app never starts the SDK with an id of its own, so
	 * there is none and callers use the package name.
	 */
	public static String getAppId() {
		return null;
	}
}
