// Stand-in for Apache Cordova 3.x's CallbackContext (not served by any registry): instead of
// handing results to the page's JavaScript, it keeps them in order for getResults().
package org.apache.cordova;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackContext {

	private final List<PluginResult> mResults = new ArrayList<PluginResult>();
	private boolean mFinished = false;

	public synchronized void sendPluginResult(PluginResult pluginResult) {
		// Like Cordova: a result without keepCallback ends the call, and later results are dropped.
		if (mFinished) {
			return;
		}
		mFinished = !pluginResult.getKeepCallback();
		mResults.add(pluginResult);
	}

	public void success() {
		sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}

	public void success(JSONObject message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void success(JSONArray message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void error(JSONObject message) {
		sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
	}

	public void error(String message) {
		sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
	}

	/**
	 * @return a copy of the results sent so far, in order
	 */
	public synchronized List<PluginResult> getResults() {
		return new ArrayList<PluginResult>(mResults);
	}
}
