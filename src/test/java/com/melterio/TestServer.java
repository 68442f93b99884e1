/*
 * Runs an HTTPS server on the loopback address for tests and records each request. The constructor
 * loads a PKCS12 key store from the test resources and starts serving on a free port. Every path
 * goes through one wrapper that reads the body, stores a Request and then calls the caller's
 * handler. Handler threads add to the request list and the test thread reads it, both under its
 * lock.
 */
package com.melterio;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A local HTTPS server for the tests, on localhost. "selfsigned.p12" is a certificate nobody
 * trusts; the test JVM trusts "trusted.p12" (javax.net.ssl.trustStore in the pom).
 * It keeps every request, its body read whole, before the handler answers it.
 */
public class TestServer implements AutoCloseable {

	/**
	 * One recorded request. The path leaves out any query string, and the body holds every byte
	 * read before the handler ran.
	 */
	public static class Request {
		public final String method;
		public final String path;
		public final Headers headers;
		public final byte[] body;

		Request(HttpExchange exchange, byte[] body) {
			this.method = exchange.getRequestMethod();
			this.path = exchange.getRequestURI().getPath();
			this.headers = exchange.getRequestHeaders();
			this.body = body;
		}
	}

	private final HttpsServer mServer;
	private final List<Request> mRequests = new ArrayList<Request>();

	public TestServer(String keyStoreName, final HttpHandler handler) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = TestServer.class.getResourceAsStream("/" + keyStoreName)) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		// Port 0 lets the system choose a free port, and url reads the chosen one back from
		// getAddress.
		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// A cached pool gives each exchange its own thread, so a handler that blocks does not hold
		// up other requests.
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// The body is read and recorded before the handler runs, so a request shows in
				// requestsTo even while its handler is still waiting.
				byte[] body = exchange.getRequestBody().readAllBytes();
				synchronized (mRequests) {
					mRequests.add(new Request(exchange, body));
				}
				handler.handle(exchange);
			}
		});
		mServer.start();
	}

	public String url(String path) {
		return "https://localhost:" + mServer.getAddress().getPort() + path;
	}

	/** The requests made so far for that path, in order. */
	public List<Request> requestsTo(String path) {
		List<Request> requests = new ArrayList<Request>();
		synchronized (mRequests) {
			for (Request request : mRequests) {
				if (request.path.equals(path)) {
					requests.add(request);
				}
			}
		}
		return requests;
	}

	/** Answers with the given status and body. */
	public static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
		// A length of -1 means no body; a length of 0 would mean a body of unknown length sent in
		// chunks.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		// Stops at once, without waiting for exchanges still in progress.
		mServer.stop(0);
	}
}
