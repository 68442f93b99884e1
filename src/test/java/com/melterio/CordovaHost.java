package com.melterio;

import static org.junit.Assert.fail;

import android.content.Intent;

import com.melterio.mobileWebDav.mobileWebDav;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Cordova's part for the tests: starts the app's activity and calls plugins as the page would.
 */
public final class CordovaHost {

	private CordovaHost() {
	}

	public static mobileWebDav start() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(mobileWebDav.class, launch).setup().get();
	}

	/** Calls execute as Cordova does and gives back the callback the plugin answers on. */
	public static CallbackContext execute(CordovaPlugin plugin, mobileWebDav app, String action, Object... args)
			throws JSONException {
		plugin.cordova = app;
		CallbackContext callbackContext = new CallbackContext();
		plugin.execute(action, new JSONArray(args), callbackContext);
		return callbackContext;
	}

	/** Waits for the result that ends the call (one without keepCallback), running the main looper meanwhile. */
	public static PluginResult awaitEnd(CallbackContext callbackContext) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper();
			List<PluginResult> results = callbackContext.getResults();
			if (!results.isEmpty() && !results.get(results.size() - 1).getKeepCallback()) {
				return results.get(results.size() - 1);
			}
			Thread.sleep(50);
		}
		fail("no final result, only " + callbackContext.getResults().size() + " progress results");
		return null;
	}
}
