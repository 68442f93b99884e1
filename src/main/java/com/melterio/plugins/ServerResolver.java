/*
 * Cordova plugin that probes a server URL with a single HEAD request on a background thread and
 * reports its host, path and a type label to JavaScript. execute reads the arguments and returns
 * at once, and the reply comes later from the worker thread. getServerParamsDo builds the
 * connection through NetUtilInterface, reads the status code and the Location and Server headers,
 * and answers through the stored callback. Each failure stage stops the probe and sends an error
 * object built by sendErrorMessage.
 */
package com.melterio.plugins;

import com.melterio.utils.NetUtilInterface;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.SSLException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerResolver extends CordovaPlugin {

    public ServerResolver() {
    }

    /**
     * Numeric codes sent in the "code" field of error objects, one for each stage that can fail.
     */
    final private int ERROR_CODE_INTERNAL_ERROR = 1;
    final private int ERROR_CODE_MALFORMED_SERVER_URL = 2;
    final private int ERROR_CODE_IO_ERROR = 3;
    final private int ERROR_CODE_SET_HTTP_METHOD = 4;
    final private int ERROR_CODE_MALFORMED_REDIRECT_URL = 5;
    final private int ERROR_CODE_SSL_ERROR = 6;

    /**
     * Replaced on every execute and read later from the worker thread, which answers through
     * whichever callback is stored when it finishes.
     */
    private CallbackContext mCallbackContext;

    @Override
    public boolean execute(final String theAction, final JSONArray theArgs, final CallbackContext theCallbackContext)
            throws JSONException {
        boolean result = true;

        mCallbackContext = theCallbackContext;

        if (theAction.equals("getServerParams")) {

            final String server = theArgs.getString(0);
            // The second argument is optional and defaults to true; when it is false,
            // setSecureConnectionToTurstAll is called on the connection before it connects.
            final boolean stopUponSslError = theArgs.optBoolean(1, true);
            getServerParams(server, stopUponSslError);

        } else {
            // Other actions return false and send no result.
            result = false;
        }

        return result;
    }

    private void getServerParams(final String theServer, final boolean stopUponSslError) {

        // Network I/O runs on a new thread, so execute does not wait for it.
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    // A JSONException while building a message is swallowed, and in that case
                    // JavaScript gets no reply.
                    getServerParamsDo(theServer, stopUponSslError);
                } catch (JSONException e) {
                }

            }
        }).start();
    }

    private void getServerParamsDo(String theServer, final boolean stopUponSslError) throws JSONException {
        final JSONObject message = new JSONObject();
        URL serverUrl;
        try {
            serverUrl = new URL(theServer);
        } catch (MalformedURLException e) {

            sendErrorMessage("Malformed server URL", ERROR_CODE_MALFORMED_SERVER_URL);
            return;
        }

        NetUtilInterface connection = null;

        try {

            connection = NetUtilInterface.createInterface(cordova.getActivity().getApplicationContext(),
                    serverUrl.toString());
            if (!stopUponSslError) {
                connection.setSecureConnectionToTurstAll();
            }

        } catch (Exception e) {

            sendErrorMessage("Internal error", ERROR_CODE_INTERNAL_ERROR);
            return;
        }

        try {
            connection.setRequestMethod("HEAD");
        } catch (ProtocolException e) {

            sendErrorMessage("Failed to insert HTTP method", ERROR_CODE_SET_HTTP_METHOD);
            return;
        }
        connection.setRequestProperty("Accept-Encoding", "");
        // Redirects are not followed, so the 3xx status and the Location header of the first
        // response can be read here.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(20000);

        try {
            connection.connect();
        } catch (SSLException e) {
            sendErrorMessage("SSL error", ERROR_CODE_SSL_ERROR);
            return;
        } catch (IOException e) {
            sendErrorMessage("IO error", ERROR_CODE_IO_ERROR);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorMessage("IO error", ERROR_CODE_IO_ERROR);
            return;
        }

        int httpStatusCode;
        try {
            httpStatusCode = connection.getResponseCode();
        } catch (IOException e) {

            sendErrorMessage("IO error", ERROR_CODE_IO_ERROR);
            return;
        }
        String serverType;
        // For a 3xx with a Location header, serverUrl becomes the redirect target. A Location that
        // starts with "/" gets the original protocol, "://" and host prefixed, so "/devices/42"
        // yields a URL whose path is "/devices/42".
        if (httpStatusCode >= 300 && httpStatusCode < 400) {
            String location = connection.getHeaderField("Location");
            if (location != null) {
                if (location.indexOf("/") == 0) {
                    location = serverUrl.getProtocol() + "://" + serverUrl.getHost() + location;
                }

                try {
                    serverUrl = new URL(location);
                } catch (MalformedURLException e) {

                    sendErrorMessage("Malformed redirect URL", ERROR_CODE_MALFORMED_REDIRECT_URL);
                    return;
                }
            }
        }

        // The Server header comes from the first response, not the redirect target; when it is
        // missing or starts with Apache-Coyote, the type becomes "Portal", otherwise it is the raw
        // header value.
        serverType = connection.getHeaderField("Server");
        if (serverType == null || serverType.startsWith("Apache-Coyote")) {
            serverType = "Portal";
        }

        String path = "";
        // A final path starting with "/devices" overrides the type and is reported as the path;
        // any other path is reported as empty.
        if (0 == serverUrl.getPath().indexOf("/devices")) {
            serverType = "MELTERIO Appliance";
            path = serverUrl.getPath();
        }

        // The host comes from the final URL, so a redirect to another host reports that host.
        message.put("host", serverUrl.getHost());
        message.put("path", path);
        message.put("type", serverType);

        mCallbackContext.success(message);
    }

    /**
     * Sends {code, message} to the error callback of the stored context.
     */
    private void sendErrorMessage(final String theMessage, final int theCode) throws JSONException {
        final JSONObject errorMessage = new JSONObject();

        errorMessage.put("code", theCode);
        errorMessage.put("message", theMessage);

        mCallbackContext.error(errorMessage);
    }
}
