/*
 * Cordova activity that loads the app page with the device language and forwards a URI received by
 * intent to the page's handleOpenURL. The first URI goes to the web view client, which delivers it
 * after the page loads; later intents inject the call directly. The client is built by reflection
 * from a class name in a string resource and replaced by MyHCWebViewClient before Honeycomb. While
 * finishing, it asks FileTransfer to abort transfers.
 */
package com.melterio.mobileWebDav;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.melterio.FASTcloud.R;
import com.melterio.plugins.fileTransfer.FileTransfer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class mobileWebDav extends CordovaActivity {

	/**
	 * Set by handleIntentAction from each intent, and null when the intent carries no URI.
	 */
	protected String mPathToUpload;
	/**
	 * Static, so the class-name lookup runs once per process and is shared by all instances.
	 */
	private static Class<?> sICWebViewClient = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Locale locale = getResources().getConfiguration().locale;
		String lang = locale.getLanguage();

		// Runs first so mPathToUpload is already set when the web view client, created later in
		// startup, copies it.
		handleIntentAction(getIntent());
		super.onCreate(savedInstanceState);

		// The language code, such as "en", reaches the page as the lang query parameter.
		super.loadUrl(launchUrl + "?lang=" + lang, 50000);		
	}

	@Override
	protected CordovaWebView makeWebView() {
		return new CordovaWebView(this);
	}
	
	@Override
	protected CordovaWebViewClient makeWebViewClient(CordovaWebView webView) {
		boolean stopUponSslError = getStopUponSslError();
		
		// The client is built by reflection on every device, then replaced by the older client
		// below Honeycomb.
		CordovaWebViewClient webViewClient  = getIcWebViewClient(stopUponSslError);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			webViewClient = new MyHCWebViewClient(this, webView, mPathToUpload, stopUponSslError);
		
		return webViewClient;
	}
	
	@Override
	protected CordovaChromeClient makeChromeClient(CordovaWebView webView) {
		return new CordovaChromeClient(this, webView);
	}

	@Override
	protected void onNewIntent(Intent theIntent) {
		super.onNewIntent(theIntent);
		handleIntentAction(theIntent);
		// The page is already loaded here, so the call is injected directly instead of waiting for
		// onPageFinished.
		if (null!= mPathToUpload)
			super.loadUrl("javascript:handleOpenURL(" + JSONObject.quote(mPathToUpload) + ")");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs only when the activity is finishing, not on an ordinary pause.
		if (isFinishing()) {
			FileTransfer fileTransfer = new FileTransfer();
			try {
				fileTransfer.execute("abortAllNonRetries", new JSONArray(), null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}	

	private void handleIntentAction(Intent theIntent) {
		String action = theIntent.getAction();
		// Reset first, so an intent without a URI clears any path from an earlier intent.
		mPathToUpload = null;
		// ACTION_SEND carries the URI in EXTRA_STREAM, while ACTION_VIEW carries it as the intent
		// data.
		if (Intent.ACTION_SEND.equalsIgnoreCase(action) && theIntent.hasExtra(Intent.EXTRA_STREAM)) {
			mPathToUpload = theIntent.getParcelableExtra(Intent.EXTRA_STREAM).toString();
		} else if (Intent.ACTION_VIEW.equalsIgnoreCase(action) && theIntent.getData() != null) {
				mPathToUpload = theIntent.getData().toString();
		}		
	}

	@Override
	protected void showSplashScreen(int time) {
		splashscreen = R.drawable.splash;
		super.showSplashScreen(time);
	}
	
	private CordovaWebViewClient getIcWebViewClient(boolean stopUponSslError) {
		if (null == sICWebViewClient) {
			String icWebViewClientClassName = getResources().getString(R.string.ICWebViewClient);
			try {
				sICWebViewClient = Class.forName(icWebViewClientClassName);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return null;
			}
		}
		// getDeclaredConstructor matches these types exactly, including the primitive boolean, so
		// they must follow the client constructor's parameter list.
		Class<?>[] cArg = new Class[4];
		cArg[0] = CordovaInterface.class;
		cArg[1] = CordovaWebView.class;
		cArg[2] = String.class;
		cArg[3] = boolean.class;
		
		CordovaWebViewClient webViewClient = null;
		try {
			// Any reflection failure is logged and leaves the result null.
			webViewClient = (CordovaWebViewClient) sICWebViewClient.getDeclaredConstructor(cArg).newInstance(this, appView, mPathToUpload, stopUponSslError);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return webViewClient;
	}
	
	private boolean getStopUponSslError() {
		InputStream confInputStream;
		// Stays true when the asset cannot be read or parsed, or the key is missing, because
		// getBoolean then throws a JSONException.
		boolean stopUponSslError = true;
		String confStr;
		JSONObject confJson;
		try {
			confInputStream = getAssets().open("www/conf.js");
			int size = confInputStream.available();
			byte[] buffer = new byte[size];
			confInputStream.read(buffer);
			confInputStream.close();
			confStr = new String(buffer, "UTF-8");
			// Text before the first brace, such as a variable assignment, is dropped so the rest
			// parses as a JSON object.
			confStr = confStr.substring(confStr.indexOf('{'));
			confJson = new JSONObject(confStr);
			if (null != confJson)
				stopUponSslError = confJson.getBoolean("stopUponSslError"); 
		} catch (IOException | JSONException e) {}
		
		return stopUponSslError;
	}
}
