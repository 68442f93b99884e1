// Stand-in for Apache Cordova 3.x's CordovaWebViewClient (not served by any registry): a plain WebViewClient.
package org.apache.cordova;

import android.webkit.WebViewClient;

public class CordovaWebViewClient extends WebViewClient {

	/**
	 * Ignores both arguments, unlike Cordova, which keeps them.
	 */
	public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
	}
}
