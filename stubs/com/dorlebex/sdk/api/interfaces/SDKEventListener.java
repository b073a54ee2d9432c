/*
 * Stand-in for the Dorlebex SDK's SDKEventListener: the outcome of the SDK's start.
 */
package com.dorlebex.sdk.api.interfaces;

public interface SDKEventListener {
	void onInitSuccess();

	void onInitError(String message);
}
