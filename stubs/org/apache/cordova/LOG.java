// Stand-in for Apache Cordova 3.x's LOG (not served by any registry): only what this app calls.
package org.apache.cordova;

import android.util.Log;

public class LOG {

	/**
	 * Always logs, unlike Cordova, which drops it below the set log level.
	 */
	public static void d(String tag, String s) {
		Log.d(tag, s);
	}
}
