// Stand-in for Apache Cordova 3.x's CordovaInterface (not served by any registry): only what this app calls.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {

	public Activity getActivity();

	public ExecutorService getThreadPool();

	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);
}
