// Stand-in for Apache Cordova 3.x's CordovaPlugin (not served by any registry): only what this app calls.
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {

	public CordovaInterface cordova;

	/**
	 * Called by Cordova when the page's JavaScript asks for an action.
	 * @return false when the action is not known
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}
}
