/*
 * Runs file uploads and downloads requested from JavaScript through Cordova actions and tracks
 * them as sessions keyed by a caller-supplied session id. execute parses the arguments into an
 * Uploader or Downloader, registers it in the static sActiveRequests map and sends only the
 * session id to FileTransferService in an intent. Each transferor's run checks the server session,
 * logging in again if needed, then reads the cookie and has its subclass open both stream ends. It
 * copies bytes in 64 KB blocks with progress reports, then decides the outcome and tells an
 * optional SessionEndCallback. initCookie must run before any transfer, because the session check
 * and login read the static device id, server URL and server type that it stores.
 */
package com.melterio.plugins.fileTransfer;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import com.melterio.plugins.KeyHandler;
import com.melterio.utils.FileUtilInterface;
import com.melterio.utils.NetUtilInterface;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.filetransfer.FileProgressResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin entry point; its static fields are shared by every plugin instance and read by
 * the nested transferor classes. Every access to sActiveRequests in this class locks on the map
 * itself.
 */
public class FileTransfer extends CordovaPlugin
{

	/*
	 * A map of active sessions
	 */
	public static final LinkedHashMap<String, FileTransferor> sActiveRequests =
	                new LinkedHashMap<String, FileTransferor>();

	/*
	 * values for update session
	 */
	private static final String UPDATE_SESSION = "updateSession";

	/*
	 * The activity context
	 */
	private static Context sContext = null;

	/*
	 * The device UID and server url values used to create new cookie
	*/
	private static String sDeviceUid = null;
	/**
	 * Null until initCookie runs; new URL then fails inside isSessionValid's catch, and the status
	 * left at internal error sends control to login.
	 */
	private static String sServerUrl = null;

	/*
	 * Server type
	 */
	private static boolean sIsServerPortal;

	/*
	 * Cookie validation urls
	 */
	/*
	 * admin GUI test
	 */
	private static final String COOKIE_TEST_URL_LIC = "/admingui/api/status/mobileApp";

	/*
	 * Cordova exposed actions
	 */
	private static final String ACTION_DOWNLOAD = "download";
	private static final String ACTION_UPLOAD = "upload";
	private static final String ACTION_ABORT = "abort";
	private static final String ACTION_ABORT_ALL = "abortAll";
	private static final String ACTION_ABORT_ALL_NON_RETRIES = "abortAllNonRetries";
	/**
	 * initCookie stores the device id, server URL and portal flag, returns true and sends no
	 * callback result.
	 */
	private static final String ACTION_INIT_COOKIE = "initCookie";
	private static final String ACTION_GET_ACTIVE_SESSIONS = "getActiveSessions";


	/**
	 * execute sets this only while the stored context is still null, so the first activity seen
	 * stays in use.
	 */
	static public void setContext(Context theContext)
	{
		sContext = theContext;
	}

