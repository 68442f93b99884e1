package com.melterio.mobileWebDav;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app the way Android does and prints what it did. An example, not a test:
 *   mvn -q test -Dtest=StartApp [-Dshare=/path/of/a/file]
 * With -Dshare the app is started by a SEND intent for that file, as when a file is shared to it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		String share = System.getProperty("share");
		// Without -Dshare the app starts as from the launcher.
		if (share != null) {
			intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(share)));
		}
		mobileWebDav app = Robolectric.buildActivity(mobileWebDav.class, intent).setup().get();
		WebView webView = (WebView) shadowOf(app).getContentView();
		ShadowWebView shadowWebView = shadowOf(webView);
		String launchUrl = shadowWebView.getLastLoadedUrl();
		System.out.println("loaded URL:      " + launchUrl);
		System.out.println("web view client: " + shadowWebView.getWebViewClient().getClass().getName());
		System.out.println("splash showing:  " + ShadowDialog.getLatestDialog().isShowing());

		// The page finished loading, as the WebView would report it.
		shadowWebView.getWebViewClient().onPageFinished(webView, launchUrl);
		String sent = shadowWebView.getLastLoadedUrl();
		// An unchanged URL means the client sent nothing to the page.
		System.out.println("sent to page:    " + (sent.equals(launchUrl) ? "(nothing)" : sent));
	}
}
