/*
 * Cordova plugin that opens native screens from JavaScript. "pickPhotos" starts a file browser
 * activity for a result and later returns the chosen URIs through onActivityResult. "viewImage"
 * starts an image viewer with a URL and reports success at once. Both activity classes are looked
 * up by name from string resources and cached in static fields, so the lookup runs once per
 * process and is shared by every instance.
 */
package com.melterio.plugins;

import android.content.Intent;

import com.melterio.FASTcloud.R;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class MediaUtils extends CordovaPlugin {

	/**
	 * Passed to startActivityForResult and matched in onActivityResult to recognise the file
	 * browser's reply.
	 */
	private static final int FILE_BROWSER_ACTIVITY_REQUEST_CODE = 1;
	private static Class<?> sFileBrowserActivity = null;
	private static Class<?> sImageViewerActivity = null;
	/**
	 * Holds the callback of the latest execute call, because onActivityResult has no other way to
	 * answer; a later call replaces it.
	 */
	private CallbackContext callbackContext;

	public MediaUtils() {
		super();
	}

	/**
	 * Executes the request.
	 * 
	 * @param action
	 *            The action to execute.
	 * @param args
	 *            JSONArry of arguments for the plugin.
	 * @param callbackContext
	 *            The callback context used when calling back into JavaScript.
	 * @return True if the action was valid, or false if not.
	 * @throws JSONException
	 */
	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
			throws JSONException {
		boolean result = true;
		this.callbackContext = callbackContext;

		if (action.equals("pickPhotos")) {
			// If the class named in resources cannot be loaded, the method returns true and sends
			// no result to JavaScript.
			if (sFileBrowserActivity == null) {
				String fileBrowserClassName = cordova.getActivity().getResources()
						.getString(R.string.fileBrowserActivity);
				try {
					sFileBrowserActivity = Class.forName(fileBrowserClassName);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					return result;
				}

			}
			final Intent i = new Intent(cordova.getActivity(), sFileBrowserActivity);

			if (this.cordova != null) {
				this.cordova.startActivityForResult(this, i,
						FILE_BROWSER_ACTIVITY_REQUEST_CODE);
			}
			// NO_RESULT with keepCallback keeps the JavaScript callback open, so onActivityResult
			// can complete it later.
			PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
			pluginResult.setKeepCallback(true);

			callbackContext.sendPluginResult(pluginResult);
		} else if (action.equals("viewImage")) {
			if (sImageViewerActivity == null) {
				String imageViewerActivityClassName = cordova.getActivity().getResources()
						.getString(R.string.imageViewerActivity);
				try {
					sImageViewerActivity = Class.forName(imageViewerActivityClassName);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					return result;
				}
			}
			// The first argument is the image URL and is passed on as the "url" extra; getString
			// throws JSONException if it is missing.
			String url = args.getString(0);
			Intent intent = new Intent(cordova.getActivity(), sImageViewerActivity);
			intent.putExtra("url", url);
			cordova.getActivity().startActivity(intent);
			callbackContext.success();
		} else {
			// Unknown actions get INVALID_ACTION, and execute returns false.
			this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
			result = false;
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (MediaUtils.FILE_BROWSER_ACTIVITY_REQUEST_CODE == requestCode) {
			try {
				// The "URIs" string list becomes a JSON array; if this throws, for example on a
				// null intent, success is reported with no payload.
				ArrayList<String> res = intent.getStringArrayListExtra("URIs");
				callbackContext.success(new JSONArray(res));
			} catch (Exception e) {
				callbackContext.success();
			}
		}
	}
}
