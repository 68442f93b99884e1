/*
 * Lets the web layer hand a file to another app, ask whether any installed app can view a file
 * type, and decrypt a file into the app cache on a background thread. openWith and canOpenWith
 * take the MIME type from the text after the last dot in the path. getDecrypt registers a
 * Decryptor in a static map keyed by the requested path and runs it on the Cordova thread pool.
 * The Decryptor streams progress results while keeping the callback open, sends the decrypted path
 * when it finishes, and removes itself from the map when done. decryptAbort removes the entry and
 * raises its abort flag, which ends the copy loop without a final success.
 */
package com.melterio.plugins;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.melterio.crypto.Crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.apache.cordova.filetransfer.FileProgressResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalFileUtil extends CordovaPlugin {

	private static final String LOG_TAG = "ExternalFileUtil";

	/**
	 * Holds the callback of the latest execute call. openWith and canOpenWith reply through it,
	 * and getDecrypt hands it to the Decryptor when the Decryptor is created.
	 */
	CallbackContext callbackContext;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext theCallbackContext)  throws JSONException {
		boolean rc = true;
		callbackContext = theCallbackContext; 
		if (action.equals("openWith")) {
			String strUrl = args.getString(0);
			String strExt = getFileExtensionFromUrl(strUrl);
			// This is null for an unknown extension, and openWith then launches the intent with
			// the URI alone.
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(strExt);			
			Uri uriFile = Uri.parse(strUrl);			
			this.openWith(Intent.ACTION_VIEW, uriFile, type);	
		} 
		else if (action.equals("getDecrypt")) {
			String jsonDecryptPath = args.getString(0);
			getDecrypt(jsonDecryptPath);
		} 
		else if (action.equals("canOpenWith")) {
			String strUrl = args.getString(0);
			canOpenWith(strUrl);
		} 
		else if (action.equals("decryptAbort")) {
			String strUrl = args.getString(0);
			decryptAbort(strUrl);
		}
		else {
			this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
			rc = false;
		}
		return rc;
	}

	protected void openWith(String action, Uri uriFile, String type) {
 		Intent actionIntent;
		if (uriFile != null) {
			actionIntent = new Intent(action,uriFile);
		}
		else {
			actionIntent = new Intent(action);
		}

		// setDataAndType is used because setting the data and the type separately clears the
		// other. With a null URI, only the type is set.
		if (type != null && uriFile != null) {
			actionIntent.setDataAndType(uriFile, type);
		}
		else if (type != null) {
			actionIntent.setType(type);
		}

		// The OK result is sent before startActivity, so it reports only that the intent was
		// built.
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
		cordova.getActivity().startActivity(actionIntent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		LOG.d(LOG_TAG, " onActivityResult ExternalFileUtil requestCode="+requestCode);
	}

	protected void getDecrypt(String jsonDecryptPath) throws JSONException {
		String cachePath =  cordova.getActivity().getCacheDir().getAbsolutePath();
		Decryptor decryptor = new Decryptor(callbackContext,
				cachePath,
				jsonDecryptPath
				);
		// The map is shared by all plugin instances and the worker threads, so every access locks
		// on it. A second request for the same path replaces the earlier entry, and only the newer
		// one can then be aborted.
		synchronized (itsActiveRequests) {
			itsActiveRequests.put(jsonDecryptPath, decryptor);
		}
		cordova.getThreadPool().execute(decryptor);
	}

	/**
	 * Static map of running decryptions, keyed by the path string given to getDecrypt. An entry
	 * leaves at abort or when run finishes.
	 */
	private static final LinkedHashMap<String, Decryptor> itsActiveRequests = new LinkedHashMap<String, Decryptor>();

	private class Decryptor implements Runnable {
		String itsCachePath;
		CallbackContext itsCallbackContext;
		/**
		 * This flag is volatile because abort is called from the plugin thread while run polls it
		 * on a pool thread.
		 */
		private volatile boolean itsShouldAbort;
		private String itsUrl;

		public Decryptor(CallbackContext theCallbackContext,String theCachePath,String theUrl) {
			itsCallbackContext = theCallbackContext;
			itsCachePath = theCachePath;
			itsUrl = theUrl;
			itsShouldAbort = false;
		}

		public void abort() {
			itsShouldAbort = true;
		}

		@Override
		public void run() {
			try {
				File fileEncrypt = getFileFromPath(itsUrl);
				InputStream isCryptRead = new FileInputStream(fileEncrypt);

				String fileName = itsUrl.substring(itsUrl.lastIndexOf("/")+1);
				String strCacheDecrypt = "file://" + itsCachePath + "/" + fileName;
				File fileDecrypt = getFileFromPath(strCacheDecrypt);
				OutputStream osCryptWrite = new FileOutputStream(fileDecrypt);

				Crypto crypt = new Crypto();
				// The stream returned by initDec replaces the raw file stream, and the loop below
				// reads only from it.
				isCryptRead = crypt.initDec(isCryptRead);

				int bytesRead = 0;
				byte[] buffer = new byte[ExternalFileUtil.MAX_BUFFER_SIZE];

				FileProgressResult progress = new FileProgressResult();
				progress.setLengthComputable(true);
				// The total is set from the encrypted file's size on disk.
				progress.setTotal(fileEncrypt.length());
				int loaded=0;
				// The abort flag is checked before each read, so after an abort at most one more
				// chunk of up to 64 KiB is written. A read returning 0 or -1 ends the loop.
				while((!itsShouldAbort) && (bytesRead = isCryptRead.read(buffer)) > 0) {
					osCryptWrite.write(buffer, 0, bytesRead);
					loaded+=bytesRead;
					// Each chunk sends a progress result with keepCallback set, so the JS callback
					// stays registered for the final result.
					sendProgressUpdate(progress,loaded);
				}
				osCryptWrite.close();
				isCryptRead.close();
				// The false argument grants read permission to every user, not only the owner.
				fileDecrypt.setReadable(true,false);
				// After an abort no final result is sent, and the partly written file stays in the
				// cache.
				if (!itsShouldAbort) {
					JSONObject rcStatus = new JSONObject();
					rcStatus.put("decryptedPath",strCacheDecrypt);
					itsCallbackContext.success(rcStatus);
				}
			} catch (JSONException ex) {
				itsCallbackContext.error("copyAndDecrypt JSONException "+ex.getMessage());
			} catch (IOException ex) {
				itsCallbackContext.error("copyAndDecrypt ioException "+ex.getMessage());
			} finally {
				// This runs on every exit path, so a finished or failed job never stays in the
				// map. Removing an entry that decryptAbort already took has no effect.
				synchronized(itsActiveRequests) {
					itsActiveRequests.remove(itsUrl);
				}
			}
		}

		private void sendProgressUpdate(FileProgressResult theProgress,int theProgressUpdate) {
			// Progress is not sent once abort is set. Any exception while building or sending the
			// result is swallowed, so the copy continues.
			if ( !itsShouldAbort){
				try {
					theProgress.setLoaded(theProgressUpdate);
					PluginResult progressResult = new PluginResult(PluginResult.Status.OK, theProgress.toJSONObject());
					progressResult.setKeepCallback(true);
					itsCallbackContext.sendPluginResult(progressResult);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Read buffer size in bytes (64 KiB), shared by every Decryptor.
	 */
	private static final int MAX_BUFFER_SIZE = 64 * 1024;

	private File getFileFromPath(String filePath) throws FileNotFoundException {
	    String FILE_PREFIX = "file://";
	    File file;
	    if (filePath.startsWith(FILE_PREFIX)){
	        file = new File(filePath.substring(FILE_PREFIX.length()));
	    }
	    else{
	        file = new File(filePath);
	    }
	    if (file.getParent() == null){
	        throw new FileNotFoundException();
	    }
	    return file;
	}

	private String getFileExtensionFromUrl(String url) {
		// No dot, or a dot only at index 0, gives an empty extension. Otherwise the extension is
		// everything after the last dot, so "x/report.tar.gz" gives "gz".
		int lastDotPosition = (url.lastIndexOf('.'));
		if (lastDotPosition > 0){
			url = url.substring(lastDotPosition+1);
		}
		else {
			url ="";
		}
		return url;
	}

	protected void canOpenWith(String strUrl) {
		boolean rc = false;
		String strExt = getFileExtensionFromUrl(strUrl);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(strExt);
		if(type!=null) {
			String cachePath =  cordova.getActivity().getCacheDir().getAbsolutePath();
			// Builds a placeholder URI with that extension in the cache. The file need not exist,
			// because queryIntentActivities matches only the intent's data and type.
			String filePath = "file://" + cachePath + "/notRealFile." + strExt;
			Uri uriFile = Uri.parse(filePath);
			Intent actionIntent = new Intent(Intent.ACTION_VIEW,uriFile);
			actionIntent.setDataAndType(uriFile, type);
			PackageManager packageManager = this.cordova.getActivity().getPackageManager();
			List<ResolveInfo> activities = packageManager.queryIntentActivities(actionIntent, 0);
			if (activities.size() > 0) {
				rc = true;
			}
			else {
				rc = false;
			}
		}
		// Always replies OK with a boolean. An unknown extension yields false without querying the
		// package manager.
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,rc));
	}

	protected void decryptAbort(String jsonDecryptPath) {
			Decryptor decryptor;
			synchronized (itsActiveRequests) {
				// Because the entry is removed here, a second abort for the same path finds
				// nothing. An unknown path is ignored and gets no reply.
				decryptor = itsActiveRequests.remove(jsonDecryptPath);
			}
			if (decryptor != null) {
				decryptor.abort();
			}
	}
}
