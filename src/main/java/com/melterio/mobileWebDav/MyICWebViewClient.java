/*
 * Cordova client built on the IceCream base class that hands a stored path to the page's
 * handleOpenURL function after the first page load finishes. It then clears the path, and a
 * constructor flag decides SSL error handling.
 */
package com.melterio.mobileWebDav;

import android.annotation.SuppressLint;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.IceCreamCordovaWebViewClient;
import org.json.JSONObject;

public class MyICWebViewClient extends IceCreamCordovaWebViewClient {

	private String mPathToUpload;
	private boolean mStopUponSslError;
	
	/**
	 * The parameter types here must match the array that mobileWebDav passes to
	 * getDeclaredConstructor when it creates this class by name.
	 */
	public MyICWebViewClient(CordovaInterface ctx, CordovaWebView appView, String thePathToUpload, boolean stopUponSslError) {
		super(ctx, appView);
		mPathToUpload = thePathToUpload;
		mStopUponSslError = stopUponSslError;
	}

	@SuppressLint("NewApi")
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (!mStopUponSslError)
            	handler.proceed(); 
        }	
		
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (null != mPathToUpload){
			// The path is quoted as a JSON string so quotes or backslashes in it cannot break the
			// injected call.
			view.loadUrl("javascript:handleOpenURL(" + JSONObject.quote(mPathToUpload) + ")");
			// Cleared after use, so only the first finished page receives it.
			mPathToUpload = null;
		}
	}

}
