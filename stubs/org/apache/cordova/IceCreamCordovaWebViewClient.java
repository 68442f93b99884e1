// Stand-in for Apache Cordova 3.x's IceCreamCordovaWebViewClient (not served by any registry).
package org.apache.cordova;

public class IceCreamCordovaWebViewClient extends CordovaWebViewClient {

	public IceCreamCordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
		super(cordova, view);
	}
}
