// Stand-in for Apache Cordova 3.x's CordovaWebView (not served by any registry): a plain WebView.
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

public class CordovaWebView extends WebView {

	public CordovaWebView(Context context) {
		super(context);
	}
}
