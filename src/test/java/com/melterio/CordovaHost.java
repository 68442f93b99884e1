package com.melterio;

import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.melterio.mobileWebDav.mobileWebDav;

import java.util.List;
import java.util.function.BooleanSupplier;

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
		// setup() takes the activity through create, start and resume, as a launch from the home
		// screen would.
		return Robolectric.buildActivity(mobileWebDav.class, launch).setup().get();
	}

	/** Calls execute as Cordova does and gives back the callback the plugin answers on. */
	public static CallbackContext execute(CordovaPlugin plugin, mobileWebDav app, String action, Object... args)
			throws JSONException {
		// The activity serves as the plugin's CordovaInterface, standing in for Cordova's
		// initialize.
		plugin.cordova = app;
		CallbackContext callbackContext = new CallbackContext();
		// The varargs become the JSON argument array in order. No args give an empty array.
		plugin.execute(action, new JSONArray(args), callbackContext);
		return callbackContext;
	}

	/** Waits for the result that ends the call (one without keepCallback), running the main looper meanwhile. */
	public static PluginResult awaitEnd(final CallbackContext callbackContext) throws InterruptedException {
		waitUntil(() -> {
			List<PluginResult> results = callbackContext.getResults();
			// Only the last result counts, because progress results keep the callback open.
			return !results.isEmpty() && !results.get(results.size() - 1).getKeepCallback();
		});
		List<PluginResult> results = callbackContext.getResults();
		// waitUntil gives up silently after its time, so this assertion is what fails on a
		// timeout.
		assertFalse("no final result, only progress results", results.get(results.size() - 1).getKeepCallback());
		return results.get(results.size() - 1);
	}

	/** Waits up to 20 seconds for work on other threads, running the main looper meanwhile. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// 400 rounds of 50 ms make the 20 seconds. It returns without failing if the condition
		// never holds.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
	}
}
