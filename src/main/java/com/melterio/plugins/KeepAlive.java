/*
 * Registers a plugin whose execute accepts every action name and returns true without reading its
 * arguments or sending any result.
 */
package com.melterio.plugins;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class KeepAlive extends CordovaPlugin {

    public KeepAlive() {
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return true;
    }
}
