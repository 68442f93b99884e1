// Stand-in for Apache Cordova 3.x's CordovaActivity (not served by any registry): the host
// activity that makes the web view, shows the splash screen, runs plugin work on a thread pool
// and hands activity results back to the plugin that asked for them.
package org.apache.cordova;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CordovaActivity extends Activity implements CordovaInterface {

	protected CordovaWebView appView;
	protected String launchUrl = "file:///android_asset/www/index.html";
	protected int splashscreen = 0;

	private final ExecutorService mThreadPool = Executors.newCachedThreadPool();
	private CordovaPlugin mActivityResultCallback;

	protected CordovaWebView makeWebView() {
		return new CordovaWebView(this);
	}

	protected CordovaWebViewClient makeWebViewClient(CordovaWebView webView) {
		return new CordovaWebViewClient(this, webView);
	}

	protected CordovaChromeClient makeChromeClient(CordovaWebView webView) {
		return new CordovaChromeClient(this, webView);
	}

	public void loadUrl(String url) {
		if (appView == null) {
			// appView is set before the clients are made, as they may read it.
			appView = makeWebView();
			appView.setWebViewClient(makeWebViewClient(appView));
			appView.setWebChromeClient(makeChromeClient(appView));
			setContentView(appView);
		}
		appView.loadUrl(url);
	}

	public void loadUrl(String url, int time) {
		showSplashScreen(time);
		loadUrl(url);
	}

	protected void showSplashScreen(int time) {
		final Dialog splashDialog = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
		ImageView splash = new ImageView(this);
		splash.setImageResource(splashscreen);
		splashDialog.setContentView(splash);
		splashDialog.setCancelable(false);
		splashDialog.show();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				splashDialog.dismiss();
			}
		}, time);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public ExecutorService getThreadPool() {
		return mThreadPool;
	}

	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		mActivityResultCallback = command;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (mActivityResultCallback != null) {
			mActivityResultCallback.onActivityResult(requestCode, resultCode, intent);
		}
	}
}
