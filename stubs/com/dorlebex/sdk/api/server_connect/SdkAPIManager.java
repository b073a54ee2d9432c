/*
 * Stand-in for the Dorlebex SDK's SdkAPIManager (its server can't be had). Sending keeps each
 * payload, in order, for getSentPayloads, and answers as the server does on success: successful,
 * message code "1000", data true.
 */
package com.dorlebex.sdk.api.server_connect;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SdkAPIManager {
	public static final String SUCCESS_CODE = "1000";

	private static SdkAPIManager instance;

	private final List<String> sentPayloads = new ArrayList<>();

	public static synchronized SdkAPIManager getSdkApiInstance(Context context) {
		if (instance == null) {
			instance = new SdkAPIManager();
		}
		return instance;
	}

	/** Sends on the calling thread. */
	public ResultData<Boolean> sendDorlebexEventsToServerNotAsync(String payload) {
		synchronized (sentPayloads) {
			sentPayloads.add(payload);
		}
		ResponseStatus status = new ResponseStatus();
		status.setIsSuccessful(true);
		status.setErrorCode(SUCCESS_CODE);
		ResultData<Boolean> result = new ResultData<>();
		result.setResponseStatus(status);
		result.setData(true);
		return result;
	}

	/** The payloads sent so far, oldest first. */
	public List<String> getSentPayloads() {
		synchronized (sentPayloads) {
			return new ArrayList<>(sentPayloads);
		}
	}
}
