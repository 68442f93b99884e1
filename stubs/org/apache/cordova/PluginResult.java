// Stand-in for Apache Cordova 3.x's PluginResult (not served by any registry): only what this app calls.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {

	public enum Status {
		NO_RESULT,
		OK,
		MALFORMED_URL_EXCEPTION,
		IO_EXCEPTION,
		INVALID_ACTION,
		JSON_EXCEPTION,
		ERROR
	}

	private final Status mStatus;
	private final Object mMessage;
	private boolean mKeepCallback = false;

	public PluginResult(Status status) {
		// The message is null here; Cordova uses a fixed text for the status.
		this(status, (Object) null);
	}

	public PluginResult(Status status, String message) {
		this(status, (Object) message);
	}

	public PluginResult(Status status, JSONObject message) {
		this(status, (Object) message);
	}

	public PluginResult(Status status, JSONArray message) {
		this(status, (Object) message);
	}

	public PluginResult(Status status, int message) {
		this(status, (Object) Integer.valueOf(message));
	}

	public PluginResult(Status status, boolean message) {
		this(status, (Object) Boolean.valueOf(message));
	}

	private PluginResult(Status status, Object message) {
		mStatus = status;
		mMessage = message;
	}

	public void setKeepCallback(boolean keepCallback) {
		mKeepCallback = keepCallback;
	}

	public boolean getKeepCallback() {
		return mKeepCallback;
	}

	public Status getStatus() {
		return mStatus;
	}

	/**
	 * @return the message as it was given: a String, JSONObject, JSONArray, Integer, Boolean or null
	 */
	public Object getMessage() {
		return mMessage;
	}
}
