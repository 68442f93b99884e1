/*
 * Tests four small Cordova plugins (AppVersion, Share, CleanUtils and KeepAlive) by running
 * actions through CordovaHost on a fresh host app. Most checks expect exactly one result per call.
 * Robolectric shadows stand in for the device's Build fields, the started activities and the
 * WebView cookie store.
 */
package com.melterio.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.webkit.CookieManager;

import com.melterio.CordovaHost;
import com.melterio.mobileWebDav.mobileWebDav;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

	private mobileWebDav mApp;

	@Before
	public void startApp() {
		mApp = CordovaHost.start();
	}

	/**
	 * Fails the test if the plugin sent progress results or nothing, so every caller also checks
	 * that the action ends in a single answer.
	 */
	private PluginResult only(CallbackContext callbackContext) {
		List<PluginResult> results = callbackContext.getResults();
		assertEquals(1, results.size());
		return results.get(0);
	}

	@Test
	public void appVersionAnswersTheManifestVersionsAndTheDevice() throws Exception {
		// The version name comes back as a String and the version code as an int, both from the
		// test manifest.
		assertEquals("1.0", only(CordovaHost.execute(new AppVersion(), mApp, "getVersionName")).getMessage());
		assertEquals(1, only(CordovaHost.execute(new AppVersion(), mApp, "getVersionCode")).getMessage());

		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setModel("SM-G991B");
		ShadowBuild.setVersionRelease("14");
		JSONObject device = (JSONObject) only(CordovaHost.execute(new AppVersion(), mApp, "DeviceInformation")).getMessage();
		// The manufacturer is capitalised and put before the model: "samsung" plus "SM-G991B"
		// gives "Samsung SM-G991B".
		assertEquals("Samsung SM-G991B", device.getString("DeviceSystemName"));
		assertEquals("14", device.getString("DeviceSystemVersion"));
		assertTrue(device.getString("DeviceName").length() > 0);

		// When the model already starts with the manufacturer, the name is not doubled.
		ShadowBuild.setModel("samsung SM-G991B");
		device = (JSONObject) only(CordovaHost.execute(new AppVersion(), mApp, "DeviceInformation")).getMessage();
		assertEquals("Samsung SM-G991B", device.getString("DeviceSystemName"));

		// An action the plugin does not know gives INVALID_ACTION rather than a thrown error.
		assertEquals(PluginResult.Status.INVALID_ACTION,
				only(CordovaHost.execute(new AppVersion(), mApp, "getBuildDate")).getStatus());
	}

	@Test
	public void shareSendsTheTextThroughAChooser() throws Exception {
		assertEquals(PluginResult.Status.OK,
				only(CordovaHost.execute(new Share(), mApp, "share", "Send link", "https://server.example/s/abc")).getStatus());
		// The shadow records the activity the plugin started, which is a chooser wrapping the real
		// send intent.
		Intent chooser = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send link", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("https://server.example/s/abc", send.getStringExtra(Intent.EXTRA_TEXT));

		Share share = new Share();
		// Set by hand, since the plugin is called directly here rather than through CordovaHost.
		share.cordova = mApp;
		// With only a title and no text, execute answers false instead of sending a result.
		assertFalse(share.execute("share", new JSONArray().put("Send link"), new CallbackContext()));
	}

	@Test
	public void cleanUtilsRemovesTheWebViewCookies() throws Exception {
		CookieManager.getInstance().setCookie("https://server.example", "JSESSIONID=abc");
		// The return value is not used; the effect is checked in the shared CookieManager.
		CordovaHost.execute(new CleanUtils(), mApp, "removeCookies");
		assertNull(CookieManager.getInstance().getCookie("https://server.example"));

		assertEquals(PluginResult.Status.INVALID_ACTION,
				only(CordovaHost.execute(new CleanUtils(), mApp, "removeAll")).getStatus());
	}

	@Test
	public void keepAliveAnswersTrueAndNothingElse() throws Exception {
		KeepAlive keepAlive = new KeepAlive();
		CallbackContext callbackContext = new CallbackContext();
		assertTrue(keepAlive.execute("keepAlive", new JSONArray(), callbackContext));
		// The action is reported as handled, yet no result is sent back to the page.
		assertTrue(callbackContext.getResults().isEmpty());
	}
}
