// Stand-in for Apache Cordova 3.x's CordovaChromeClient (not served by any registry): a plain WebChromeClient.
package org.apache.cordova;

import android.webkit.WebChromeClient;

public class CordovaChromeClient extends WebChromeClient {

	/**
	 * Ignores both arguments, unlike Cordova, which keeps them.
	 */
	public CordovaChromeClient(CordovaInterface cordova, CordovaWebView view) {
	}
}
