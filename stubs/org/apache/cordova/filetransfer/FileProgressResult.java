// Stand-in for FileProgressResult of Apache Cordova's file-transfer plugin (not served by any
// registry): the progress of a transfer as the page's JavaScript receives it.
package org.apache.cordova.filetransfer;

import org.json.JSONException;
import org.json.JSONObject;

public class FileProgressResult {

	private boolean lengthComputable = false;
	private long loaded = 0;
	private long total = 0;

	public void setLengthComputable(boolean computable) {
		this.lengthComputable = computable;
	}

	public void setLoaded(long bytes) {
		this.loaded = bytes;
	}

	public void setTotal(long bytes) {
		this.total = bytes;
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("lengthComputable", lengthComputable);
		json.put("loaded", loaded);
		json.put("total", total);
		return json;
	}
}
