/*
 * Tests the ServerResolver plugin's getServerParams action against a local HTTPS server that uses
 * a self-signed certificate. The server handler shapes its answers so that each path gives one
 * result type: a plain 200, a 200 with a Server header, or a 302 redirect. The error test covers
 * four failure codes: an SSL refusal, a URL without a protocol, and a port with nothing listening.
 */
package com.melterio.plugins;

import static org.junit.Assert.assertEquals;

import com.melterio.CordovaHost;
import com.melterio.TestServer;
import com.melterio.mobileWebDav.mobileWebDav;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.ServerSocket;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * Conscrypt off makes Robolectric use the JVM's own TLS stack to reach the self-signed test
 * server.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServerResolverTest {

	private mobileWebDav mApp;
	private TestServer mServer;

	@Before
	public void start() throws Exception {
		mApp = CordovaHost.start();
		// /appliance answers a 302 to a device path, /nginx answers 200 with a Server header, and
		// any other path answers an empty 200.
		mServer = new TestServer("selfsigned.p12", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				if (path.equals("/appliance")) {
					exchange.getResponseHeaders().set("Location", "/devices/fc-0042");
					TestServer.respond(exchange, 302, new byte[0]);
				} else {
					if (path.equals("/nginx")) {
						exchange.getResponseHeaders().set("Server", "nginx/1.24");
					}
					TestServer.respond(exchange, 200, new byte[0]);
				}
			}
		});
	}

	@After
	public void stop() {
		mServer.close();
	}

	private PluginResult getServerParams(String server, boolean stopUponSslError) throws Exception {
		// awaitEnd waits for the result that ends the call before the assertions run.
		return CordovaHost.awaitEnd(CordovaHost.execute(new ServerResolver(), mApp, "getServerParams", server, stopUponSslError));
	}

	private JSONObject params(String server) throws Exception {
		PluginResult result = getServerParams(server, false);
		assertEquals(PluginResult.Status.OK, result.getStatus());
		return (JSONObject) result.getMessage();
	}

	@Test
	public void getServerParamsAnswersHostPathAndTypeOfASelfSignedServer() throws Exception {
		// A server with no Server header and no redirect gives type "Portal", host "localhost" and
		// an empty path.
		JSONObject portal = params(mServer.url("/"));
		assertEquals("localhost", portal.getString("host"));
		assertEquals("", portal.getString("path"));
		assertEquals("Portal", portal.getString("type"));
		// The probe is a HEAD request, so no body is fetched.
		assertEquals("HEAD", mServer.requestsTo("/").get(0).method);

		// The type is taken from the Server header when the server sends one.
		assertEquals("nginx/1.24", params(mServer.url("/nginx")).getString("type"));

		JSONObject appliance = params(mServer.url("/appliance"));
		assertEquals("MELTERIO Appliance", appliance.getString("type"));
		// The 302 target becomes the path, and the type is "MELTERIO Appliance".
		assertEquals("/devices/fc-0042", appliance.getString("path"));
	}

	@Test
	public void getServerParamsAnswersAnErrorCode() throws Exception {
		// Code 6 means the self-signed certificate was refused because stopUponSslError was true.
		assertEquals(6, code(getServerParams(mServer.url("/"), true)));
		// A caller that leaves out the flag stops upon SSL errors too
		assertEquals(6, code(CordovaHost.awaitEnd(CordovaHost.execute(new ServerResolver(), mApp, "getServerParams", mServer.url("/")))));
		// Code 2 is the answer for a server string with no protocol.
		assertEquals(2, code(getServerParams("localhost/no-protocol", false)));
		int closedPort;
		// Binding port 0 gets a free port; closing the socket leaves it with nothing listening, so
		// the request gets code 3.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertEquals(3, code(getServerParams("https://localhost:" + closedPort + "/", false)));
	}

	private static int code(PluginResult result) throws Exception {
		assertEquals(PluginResult.Status.ERROR, result.getStatus());
		// Asserts ERROR first, so a passing call cannot be read as having a code.
		return ((JSONObject) result.getMessage()).getInt("code");
	}
}