	public static void isSessionValid(boolean theTrustEveryone)
	{
		// verify session exist
		int responseStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;
		try
		{
			// try to execute api command for user info
			URL serverUrl = new URL(sServerUrl);
			String cookieURL = "";
			if (sIsServerPortal)
			{
				cookieURL = serverUrl.getProtocol() + "://" + serverUrl.getHost() + "/ServicesPortal/api/users";
			}
			else
			{
				cookieURL = serverUrl.getProtocol() + "://" + serverUrl.getHost() + COOKIE_TEST_URL_LIC;
			}
			NetUtilInterface connInterface = NetUtilInterface.createInterface(sContext, cookieURL);
			if (theTrustEveryone)
			{
				connInterface.setSecureConnectionToTurstAll();
			}
			// With redirects off, a redirect comes back as its own 3xx status and is treated as an
			// invalid session.
			connInterface.setInstanceFollowRedirects(false);
			connInterface.setRequestMethod("GET");

			// Reads the WebView cookie stored for the probe URL; this may be null when no cookie
			// exists.
			String cookie = CookieManager.getInstance().getCookie(cookieURL);
			connInterface.setRequestProperty("cookie", cookie);
			responseStatus = connInterface.getResponseCode();
		}
		catch (Exception e)
		{
		}

		// login in case of failure
		if (HttpURLConnection.HTTP_OK != responseStatus)
		{
			try
			{
				login(theTrustEveryone);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Returns false for unknown actions, and before Cordova is attached, so the bridge can report
	 * them. initCookie and abortAllNonRetries return true without sending any result.
	 */
	@Override
	public boolean execute(String theAction, JSONArray theArgs, CallbackContext theCallbackContext)
	                throws JSONException
	{
		// Lazy context setting
		if (sContext == null)
		{
			// Return if the cordova activity is not yet aware
			// Hopefully we will be called again later on after
			// the cordova activity will be initialized
			if (cordova == null)
			{
				return false;
			}

			setContext(cordova.getActivity());
		}

		// Determine which action was actually requested.
		if (theAction.equals(ACTION_UPLOAD) || theAction.equals(ACTION_DOWNLOAD))
		{
			transferFile(theAction, theArgs, theCallbackContext);
		}
		else if (theAction.equals(ACTION_ABORT))
		{
			abort(theArgs, theCallbackContext);
		}
		else if (theAction.equals(ACTION_ABORT_ALL))
		{
			abortAll(theArgs, theCallbackContext);
		}
		else if (theAction.equals(ACTION_ABORT_ALL_NON_RETRIES))
		{
			abortAllNonRetries();
		}
		else if (theAction.equals(ACTION_INIT_COOKIE))
		{
			// Argument order is device id, server URL, then portal flag; a missing entry throws
			// JSONException out of execute.
			sDeviceUid = theArgs.getString(0);
			sServerUrl = theArgs.getString(1);
			sIsServerPortal = theArgs.getBoolean(2);
		}
		else if (theAction.equals(ACTION_GET_ACTIVE_SESSIONS))
		{
			getActiveSessions(theArgs, theCallbackContext);
		}
		else
		{
			return false;
		}

		return true;
	}

	/**
	 * Creates, initialises and registers one transferor, unless the request only re-attaches a
	 * callback to a running session.
	 */
	private void transferFile(String theAction, JSONArray theArgs,
	                CallbackContext theCallbackContext)
	{
		FileTransferor fileTransferor = null;

		// Create the FileTransferor
		if (theAction.equals(ACTION_UPLOAD))
		{
			fileTransferor = new Uploader(theCallbackContext);
		}
		else
		{
			fileTransferor = new Downloader(theCallbackContext);
		}

		// Initialize the FileTransferor
		try
		{
			fileTransferor.init(theArgs);
		}
		catch (Exception exception)
		{
			// For a JSONException, init has already sent JSON_EXCEPTION to the callback, so
			// nothing more is sent here.
			return;
		}

		// Check for update session
		if (!isUpdateSession(fileTransferor, theCallbackContext))
		{
			String sessionId = fileTransferor.getSessionId();
			synchronized (sActiveRequests)
			{
				// A duplicate session id gets a bare ERROR result, and the transfer already
				// registered under that id is left as it is.
				if (sActiveRequests.containsKey(sessionId))
				{
					theCallbackContext.sendPluginResult(new PluginResult(
					                PluginResult.Status.ERROR));
					return;
				}

				// Add the session to the active sessions
				sActiveRequests.put(sessionId, fileTransferor);
			}

			// Pass the session to the service
			Intent intent = new Intent(sContext, FileTransferService.class);
			// Only the session id travels in the intent; the transferor object itself stays in
			// sActiveRequests.
			intent.putExtra("action", FileTransferService.ACTION_TRANSFER);
			intent.putExtra("sessionId", sessionId);
			sContext.startService(intent);
		}
	}

	/**
	 * Success is sent as soon as the abort intent is handed to the service, not when the transfer
	 * actually stops.
	 */
	private void abort(JSONArray theArgs, CallbackContext theCallbackContext) throws JSONException
	{
		String sessionId = theArgs.getString(0);

		Intent intent = new Intent(sContext, FileTransferService.class);
		intent.putExtra("action", FileTransferService.ACTION_ABORT);
		intent.putExtra("sessionId", sessionId);
		sContext.startService(intent);

		theCallbackContext.success();
	}

	private void abortAll(JSONArray theArgs, CallbackContext theCallbackContext) throws JSONException
	{
		Intent intent = new Intent(sContext, FileTransferService.class);
		intent.putExtra("action", FileTransferService.ACTION_ABORT_ALL);
		sContext.startService(intent);

		theCallbackContext.success();
	}
	
	/**
	 * Unlike abort and abortAll, this sends no result to the JavaScript callback.
	 */
	private void abortAllNonRetries() throws JSONException
	{
		Intent intent = new Intent(sContext, FileTransferService.class);
		intent.putExtra("action", FileTransferService.ACTION_ABORT_ALL_NON_RETRIES);
		sContext.startService(intent);
	}

	/**
	 * Builds the list while holding the map lock, so it is one consistent snapshot in insertion
	 * order. Each entry looks like {source, target, sessionId, purpose}.
	 */
	private void getActiveSessions(JSONArray theArgs, CallbackContext theCallbackContext) throws JSONException
	{
		synchronized (sActiveRequests)
		{
			JSONArray listOfSession = new JSONArray();
			for (Map.Entry<String, FileTransferor> entry : sActiveRequests.entrySet())
			{
				FileTransferor fileTransferor = entry.getValue();
				JSONObject sessionDetails = new JSONObject();
								
				sessionDetails.put("source", fileTransferor.getSource());
				sessionDetails.put("target", fileTransferor.getTarget());
				sessionDetails.put("sessionId", fileTransferor.getSessionId());
				sessionDetails.put("purpose", fileTransferor.getPurpose());
				listOfSession.put(sessionDetails);
			}
			theCallbackContext.success(listOfSession);
		}
		
	}

	private boolean isUpdateSession(FileTransferor theFileTransferor,
	                CallbackContext theCallbackContext)
	{
		/*
		 * an update request never creates a new session, even when no
		 * matching session exists
		 */
		if (theFileTransferor.getTarget().equals(UPDATE_SESSION))
		{
			// get the local file name
			String path = null;
			if (theFileTransferor.getSource().startsWith("file://"))
			{
				path = theFileTransferor.getSource().substring("file://".length());
			}
			else
			{
				path = theFileTransferor.getSource();
			}

			// look for session with the same local filename
			synchronized (sActiveRequests)
			{
				for (Map.Entry<String, FileTransferor> entry : sActiveRequests.entrySet())
				{
					FileTransferor fileTransferor = entry.getValue();
					if (fileTransferor.getSource().equals(path))
					{
						// just update the call back with the new
						// session
						fileTransferor.updateCallbackContext(theCallbackContext);
						// Only the first matching session in insertion order gets the new
						// callback.
						break;
					}
				}

				// update request, return so we will not create the
				// session
				return true;
			}
		}

		return false;
	}

	/**
	 * Posts a form login of the shape j_username=<uid>&j_password=<key hex> to sServerUrl.
	 * Failures surface as exceptions to the caller.
	 */
	private static void login(boolean theTrustEveryone) throws Exception
	{
		NetUtilInterface connInterface = NetUtilInterface.createInterface(sContext, sServerUrl);
		if (theTrustEveryone)
		{
			connInterface.setSecureConnectionToTurstAll();
		}
		String sharedSecret = KeyHandler.getStaticSecretKeyHex();
		StringBuilder builder = new StringBuilder();
		builder.append("j_username=");
		if (sIsServerPortal)
		{
			// The portal server expects the device id behind this percent-encoded prefix inside
			// the user name.
			builder.append("device%5c");
		}
		builder.append(sDeviceUid + "&");
		builder.append("j_password=" + sharedSecret);

		connInterface.setRequestMethod("POST");
		// writeBytes later emits one byte per char, so the char count of the body is also its byte
		// count here.
		connInterface.setRequestProperty("Content-Length",
		                String.valueOf(builder.toString().length()));
		connInterface.setRequestProperty("X-Requested-With", "XMLHttpRequest");
		connInterface.setRequestProperty("Accept-Encoding", "gzip, deflate");
		connInterface.setDoOutput(true);

		DataOutputStream outputStream = new DataOutputStream(connInterface.getOutputStream());
		outputStream.writeBytes(builder.toString());
		outputStream.flush();

		// Asking for the response code sends the request and waits for the reply; the code itself
		// is ignored.
		connInterface.getResponseCode();
		outputStream.close();
	}

	/**
	 * Downloads a URL to a local file. Arguments are: 0 source URL, 1 target path, 2 trust flag, 3
	 * session id and 4 optional headers object.
	 */
	static class Downloader extends FileTransferor
	{
		private JSONObject mHeaders;

		public Downloader(CallbackContext theCallbackContext)
		{
			super(theCallbackContext);
		}

		@Override
		protected void parseArgs(JSONArray theArgs) throws JSONException
		{
			mTrustEveryone = theArgs.optBoolean(2);
			mSessionId = theArgs.getString(3);
			mHeaders = theArgs.optJSONObject(4);
		}

		@Override
		protected InputStream getInputStream() throws Exception
		{
			return mNetUtilInterface.getInputStream();
		}

		@Override
		protected OutputStream getOutputStream() throws Exception
		{
			// The file instance is kept so that cleanUpTarget and getSuccessMessage can use the
			// same target.
			mFileUtilInterface =
			                FileUtilInterface.getNewInstance(sContext, mTarget, true);
			return mFileUtilInterface.getOutputStream();
		}

		@Override
		protected String getSessionId()
		{
			return mSessionId;
		}

		@Override
		protected String getSessionCookie()
		{
			// run calls this before preFileTransfer, so the cookie comes from the store as it
			// stands after isSessionValid.
			return CookieManager.getInstance().getCookie(mSource);
		}

		/**
		 * Opens the GET connection and adds the headers. The cookie and Accept-Encoding entries
		 * are put after the caller's headers, so they override matching keys. On a repeated run
		 * these puts overwrite the same keys instead of adding new ones.
		 */
		@Override
		protected void preFileTransfer(long theAlreadyWrittenBytes) throws Exception
		{
			mNetUtilInterface = NetUtilInterface.createInterface(sContext, mSource);
			if (mTrustEveryone)
			{
				mNetUtilInterface.setSecureConnectionToTurstAll();
			}
			mNetUtilInterface.setInstanceFollowRedirects(false);
			mNetUtilInterface.setRequestMethod("GET");

			// Automatically incorporate the cookie into the headers,
			// ensuring
			// that it taking precedence
			if (mHeaders == null)
			{
				mHeaders = new JSONObject();
			}
			// With a null cookie, JSONObject.put removes the key, so no cookie header is sent.
			mHeaders.put("cookie", mSessionCookie);

			mHeaders.put("Accept-Encoding", "gzip");

			addHeadersToRequest(mNetUtilInterface, mHeaders);

			// This triggers the request
			mNetUtilInterface.connect();

		}

		@Override
		protected void cleanUpTarget()
		{
			// run calls this only after an abort, removing the partly written file.
			mFileUtilInterface.delete();
		}

		@Override
		protected void postFileTransfer() throws Exception
		{
		}

		@Override
		protected long getInputStreamTotalLength()
		{
			String contentLengthStr = mNetUtilInterface.getHeaderField("Content-Length");
			// A chunked answer has no length: it counts as 0
			return (contentLengthStr == null) ? 0 : Long.parseLong(contentLengthStr);
		}

		/**
		 * Only status 200 counts as success; any other code, or an IOException while reading it,
		 * gives false.
		 */
		@Override
		protected boolean isSessionEndSuccessfully()
		{
			boolean result = false;

			try
			{
				if (HttpURLConnection.HTTP_OK == mNetUtilInterface.getResponseCode())
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
			catch (IOException io)
			{
			}
			return result;
		}

		@Override
		protected JSONObject getSuccessMessage()
		{
			JSONObject successMessage = new JSONObject();
			try
			{
				successMessage.put("isFile", mFileUtilInterface.isFile());
				successMessage.put("isDirectory", mFileUtilInterface.isDirectory());
				successMessage.put("name", mFileUtilInterface.getName());
				successMessage.put("fullPath", "file://"
				                + mFileUtilInterface.getAbsolutePath());
			}
			catch (JSONException unused)
			{
			}

			return successMessage;
		}

		@Override
		protected String getSourceLastModified(String theSourcePath)
		{
			return "";
		}

		@Override
		protected boolean shouldRetry()
		{
			// Only downloads whose target path contains "/favoriteFiles/" may be retried;
			// getPurpose applies the same test.
			return mTarget.contains("/favoriteFiles/");
		}

		@Override
		protected String getPurpose()
		{
			return mTarget.contains("/favoriteFiles/") ? "favorite" : "download";
		}
	}

	/**
	 * Uploads a local file as multipart form data. Arguments are: 0 source path, 1 target URL, 2
	 * file field name, 3 file name, 4 MIME type, 5 params object, 6 trust flag, 7 chunked flag, 8
	 * headers, 9 session id and 10 HTTP method.
	 */
	static class Uploader extends FileTransferor
	{

		private static final String BOUNDARY = "+++++";
		private static final String LINE_START = "--";
		private static final String LINE_END = "\r\n";
		private String mFileKey;
		private String mFileName;
		private String mMimeType;
		private JSONObject mParams;
		private JSONObject mHeaders;
		private String mHttpMethod;
		private boolean mChunkedMode;
		private String mResponseMessage = null;
		private int mResponseCode = HttpURLConnection.HTTP_BAD_REQUEST;

		public Uploader(CallbackContext theCallbackContext)
		{
			super(theCallbackContext);
		}

		@Override
		protected void parseArgs(JSONArray theArgs) throws JSONException
		{
			// mSource and mTarget are already parsed
			mFileKey = theArgs.getString(2);
			mFileName = theArgs.getString(3);
			mMimeType = theArgs.getString(4);
			mParams = theArgs.getJSONObject(5);
			mTrustEveryone = theArgs.getBoolean(6);
			// Chunked mode is on when argument 7 is true, absent or JSON null.
			mChunkedMode =
			                theArgs.optBoolean(7) || theArgs.isNull(7);
			// Falls back to the params' "headers" member; the form builder skips that member so it
			// is not also sent as a field.
			mHeaders =
			                theArgs.optJSONObject(8) == null ? mParams.optJSONObject("headers")
			                                : theArgs.optJSONObject(8);
			mSessionId = theArgs.getString(9);
			mHttpMethod = theArgs.getString(10);
		}

		@Override
		protected String getSessionId()
		{
			return mSessionId;
		}

		@Override
		protected String getSessionCookie()
		{
			// The cookie is looked up with the full target string, including any ";JSESSIONID=..."
			// segments it carries.
			return CookieManager.getInstance().getCookie(mTarget);
		}

		@Override
		protected InputStream getInputStream() throws Exception
		{
			return mFileUtilInterface.getInputStream();
		}

		@Override
		protected OutputStream getOutputStream() throws Exception
		{
			return mNetUtilInterface.getOutputStream();
		}

		@Override
		protected void preFileTransfer(long theAlreadyWrittenBytes) throws Exception
		{
			// This relies on mSessionCookie, which run sets before calling preFileTransfer.
			String fixedTarget = fixSessionCookie(mTarget);

			mFileUtilInterface =
			                FileUtilInterface.getNewInstance(sContext, mSource, false);

			mNetUtilInterface = NetUtilInterface.createInterface(sContext, fixedTarget);
			if (mTrustEveryone)
			{
				mNetUtilInterface.setSecureConnectionToTurstAll();
			}

			mNetUtilInterface.setUseCaches(false);
			mNetUtilInterface.setInstanceFollowRedirects(false);
			mNetUtilInterface.setRequestMethod(mHttpMethod);

			// Create the multipart form data request
			StringBuilder body = new StringBuilder();
			// Each param except "headers" becomes its own form part, written as boundary line,
			// disposition, blank line, value.
			for (Iterator<?> iter = mParams.keys(); iter.hasNext();)
			{
				Object key = iter.next();
				if (!String.valueOf(key).equals("headers"))
				{
					body.append(LINE_START).append(BOUNDARY).append(LINE_END);
					body.append("Content-Disposition: form-data; name=\"")
					                .append(key.toString()).append('"');
					body.append(LINE_END).append(LINE_END);
					body.append(mParams.getString(key.toString()));
					body.append(LINE_END);
				}
			}
			// The session cookie is also sent as a form field, split at the first '='.
			// "JSESSIONID=abc" becomes a field named JSESSIONID with value abc. A cookie without
			// '=', or a null cookie, throws here, and run reports CONNECTION_ERR.
			int index = mSessionCookie.indexOf("=");
			body.append(LINE_START).append(BOUNDARY).append(LINE_END);
			body.append("Content-Disposition: form-data; name=\"")
			                .append(mSessionCookie.substring(0, index)).append('"');
			body.append(LINE_END).append(LINE_END);
			body.append(mSessionCookie.substring(index + 1));
			body.append(LINE_END);

			// Only the file part's header is written now; run's copy loop appends the file bytes
			// and postFileTransfer writes the closing delimiter.
			body.append(LINE_START).append(BOUNDARY).append(LINE_END);
			body.append("Content-Disposition: form-data; name=\"").append(mFileKey)
			                .append("\";");
			body.append(" filename=\"").append(mFileName).append('"').append(LINE_END);
			body.append("Content-Type: ").append(mMimeType).append(LINE_END);
			body.append(LINE_END);

			// Add the session cookie and the multipart content type
			// to the headers
			if (mHeaders == null)
			{
				mHeaders = new JSONObject();
			}
			mHeaders.put("Cookie", mSessionCookie);
			mHeaders.put("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

			// Initialize the connection according to the upload type
			int totalLength = 0;
			if (mChunkedMode)
			{
				// Each chunk is at most MAX_BUFFER_SIZE (64 KB), the same size as run's copy
				// buffer.
				mNetUtilInterface.setChunkedStreamingMode(MAX_BUFFER_SIZE);
				mNetUtilInterface.setRequestProperty("Transfer-Encoding", "chunked");
			}
			else
			{
				// Accumulate the file length to fulfill the content
				// length field
				totalLength = (int) mFileUtilInterface.length() + body.length();
				totalLength += LINE_END.length() + LINE_START.length() + BOUNDARY.length()
				                + LINE_START.length() + LINE_END.length();
				mNetUtilInterface.setFixedLengthStreamingMode(totalLength);

				// When using fixed-length mode, make sure to add the
				// content length to the headers
				mHeaders.put("Content-Length", String.valueOf(totalLength));
			}

			addHeadersToRequest(mNetUtilInterface, mHeaders);

			// Output must be enabled before the output stream is requested just below.
			mNetUtilInterface.setDoOutput(true);

			// Write the multipart form data to the server
			DataOutputStream outputStream =
			                new DataOutputStream(mNetUtilInterface.getOutputStream());
			// The preamble is written here; run then writes the file bytes to the stream that
			// getOutputStream returns.
			outputStream.writeBytes(body.toString());
		}

		@Override
		protected void cleanUpTarget()
		{
			// no clean up is needed when upload is abort
		}

		@Override
		protected void postFileTransfer() throws Exception
		{
			// Append the final multipart delimiter
			DataOutputStream outputStream = new DataOutputStream(mOutputStream);
			// This delimiter is the same 13 chars that fixed-length mode counted in advance.
			outputStream.writeBytes(LINE_END + LINE_START + BOUNDARY + LINE_START
			                + LINE_END);

			// Read the response message(s) from the server
			int initialSize = Math.max(1024, mNetUtilInterface.getContentLength());
			ByteArrayOutputStream out = new ByteArrayOutputStream(initialSize);
			InputStream inStream = mNetUtilInterface.getInputStream();
			int bytesRead = 0;
			byte[] buffer = new byte[1024];
			while ((bytesRead = inStream.read(buffer)) > 0)
			{
				out.write(buffer, 0, bytesRead);
			}
			// The body is read before the status code; success also needs the text "OK" somewhere
			// in this body.
			mResponseMessage = out.toString("UTF-8");
			mResponseCode = mNetUtilInterface.getResponseCode();
		}

		@Override
		protected long getInputStreamTotalLength()
		{
			return mFileUtilInterface.length();
		}

		@Override
		protected boolean isSessionEndSuccessfully()
		{
			// run calls this only when no error message was set, which means postFileTransfer
			// finished and the response message is non-null.
			return ((HttpURLConnection.HTTP_OK == mResponseCode) && (mResponseMessage
			                .contains("OK")));
		}

		@Override
		protected JSONObject getSuccessMessage()
		{
			JSONObject successMessage = new JSONObject();
			try
			{
				successMessage.put("bytesSent", getTotalNumOfWrittenBytes());
				successMessage.put("responseCode", mResponseCode);
				successMessage.put("response", mResponseMessage);
				successMessage.put("objectId", mSessionId);
			}
			catch (JSONException e)
			{
			}

			return successMessage;
		}

		@Override
		protected String getSourceLastModified(String theSourcePath)
		{
			SimpleDateFormat simpleDateFormat =
			                new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
			return simpleDateFormat.format(mFileUtilInterface.lastModified());
		}

		private String fixSessionCookie(String origTarget)
		{
			StringBuilder fixedTarget = new StringBuilder();

			String targetParts[] = origTarget.split(";");
			if (targetParts != null)
			{
				boolean firstTarget = true;
				for (String target : targetParts)
				{
					if (target.startsWith("JSESSIONID"))
					{
						if (target.contains("undefined") || target.contains("null"))
						{
							target = mSessionCookie;
						}
					}
					target = (firstTarget ? "" : ";") + target;
					fixedTarget.append(target);

					firstTarget = false;

				}

				origTarget = fixedTarget.toString();
			}

			return origTarget;
		}

		@Override
		protected boolean shouldRetry()
		{
			// Every upload is eligible for retry.
			return true;
		}

		@Override
		protected String getPurpose()
		{
			return "upload";
		}
		
	}

	/**
	 * One transfer session. init parses the arguments once; each run is one attempt from session
	 * check to outcome; sendSessionResult delivers the outcome that the last run stored.
	 * Subclasses supply both stream ends and the work done before and after the copy.
	 */
	abstract static class FileTransferor implements Runnable
	{
		/*
		 * Error codes for passing back to JavaScript
		 */
		private static final int FILE_NOT_FOUND_ERR = 1;
		private static final int INVALID_URL_ERR = 2;
		private static final int CONNECTION_ERR = 3;
		private static final int ABORTED_ERR = 4;
		/**
		 * 64 × 1024 = 65536 bytes, used for the copy buffer and the upload chunk size.
		 */
		protected static final int MAX_BUFFER_SIZE = 64 * 1024;

		protected String mSource;
		protected String mTarget;
		protected boolean mTrustEveryone;

		/**
		 * init sets this to waiting; after that it changes only through setActionMode.
		 */
		private ActionMode mActionMode;
		/**
		 * Retry count kept across runs; run never resets it.
		 */
		private int mNumOfRetries;
		protected String mSessionCookie;
		protected NetUtilInterface mNetUtilInterface;
		protected FileUtilInterface mFileUtilInterface;
		protected InputStream mInputStream;
		protected OutputStream mOutputStream;
		/**
		 * Volatile, so an abort() called from another thread is seen by the copy loop and by
		 * sendProgressUpdate.
		 */
		private volatile boolean mShouldAbort;
		private CallbackContext mCallbackContext;
		private FileTransferProgressNotification mProgressNotification;
		private long mTotalNumOfWrittenBytes;

		private JSONObject mResultMessage;
		private PluginResult.Status mResultStatus;
		protected String mSessionId;
		private SessionEndCallback mSessionEndCallback = null;

		public enum ActionMode
		{
			ACTION_MODE_WAITING,
			ACTION_MODE_RUNNING
		}

		public enum SessionStatus
		{
			SESSION_STATUS_END, SESSION_STATUS_ABORT, SESSION_STATUS_FAILED, SESSION_STATUS_FATAL;
		}

		public interface SessionEndCallback
		{
			void sessionEndCallback(SessionStatus sessionStatus);

		}

		protected FileTransferor(CallbackContext theCallbackContext)
		{
			mShouldAbort = false;
			mCallbackContext = theCallbackContext;
			mSessionCookie = null;
			mTotalNumOfWrittenBytes = 0;
			mNumOfRetries = 0;
		}

		/**
		 * Source and target are always read from indexes 0 and 1 before the subclass reads the
		 * rest. On a JSONException the callback gets JSON_EXCEPTION, the exception is rethrown,
		 * and the action mode stays unset.
		 */
		public void init(JSONArray theArgs) throws JSONException
		{
			boolean success = false;
			PluginResult failureResult = null;
			JSONException exception = null;

			try
			{
				mSource = theArgs.getString(0);
				mTarget = theArgs.getString(1);

				parseArgs(theArgs);

				mActionMode = ActionMode.ACTION_MODE_WAITING;
				success = true;
			}
			catch (JSONException jsonException)
			{
				failureResult = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
				exception = jsonException;
			}
			finally
			{
				if (!success && exception != null)
				{
					mCallbackContext.sendPluginResult(failureResult);
					throw exception;
				}
			}

		}

		/**
		 * Each exception type maps to its own error code and plugin status. A run with no error is
		 * judged in finally by isSessionEndSuccessfully. The byte count is reset at the start, so
		 * a rerun starts counting again from zero.
		 */
		@Override
		public void run()
		{
			SessionStatus sessionStatus = SessionStatus.SESSION_STATUS_END;
			boolean toUpdateProgress = false;
			mResultMessage = null;
			mResultStatus = PluginResult.Status.OK;
			try
			{
				// The session check and possible login come first, so the cookie read next
				// reflects any fresh login.
				FileTransfer.isSessionValid(mTrustEveryone);
				// Do the file transfer
				mSessionCookie = getSessionCookie();
				mTotalNumOfWrittenBytes = 0;
				preFileTransfer(mTotalNumOfWrittenBytes);
				mInputStream = getInputStream();
				mOutputStream = getOutputStream();

				// Create file transfer progress
				FileProgressResult progress = new FileProgressResult();
				progress.setLengthComputable(true);
				// A download without Content-Length reports a total of 0 while still marked as
				// length-computable.
				long totalLength = getInputStreamTotalLength();
				progress.setTotal(totalLength);

				// Update the progress
				if (mProgressNotification != null)
				{
					mProgressNotification.updateTotalLength(totalLength);
					toUpdateProgress = true;
				}

				byte[] buffer = new byte[MAX_BUFFER_SIZE];
				int bytesRead = 0;

				// Abort is checked once per block, so an abort during a blocking read takes effect
				// after that read returns. A read returning 0 or -1 ends the loop.
				while (!mShouldAbort && (bytesRead = mInputStream.read(buffer)) > 0)
				{
					mOutputStream.write(buffer, 0, bytesRead);
					mTotalNumOfWrittenBytes += bytesRead;
					sendProgressUpdate(progress, bytesRead);
				}

				if (mShouldAbort)
				{
					mResultMessage = buildErrorMessage(ABORTED_ERR);
					mResultStatus = PluginResult.Status.ERROR;
					sessionStatus = SessionStatus.SESSION_STATUS_ABORT;
				}
				else
				{
					postFileTransfer();
				}
			}
			catch (MalformedURLException urlException)
			{
				mResultMessage = buildErrorMessage(INVALID_URL_ERR);
				mResultStatus = PluginResult.Status.MALFORMED_URL_EXCEPTION;
				sessionStatus = SessionStatus.SESSION_STATUS_FAILED;
			}
			catch (FileNotFoundException e)
			{
				mResultMessage = buildErrorMessage(FILE_NOT_FOUND_ERR);
				mResultStatus = PluginResult.Status.IO_EXCEPTION;
				sessionStatus = SessionStatus.SESSION_STATUS_FAILED;
			}
			catch (IOException ioEx)
			{
				mResultMessage = buildErrorMessage(CONNECTION_ERR);
				mResultStatus = PluginResult.Status.IO_EXCEPTION;
				sessionStatus = SessionStatus.SESSION_STATUS_FAILED;
			}
			catch (JSONException unused)
			{
				mResultMessage = buildErrorMessage(CONNECTION_ERR);
				mResultStatus = PluginResult.Status.JSON_EXCEPTION;
				sessionStatus = SessionStatus.SESSION_STATUS_FAILED;
			}
			catch (Exception unused)
			{
				mResultMessage = buildErrorMessage(CONNECTION_ERR);
				mResultStatus = PluginResult.Status.IO_EXCEPTION;
				sessionStatus = SessionStatus.SESSION_STATUS_FAILED;
			}
			finally
			{

				// Streams are closed before the outcome is judged, so a download reads its
				// response code after the body stream is closed.
				closeStreams();

				if (mShouldAbort)
				{
					cleanUpTarget();
				}

				// Still null only when no exception occurred and no abort was seen.
				if (mResultMessage == null)
				{
					if (isSessionEndSuccessfully())
					{
						mResultMessage = getSuccessMessage();
						mResultStatus = PluginResult.Status.OK;
						sessionStatus = SessionStatus.SESSION_STATUS_END;
					}
					else
					{
						mResultMessage = buildErrorMessage(CONNECTION_ERR);
						mResultStatus = PluginResult.Status.IO_EXCEPTION;
						sessionStatus = SessionStatus.SESSION_STATUS_FAILED;
					}
				}

				if (toUpdateProgress)
				{
					mProgressNotification.removeSessionFromProgress(getInputStreamTotalLength(),
					                mTotalNumOfWrittenBytes);
				}

				if (this.mSessionEndCallback != null)
				{
					// A null cookie turns any outcome into fatal, including a successful transfer.
					if (mSessionCookie == null)
					{
						sessionStatus = SessionStatus.SESSION_STATUS_FATAL;
					}
					this.mSessionEndCallback.sessionEndCallback(sessionStatus);
				}
			}
		}

		public void abort()
		{
			mShouldAbort = true;
		}

		public int getNumOfRetries()
		{
			return mNumOfRetries;
		}

		public int increaseAndGetNumOfRetries()
		{
			mNumOfRetries++;
			return mNumOfRetries;
		}

		public long getTotalNumOfWrittenBytes()
		{
			return mTotalNumOfWrittenBytes;
		}

		public void setSessionEndCallback(SessionEndCallback theSessionEndCallback)
		{
			mSessionEndCallback = theSessionEndCallback;
		}

		/**
		 * Passing false sends nothing; passing true sends the status and message stored by the
		 * last run.
		 */
		public void sendSessionResult(boolean isSessionEnd)
		{
			if (isSessionEnd)
			{
				mCallbackContext.sendPluginResult(new PluginResult(
				                mResultStatus, mResultMessage));
			}
		}

		public void setProgressNotification(
		                FileTransferProgressNotification theNotification)
		{
			mProgressNotification = theNotification;
		}

		public String getSource()
		{
			return mSource;
		}

		public String getTarget()
		{
			return mTarget;
		}

		public ActionMode getActionMode()
		{
			return mActionMode;
		}

		public void setActionMode(ActionMode theActionMode)
		{
			mActionMode = theActionMode;
		}

		public void updateCallbackContext(CallbackContext theCallbackContext)
		{
			mCallbackContext = theCallbackContext;
		}

		protected abstract void parseArgs(JSONArray theArgs) throws JSONException;

		protected abstract String getSessionId();

		protected abstract String getSessionCookie();

		protected abstract long getInputStreamTotalLength();

		protected abstract InputStream getInputStream() throws Exception;

		protected abstract OutputStream getOutputStream() throws Exception;

		protected abstract void preFileTransfer(long theAlreadyWrittenBytes)
		                throws Exception;

		protected abstract void cleanUpTarget();

		protected abstract void postFileTransfer() throws Exception;

		protected abstract boolean isSessionEndSuccessfully();

		protected abstract JSONObject getSuccessMessage();

		protected abstract String getSourceLastModified(String theSourcePath);

		protected abstract boolean shouldRetry();

		protected abstract String getPurpose();

		/**
		 * A value that is not an array is read with getString, so numbers and booleans are sent as
		 * their text.
		 */
		protected void addHeadersToRequest(NetUtilInterface theConnection,
		                JSONObject theHeaders) throws JSONException
		{
			for (Iterator<?> iter = theHeaders.keys(); iter.hasNext();)
			{
				String key = iter.next().toString();
				JSONArray values = theHeaders.optJSONArray(key);
				if (values == null)
				{
					// A single value replaces any existing header value
					theConnection.setRequestProperty(key, theHeaders.getString(key));
				}
				else
				{
					// An array of values adds the header once per value
					for (int i = 0; i < values.length(); ++i)
					{
						theConnection.addRequestProperty(key, values.getString(i));
					}
				}
			}
		}

		/**
		 * Sends a progress result with keepCallback, so the JavaScript callback stays open for
		 * later results. loaded is the running total, while the notification gets only this
		 * block's byte count. For example, blocks of 65536 and 1000 give loaded values of 65536
		 * and 66536.
		 */
		private void sendProgressUpdate(FileProgressResult theProgress,
		                long theNumOfWrittenBytes)
		{
			if (!mShouldAbort)
			{
				try
				{
					theProgress.setLoaded(mTotalNumOfWrittenBytes);

					PluginResult result =
					                new PluginResult(PluginResult.Status.OK,
					                                theProgress.toJSONObject());
					result.setKeepCallback(true);
					mCallbackContext.sendPluginResult(result);
				}
				catch (Exception unused)
				{
				}

				if (mProgressNotification != null)
				{
					mProgressNotification.updateProgress(theNumOfWrittenBytes);
				}
			}

		}

		/**
		 * Always returns code, source and target. When the connection has an error stream, it also
		 * adds http_status and the body minus its first line, each remaining line ending in a
		 * newline. If there is no connection yet, the exception is swallowed and only the first
		 * three fields remain.
		 */
		private JSONObject buildErrorMessage(int theErrorCode)
		{
			JSONObject errorMessage = new JSONObject();
			try
			{
				errorMessage.put("code", theErrorCode);
				errorMessage.put("source", mSource);
				errorMessage.put("target", mTarget);
			}
			catch (JSONException unused)
			{
			}

			try
			{
				Integer errorCode = mNetUtilInterface.getResponseCode();
				StringBuilder errBuilder = new StringBuilder();

				InputStream errInputStream = mNetUtilInterface.getErrorStream();
				if (errInputStream != null)
				{
					BufferedReader reader =
					                new BufferedReader(new InputStreamReader(errInputStream,
					                                "UTF-8"));
					String line = reader.readLine(); // skip the first line

					for (;;)
					{
						line = reader.readLine();
						if (line == null)
							break;
						errBuilder.append(line);
						if (line != null)
							errBuilder.append('\n');
					}
					errorMessage.put("body", errBuilder.toString());
					errorMessage.put("http_status", errorCode);
				}
			}
			catch (Exception e)
			{
			}

			return errorMessage;
		}

		/**
		 * Each close or flush is wrapped on its own, so a failure in one step does not stop the
		 * others.
		 */
		private void closeStreams()
		{
			if (mInputStream != null)
			{
				try
				{
					mInputStream.close();
				}
				catch (Exception e)
				{
				}
			}

			if (mOutputStream != null)
			{
				try
				{
					mOutputStream.flush();
				}
				catch (Exception e)
				{
				}
				try
				{
					mOutputStream.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
