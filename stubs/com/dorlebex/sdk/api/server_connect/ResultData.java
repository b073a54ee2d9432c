/*
 * Stand-in for the Dorlebex SDK's ResultData: a server answer's status and data.
 */
package com.dorlebex.sdk.api.server_connect;

public class ResultData<T> {
	private ResponseStatus responseStatus;
	private T data;

	public ResponseStatus getResponseStatus() {
		return responseStatus;
	}

	public void setResponseStatus(ResponseStatus responseStatus) {
		this.responseStatus = responseStatus;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
