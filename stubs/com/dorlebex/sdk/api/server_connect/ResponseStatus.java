/*
 * Stand-in for the Dorlebex SDK's ResponseStatus: the status part of a server answer.
 */
package com.dorlebex.sdk.api.server_connect;

public class ResponseStatus {
	private boolean isSuccessful;
	private String errorCode;

	public boolean isSuccessful() {
		return isSuccessful;
	}

	public void setIsSuccessful(boolean isSuccessful) {
		this.isSuccessful = isSuccessful;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
}
