package com.melterio.plugins;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Opens the system share chooser for plain text. The arguments are the chooser title followed by
 * the text.
 */
public class Share extends CordovaPlugin {

	public CallbackContext callbackContext;

	public Share() {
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
	 * @return True if the arguments were valid, or false if not.
	 */
	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
		boolean result = true;
		this.callbackContext = callbackContext;
		try {

			String chooserTitle = args.getString(0);
			String text = args.getString(1);

			PluginResult pluginResult = doSendIntent(chooserTitle, text);
			callbackContext.sendPluginResult(pluginResult);
		} catch (JSONException e) {
			// If either argument is missing, execute returns false and no result is sent.
			result = false;
		}
		return result;
	}

	// ------------------------------------------------------------------------
	// LOCAL METHODS
	// ------------------------------------------------------------------------

	private PluginResult doSendIntent(String chooserTitle, String text) {

		Intent sendIntent = new Intent(Intent.ACTION_SEND);

		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);

		Intent shareIntent = Intent.createChooser(sendIntent, chooserTitle);

		cordova.getActivity().startActivity(shareIntent);

		// OK means the chooser was launched, not that anything was shared.
		return new PluginResult(PluginResult.Status.OK);
	}

}
