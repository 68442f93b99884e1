/*
 * Answers three actions from the web layer: the installed package's version code, its version
 * name, or a JSON object describing the device. execute looks up the app's own PackageInfo before
 * it checks the action, so a failed lookup sends an ERROR result whatever the action was. The
 * device-info path uses the Bluetooth adapter's name when one is set. Otherwise it builds a name
 * from the build manufacturer and model. It replies through the callback kept in a field.
 */
package com.melterio.plugins;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppVersion extends CordovaPlugin {

	public final String ACTION_GET_VERSION_NAME = "getVersionName";
	public final String ACTION_GET_VERSION_CODE = "getVersionCode";
	public final String ACTION_GET_DEV_INFO = "DeviceInformation";

	public CallbackContext callbackContext;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext theCallbackContext) {
		boolean ret = false;

		callbackContext = theCallbackContext;

		// Starts as INVALID_ACTION and is replaced only for a recognized action or a failed
		// lookup, so an unknown action is sent this status and execute returns false.
		PluginResult result = new PluginResult(PluginResult.Status.INVALID_ACTION);
		PackageManager pm = cordova.getActivity().getPackageManager();

		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(cordova.getActivity().getPackageName(),0);
			if (action.equals(ACTION_GET_VERSION_CODE)) {
				ret = true;
				result = new PluginResult(PluginResult.Status.OK, packageInfo.versionCode);
			} else if (action.equals(ACTION_GET_VERSION_NAME)) {
				ret = true;
				result = new PluginResult(PluginResult.Status.OK, packageInfo.versionName);
			} else if (action.equals(ACTION_GET_DEV_INFO)) {
				ret = true;
				// getDevInfo replies on its own through the callbackContext field, which is why
				// that field is assigned at the top of execute.
				getDevInfo();
			}
		} catch (PackageManager.NameNotFoundException nnfe) {
			ret = false;
			result = new PluginResult(PluginResult.Status.ERROR, nnfe.getMessage());
		}

		theCallbackContext.sendPluginResult(result);
		return ret;
	}

    private void getDevInfo() {
    	JSONObject rcStatus = new JSONObject();
    	try {
			// With no usable Bluetooth name this falls back to the same manufacturer/model string
			// sent as DeviceSystemName.
			rcStatus.put("DeviceName", getUserDefinedName());
			rcStatus.put("DeviceSystemName", getDeviceName());
			rcStatus.put("DeviceSystemVersion", android.os.Build.VERSION.RELEASE);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
    	callbackContext.success(rcStatus);
    }

    private String getUserDefinedName() {
        // User defined device name
        String name = null;
        BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
        if (myDevice != null) {
            name = myDevice.getName();
            // An empty adapter name counts as unset, so the fallback applies.
            if (name != null && name.length() > 0) {
                return name;
            }
        }

        name = getDeviceName();

        return name;
    }

    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // This avoids repeating the brand when the model already begins with it. For example,
        // manufacturer "abc" with model "abc Z1" gives "Abc Z1", and manufacturer "abc" with model
        // "Z1" gives "Abc Z1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private String capitalize(String s) {
        // Null or empty input yields an empty string rather than throwing. Only the first
        // character changes, so "tab" becomes "Tab".
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
