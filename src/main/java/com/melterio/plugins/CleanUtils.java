/*
 * Exposes one action, removeCookies, which clears every cookie in the WebView cookie store and
 * then reports success. Any other action is answered with INVALID_ACTION, and execute returns
 * false.
 */
package com.melterio.plugins;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class CleanUtils extends CordovaPlugin {

	public CallbackContext callbackContext;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext theCallbackContext)  throws JSONException {
		boolean isValidAction = false;
		this.callbackContext = theCallbackContext;
		if (action.equals("removeCookies")) {
			isValidAction = true;
			removeCookies(theCallbackContext);
		}
		else {
			this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
			isValidAction = false;
		}
		return isValidAction;
	}
	private void removeCookies(CallbackContext callbackContext) {
		// The legacy cookie sync manager is initialized for this activity before the cookie store
		// is touched.
		CookieSyncManager.createInstance(cordova.getActivity());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		callbackContext.success();
	}
}
