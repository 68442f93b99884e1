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
	public boolean execute(String action, JSONArray args, CallbackContext algoCallbackContext)  throws JSONException {
		boolean isValidAction = false;
		this.callbackContext = algoCallbackContext;
		if (action.equals("removeCookies")) {
			isValidAction = true;
			removeCookies(algoCallbackContext);
		}
		else {
			this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
			isValidAction = false;
		}
		return isValidAction;
	}
	private void removeCookies(CallbackContext callbackContext) {
		CookieSyncManager.createInstance(cordova.getActivity());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		callbackContext.success();
	}
}
