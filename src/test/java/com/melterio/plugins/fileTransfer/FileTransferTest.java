/*
 * Tests the FileTransfer plugin and its FileTransferService against a local HTTPS server with a
 * self-signed certificate. Plugin calls only queue intents. runStartedServices then delivers them
 * to one service instance, as Android would, and CordovaHost.awaitEnd waits for the result that
 * ends each call. Because FileTransfer.sActiveRequests is static, it is cleared before each test.
 * A latch holds the server's slow paths mid-transfer, so tests can check progress, abort the
 * transfer, or pause the activity before it finishes.
 */
package com.melterio.plugins.fileTransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.CookieManager;

import com.melterio.CordovaHost;
import com.melterio.TestServer;
import com.melterio.crypto.Crypto;
import com.melterio.mobileWebDav.mobileWebDav;
import com.melterio.plugins.KeyHandler;
import com.melterio.plugins.KeyHandlerTest;
import com.melterio.plugins.fileTransfer.FileTransfer.FileTransferor.ActionMode;
import com.melterio.utils.FileUtilInterface;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FileTransferTest {

	/**
	 * 128 KB of bytes i*7, so content is not uniform; the slow path splits it at 64 KB, which
	 * gives the notification's "50%".
	 */
	private static final byte[] CONTENT = new byte[128 * 1024];
	static {
		for (int i = 0; i < CONTENT.length; i++) {
			CONTENT[i] = (byte) (i * 7);
		}
	}

	private ActivityController<mobileWebDav> mController;
	private mobileWebDav mApp;
	private TestServer mServer;
	/**
	 * Holds the slow handlers until a test counts it down, or until stop() does.
	 */
	private final CountDownLatch mRelease = new CountDownLatch(1);
	private ServiceController<FileTransferService> mService;
	/**
	 * Each startCommand gets the next id, so its final value counts how many intents reached the
	 * service.
	 */
	private int mStartId = 0;
	private File mSource;

	@Before
	public void start() throws Exception {
		FileTransfer.sActiveRequests.clear();
		// A real activity controller, so tests can later finish and pause the app.
		mController = Robolectric.buildActivity(mobileWebDav.class).setup();
		mApp = mController.get();
		FileTransfer.setContext(mApp);
		// Stores the key without a PIN; the login test expects this key as the password.
		CordovaHost.execute(new KeyHandler(), mApp, "setSecretKey", "", KeyHandlerTest.KEY, "device-7", "https://server.example");
		mServer = new TestServer("selfsigned.p12", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				if (path.startsWith("/files/slow") || path.equals("/upload/slow")) {
					// Half of the file, or nothing of the answer, until the test releases the rest
					boolean upload = path.equals("/upload/slow");
					// The download declares the full length but sends only half before waiting;
					// the upload declares two bytes and sends nothing until released.
					exchange.sendResponseHeaders(200, upload ? 2 : CONTENT.length);
					OutputStream out = exchange.getResponseBody();
					if (!upload) {
						out.write(CONTENT, 0, CONTENT.length / 2);
						out.flush();
					}
					try {
						// Waits at most 20 seconds, so a test that never releases the latch cannot
						// block the server forever.
						mRelease.await(20, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
					out.write(upload ? "OK".getBytes() : CONTENT, upload ? 0 : CONTENT.length / 2, upload ? 2 : CONTENT.length / 2);
					out.close();
				} else if (path.equals("/files/chunked.bin")) {
					// A length of 0 makes the HttpServer send the body chunked, with no
					// Content-Length.
					exchange.sendResponseHeaders(200, 0);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(CONTENT);
					}
				} else if (path.startsWith("/files/")) {
					TestServer.respond(exchange, 200, CONTENT);
				} else if (path.equals("/upload")) {
					TestServer.respond(exchange, 200, "OK".getBytes());
				} else {
					// Any other path, such as /missing.bin, /upload/broken or /j_security_check,
					// gets a 500 answer.
					TestServer.respond(exchange, 500, "failed".getBytes());
				}
			}
		});
		// The session cookie that downloads send as a header and uploads send as a form field.
		CookieManager.getInstance().setCookie(mServer.url("/"), "JSESSIONID=abc");
		mSource = new File(mApp.getFilesDir(), "notes.txt");
		Files.write(mSource.toPath(), "hello upload".getBytes());
	}

	@After
	public void stop() {
		// Releases any handler still waiting, so closing the server is not held up by the
		// 20-second wait.
		mRelease.countDown();
		mServer.close();
	}

	/** Runs the intents the plugin started on the one FileTransferService, as Android would. */
	private void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			// The service is created once, from the first intent; later intents go to the same
			// instance through startCommand.
			if (mService == null) {
				mService = Robolectric.buildService(FileTransferService.class, intent).create();
			}
			mService.withIntent(intent).startCommand(0, ++mStartId);
		}
	}

	private CallbackContext download(String path, String target, String sessionId) throws Exception {
		// The true is the trust-all-certificates flag that lets the self-signed server be reached;
		// passing false is shown to block the login.
		return CordovaHost.execute(new FileTransfer(), mApp, "download", mServer.url(path), target, true, sessionId);
	}

	private CallbackContext upload(String source, String target, boolean chunked, String sessionId) throws Exception {
		// The arguments are: source, target URL, the file's form field name, file name, MIME type,
		// extra form params, trust-all, chunked, null, session id, and HTTP method.
		return CordovaHost.execute(new FileTransfer(), mApp, "upload", source, target, "file", "notes.txt", "text/plain",
				new JSONObject().put("folder", "/docs"), true, chunked, null, sessionId, "POST");
	}

	private String target(String name) {
		return "file://" + mApp.getFilesDir() + "/" + name;
	}

	private static int code(PluginResult result) throws Exception {
		// Asserts the result is not OK before reading its error code.
		assertFalse(PluginResult.Status.OK == result.getStatus());
		return ((JSONObject) result.getMessage()).getInt("code");
	}

	@Test
	public void downloadStoresTheServerBytesEncryptedWithProgressThenSuccess() throws Exception {
		CallbackContext callback = download("/files/report.bin", target("downloads/report.bin"), "d1");
		// Another, asked for before the service started: an answer sent in chunks, without a length
		CallbackContext chunked = download("/files/chunked.bin", target("downloads/chunked.bin"), "d2");
		// One run starts both queued downloads.
		runStartedServices();

		PluginResult end = CordovaHost.awaitEnd(callback);
		assertEquals(PluginResult.Status.OK, end.getStatus());
		JSONObject entry = (JSONObject) end.getMessage();
		assertTrue(entry.getBoolean("isFile"));
		assertEquals("report.bin", entry.getString("name"));
		assertEquals(target("downloads/report.bin"), entry.getString("fullPath"));
		List<PluginResult> results = callback.getResults();
		// The result before the final one is the last progress update, with loaded equal to total
		// at 131072 bytes.
		JSONObject progress = (JSONObject) results.get(results.size() - 2).getMessage();
		assertEquals(CONTENT.length, progress.getLong("loaded"));
		assertEquals(CONTENT.length, progress.getLong("total"));
		assertEquals("JSESSIONID=abc", mServer.requestsTo("/files/report.bin").get(0).headers.getFirst("Cookie"));

		// The saved file is encrypted; Crypto.initDec gives back the original bytes.
		try (InputStream decrypted = new Crypto().initDec(new FileInputStream(mApp.getFilesDir() + "/downloads/report.bin"))) {
			assertArrayEquals(CONTENT, decrypted.readAllBytes());
		}
		assertEquals(PluginResult.Status.OK, CordovaHost.awaitEnd(chunked).getStatus());
	}

	@Test
	public void uploadSendsParamsSessionCookieAndFileAsMultipartFixedLengthOrChunked() throws Exception {
		for (boolean chunked : new boolean[] { false, true }) {
			CallbackContext callback = upload(mSource.getPath(), mServer.url("/upload"), chunked, "u" + chunked);
			runStartedServices();
			PluginResult end = CordovaHost.awaitEnd(callback);
			assertEquals(PluginResult.Status.OK, end.getStatus());
			assertEquals("OK", ((JSONObject) end.getMessage()).getString("response"));

			// Requests pile up over the loop, so the chunked pass reads the second request to
			// /upload.
			TestServer.Request request = mServer.requestsTo("/upload").get(chunked ? 1 : 0);
			String body = new String(request.body, StandardCharsets.UTF_8);
			assertEquals("POST", request.method);
			// A fixed-length upload has a Content-Length equal to its body size; a chunked one has
			// Transfer-Encoding set to chunked instead.
			assertEquals(chunked ? "chunked" : String.valueOf(request.body.length),
					request.headers.getFirst(chunked ? "Transfer-Encoding" : "Content-Length"));
			assertTrue(body.contains("name=\"folder\"\r\n\r\n/docs\r\n"));
			assertTrue(body.contains("name=\"JSESSIONID\"\r\n\r\nabc\r\n"));
			// The file part comes last, followed by the closing "+++++" boundary.
			assertTrue(body.contains("name=\"file\"; filename=\"notes.txt\"\r\nContent-Type: text/plain\r\n\r\nhello upload\r\n--+++++--\r\n"));
		}
	}

	@Test
	public void aTransferAfterInitCookieLogsInWhenTheSessionCheckFails() throws Exception {
		// After initCookie with the device uid and login URL, transfers may log in with the stored
		// key.
		CordovaHost.execute(new FileTransfer(), mApp, "initCookie", "device-7", mServer.url("/j_security_check"), false);
		CallbackContext callback = download("/files/report.bin", target("downloads/report.bin"), "d1");
		runStartedServices();
		CordovaHost.awaitEnd(callback);

		TestServer.Request login = mServer.requestsTo("/j_security_check").get(0);
		assertEquals("POST", login.method);
		// The login is a form POST, with the secret key as the password.
		assertEquals("j_username=device-7&j_password=" + KeyHandlerTest.KEY, new String(login.body, StandardCharsets.UTF_8));

		// A transfer that does not trust every certificate sends the password to no unverified server
		CallbackContext untrusted = CordovaHost.execute(new FileTransfer(), mApp, "download",
				mServer.url("/files/report.bin"), target("downloads/other.bin"), false, "d2");
		runStartedServices();
		CordovaHost.awaitEnd(untrusted);
		// Still one login request, from the first transfer only.
		assertEquals(1, mServer.requestsTo("/j_security_check").size());
	}

	/** Another app's document, shared as a content URI; its provider leaves the size empty. */
	public static class SharedDocuments extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// Values are placed by position, so they match the caller's projection only if it asks
			// for four columns in that order; the trailing null is the missing size.
			cursor.addRow(new Object[] { null, "notes.txt", "text/plain", null });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Serves the notes.txt file that start() wrote.
			return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "notes.txt"), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void aSharedDocumentWithoutSizeIsUploadedEvenAsTheProcessFirstFile() throws Exception {
		Robolectric.setupContentProvider(SharedDocuments.class, "com.example.documents");
		// As in a new process: no file was opened yet
		for (String name : new String[] { "sFileUtilClass", "sContext" }) {
			// Clears FileUtilInterface's static fields, so the upload must set them up again
			// itself.
			Field field = FileUtilInterface.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		CallbackContext callback = upload("content://com.example.documents/notes", mServer.url("/upload"), true, "u1");
		runStartedServices();
		assertEquals(PluginResult.Status.OK, CordovaHost.awaitEnd(callback).getStatus());
		assertTrue(new String(mServer.requestsTo("/upload").get(0).body, StandardCharsets.UTF_8).contains("\r\n\r\nhello upload\r\n"));
	}

	@Test
	public void sessionsAreListedRefusedTwiceAndRetriedOnlyWhenTheyMayBe() throws Exception {
		CallbackContext download = download("/missing.bin", target("downloads/missing.bin"), "d1");
		// The download is still queued, since no service has run yet, and is already listed with
		// its source, target, session id and purpose.
		JSONObject waiting = ((JSONArray) CordovaHost.execute(new FileTransfer(), mApp, "getActiveSessions")
				.getResults().get(0).getMessage()).getJSONObject(0);
		assertEquals(mServer.url("/missing.bin"), waiting.getString("source"));
		assertEquals(target("downloads/missing.bin"), waiting.getString("target"));
		assertEquals("d1", waiting.getString("sessionId"));
		assertEquals("download", waiting.getString("purpose"));
		// A second request with the same session id "d1" is refused straight away with ERROR.
		assertEquals(PluginResult.Status.ERROR, download("/files/report.bin", target("downloads/other.bin"), "d1").getResults().get(0).getStatus());

		// A failed plain download ends
		runStartedServices();
		// A download answered with 500 ends with code 1 and leaves the active-session list.
		assertEquals(1, code(CordovaHost.awaitEnd(download)));
		assertTrue(FileTransfer.sActiveRequests.isEmpty());

		// A failed upload waits, and is tried again after 30 seconds
		CallbackContext upload = upload(mSource.getPath(), mServer.url("/upload/broken"), false, "u1");
		runStartedServices();
		// An upload answered with 500 stays listed in WAITING mode, and all its results keep the
		// callback open.
		CordovaHost.waitUntil(() -> FileTransfer.sActiveRequests.get("u1").getActionMode() == ActionMode.ACTION_MODE_WAITING);
		assertEquals(ActionMode.ACTION_MODE_WAITING, FileTransfer.sActiveRequests.get("u1").getActionMode());
		assertTrue(upload.getResults().stream().allMatch(PluginResult::getKeepCallback));
		// Advancing the main looper 30 seconds fires the retry, which sends a second request.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		CordovaHost.waitUntil(() -> mServer.requestsTo("/upload/broken").size() == 2);
		assertEquals(2, mServer.requestsTo("/upload/broken").size());
	}

	@Test
	public void abortEndsARunningDownloadShownInTheNotificationAndRemovesItsFile() throws Exception {
		CallbackContext callback = download("/files/slow.bin", target("downloads/slow.bin"), "d1");
		runStartedServices();
		final NotificationManager notifications = mApp.getSystemService(NotificationManager.class);
		// Notification id 1 shows 50% once the first 64 KB of the 128 KB have arrived.
		CordovaHost.waitUntil(() -> "50%, 64 KB / 128 KB".equals(
				String.valueOf(shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT))));
		Notification notification = shadowOf(notifications).getNotification(1);
		assertEquals("Transferring 1 file", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("50%, 64 KB / 128 KB", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// abort answers OK at once; the transfer then ends with code 4 after the service runs and
		// the server is released.
		assertEquals(PluginResult.Status.OK,
				CordovaHost.execute(new FileTransfer(), mApp, "abort", "d1").getResults().get(0).getStatus());
		runStartedServices();
		mRelease.countDown();
		assertEquals(4, code(CordovaHost.awaitEnd(callback)));
		// The partly written file is deleted on abort.
		assertFalse(new File(mApp.getFilesDir(), "downloads/slow.bin").exists());
	}

	@Test
	public void anUpdateSessionRequestMovesTheResultsToItsCallback() throws Exception {
		CallbackContext first = upload(mSource.getPath(), mServer.url("/upload"), false, "u1");
		// The "updateSession" target with another session id adds no request and starts no second
		// transfer, as the next three checks show.
		CallbackContext update = upload("file://" + mSource.getPath(), "updateSession", false, "u2");
		assertEquals(1, FileTransfer.sActiveRequests.size());
		runStartedServices();
		assertEquals(1, mStartId);

		assertEquals(PluginResult.Status.OK, CordovaHost.awaitEnd(update).getStatus());
		// The first callback gets nothing: the results went to the update request's callback.
		assertTrue(first.getResults().isEmpty());
	}

	@Test
	public void leavingTheAppAbortsRunningPlainDownloadsButNotUploads() throws Exception {
		CallbackContext download = download("/files/slow.bin", target("downloads/slow.bin"), "d1");
		runStartedServices();
		CallbackContext upload = upload(mSource.getPath(), mServer.url("/upload/slow"), false, "u1");
		runStartedServices();

		// Finishing then pausing the activity ends the running download with code 4, while the
		// upload runs on to OK once released.
		mApp.finish();
		mController.pause();
		runStartedServices();
		mRelease.countDown();

		assertEquals(4, code(CordovaHost.awaitEnd(download)));
		assertEquals(PluginResult.Status.OK, CordovaHost.awaitEnd(upload).getStatus());
	}
}
