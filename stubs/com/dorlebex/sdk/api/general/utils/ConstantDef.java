/*
 * Stand-in for the Dorlebex SDK's ConstantDef.
 */
package com.dorlebex.sdk.api.general.utils;

public class ConstantDef {
	/** How the SDK is built into the app: here, into a native Android app. */
	public static final String SDK_EXTENSION_TYPE = "Native";
}
