/*
 * Checks the main activity: the launch page, its language and WebView client, the splash dialog,
 * files handed in by SEND or VIEW intents, the answer to SSL errors, and the Cordova plugin
 * registry. WebView behaviour is read through Robolectric shadows. pageFinished plays the WebView
 * reporting a finished load and returns whatever URL the app loaded in response.
 */
package com.melterio.mobileWebDav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melterio.CordovaHost;
import com.melterio.FASTcloud.R;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class MobileWebDavTest {

	private static WebView webView(mobileWebDav app) {
		return (WebView) shadowOf(app).getContentView();
	}

	private static String pageFinished(mobileWebDav app) {
		WebView webView = webView(app);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
		return shadowOf(webView).getLastLoadedUrl();
	}

	/**
	 * Records proceed instead of acting on it, so a test can see whether the client let the load
	 * continue.
	 */
	private static class RecordingHandler extends SslErrorHandler {
		boolean proceeded = false;

		@Override
		public void proceed() {
			proceeded = true;
		}
	}

	@Test
	public void startLoadsTheLaunchPageInTheDeviceLanguageWithTheNamedClient() {
		mobileWebDav app = CordovaHost.start();

		// lang follows the device language, which is English under Robolectric's default locale.
		assertEquals("file:///android_asset/www/index.html?lang=en", shadowOf(webView(app)).getLastLoadedUrl());
		assertEquals(MyICWebViewClient.class, shadowOf(webView(app)).getWebViewClient().getClass());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Without a file to open, the finished page is left alone.
		assertEquals("file:///android_asset/www/index.html?lang=en", pageFinished(app));
	}

	@Test
	public void aSharedOrViewedFileReachesThePageOnceLoadedOrAtOnceOnANewIntent() {
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/a.pdf"));
		mobileWebDav app = Robolectric.buildActivity(mobileWebDav.class, send).setup().get();
		// The stream URI reaches the page as a quoted JSON string with each slash escaped, once
		// the page has finished loading.
		assertEquals("javascript:handleOpenURL(\"file:\\/\\/\\/sdcard\\/a.pdf\")", pageFinished(app));

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("content://docs/7"));
		ActivityController<mobileWebDav> controller = Robolectric.buildActivity(mobileWebDav.class, view).setup();
		assertEquals("javascript:handleOpenURL(\"content:\\/\\/docs\\/7\")", pageFinished(controller.get()));

		// With the page already loaded, a new intent is passed to it at once, without waiting for
		// another page finish.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/b.txt")));
		assertEquals("javascript:handleOpenURL(\"file:\\/\\/\\/sdcard\\/b.txt\")",
				shadowOf(webView(controller.get())).getLastLoadedUrl());
	}

	@Test
	public void sslErrorsProceedOnlyWhenConfNeedNotStop() {
		mobileWebDav app = CordovaHost.start();
		WebViewClient client = shadowOf(webView(app)).getWebViewClient();
		RecordingHandler handler = new RecordingHandler();
		// www/conf.js says stopUponSslError: true
		client.onReceivedSslError(webView(app), handler, null);
		assertFalse(handler.proceeded);

		// A client built with the stop flag false proceeds on the same handler.
		new MyICWebViewClient(app, null, null, false).onReceivedSslError(webView(app), handler, null);
		assertTrue(handler.proceeded);
	}

	@Test
	public void cordovaRegistryNamesEveryPluginClass() throws Exception {
		mobileWebDav app = CordovaHost.start();
		XmlResourceParser config = app.getResources().getXml(R.xml.config);
		int plugins = 0;
		// Walks every tag of res/xml/config. Each param value must name a class that loads, builds
		// with a no-argument constructor and is a CordovaPlugin, or the test fails.
		for (int event = config.getEventType(); event != XmlPullParser.END_DOCUMENT; event = config.next()) {
			if (event == XmlPullParser.START_TAG && "param".equals(config.getName())) {
				Object plugin = Class.forName(config.getAttributeValue(null, "value")).newInstance();
				assertTrue(plugin instanceof CordovaPlugin);
				plugins++;
			}
		}
		// Nine param tags are expected in the registry.
		assertEquals(9, plugins);
	}
}
