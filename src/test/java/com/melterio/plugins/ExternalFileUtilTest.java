/*
 * Tests the ExternalFileUtil plugin on a file the app stored encrypted. Setup starts the app, sets
 * a secret key through the KeyHandler plugin, and writes 200000 bytes through the output stream
 * FileUtilInterface gives. The tests decrypt that file into the cache with progress results and
 * abort a running decrypt. They also check opening files and can-open queries against the viewers
 * the package manager knows.
 */
package com.melterio.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.melterio.CordovaHost;
import com.melterio.crypto.Crypto;
import com.melterio.mobileWebDav.mobileWebDav;
import com.melterio.utils.FileUtilInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExternalFileUtilTest {

	private mobileWebDav mApp;
	private byte[] mPlain;
	private String mEncryptedPath;

	@Before
	public void storeAnEncryptedFile() throws Exception {
		mApp = CordovaHost.start();
		// Sets the secret key that the file's output stream encrypts with.
		CordovaHost.execute(new KeyHandler(), mApp, "setSecretKey", "", KeyHandlerTest.KEY, "device-7", "https://server.example");
		mPlain = new byte[200000];
		for (int i = 0; i < mPlain.length; i++) {
			// A repeating byte pattern, so a decrypted copy can be compared byte for byte.
			mPlain[i] = (byte) (i % 251);
		}
		mEncryptedPath = "file://" + mApp.getFilesDir() + "/favoriteFiles/report.bin";
		FileUtilInterface file = FileUtilInterface.getNewInstance(mApp, mEncryptedPath, true);
		try (OutputStream out = file.getOutputStream()) {
			out.write(mPlain);
		}
	}

	@Test
	public void getDecryptGivesThePlainBytesInTheCacheWithProgress() throws Exception {
		// The test treats the first 16 stored bytes as the IV; the bytes after it must differ from
		// the plain data.
		byte[] onDisk = Files.readAllBytes(new File(FileUtilInterface.getActualFilePath(mEncryptedPath)).toPath());
		assertFalse(Arrays.equals(mPlain, Arrays.copyOfRange(onDisk, 16, 16 + mPlain.length)));

		CallbackContext callback = CordovaHost.execute(new ExternalFileUtil(), mApp, "getDecrypt", mEncryptedPath);
		JSONObject done = (JSONObject) CordovaHost.awaitEnd(callback).getMessage();
		List<PluginResult> results = callback.getResults();
		// At least two progress results come before the final one.
		assertTrue(results.size() > 2);
		JSONObject progress = (JSONObject) results.get(results.size() - 2).getMessage();
		// The last progress counts the plain bytes loaded against the full stored size, IV
		// included, as total.
		assertEquals(mPlain.length, progress.getLong("loaded"));
		assertEquals(onDisk.length, progress.getLong("total"));

		String decryptedPath = done.getString("decryptedPath");
		assertEquals("file://" + mApp.getCacheDir() + "/report.bin", decryptedPath);
		assertArrayEquals(mPlain, Files.readAllBytes(new File(decryptedPath.substring(7)).toPath()));

		// From a stream that gives a few bytes a time, the IV is still read whole
		InputStream trickle = new FilterInputStream(new ByteArrayInputStream(onDisk)) {
			@Override
			public int read(byte[] buffer, int offset, int length) throws IOException {
				// At most 5 bytes a read, so the 16-byte IV takes four reads of 5, 5, 5 and 1.
				return super.read(buffer, offset, Math.min(length, 5));
			}
		};
		try (InputStream decrypted = new Crypto().initDec(trickle)) {
			assertArrayEquals(mPlain, decrypted.readAllBytes());
		}
	}

	@Test
	public void decryptAbortStopsARunningDecrypt() throws Exception {
		final CountDownLatch aborted = new CountDownLatch(1);
		// Each result is held until the abort has been sent, so the decrypt cannot finish before
		// decryptAbort runs.
		CallbackContext callback = new CallbackContext() {
			@Override
			public void sendPluginResult(PluginResult result) {
				try {
					aborted.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				super.sendPluginResult(result);
			}
		};
		ExternalFileUtil plugin = new ExternalFileUtil();
		plugin.cordova = mApp;
		plugin.execute("getDecrypt", new JSONArray().put(mEncryptedPath), callback);
		CordovaHost.execute(new ExternalFileUtil(), mApp, "decryptAbort", mEncryptedPath);
		aborted.countDown();

		// Shutting the pool down and waiting lets the decrypt task end before its results are
		// checked.
		mApp.getThreadPool().shutdown();
		assertTrue(mApp.getThreadPool().awaitTermination(10, TimeUnit.SECONDS));
		// Only keepCallback results arrived: the aborted decrypt sent progress but no final
		// answer.
		for (PluginResult result : callback.getResults()) {
			assertTrue(result.getKeepCallback());
		}
	}

	@Test
	public void openWithViewsTheFileByItsTypeAndCanOpenWithAsksForAViewer() throws Exception {
		CordovaHost.execute(new ExternalFileUtil(), mApp, "openWith", "file:///sdcard/Download/plan.pdf");
		// The view intent carries the pdf MIME type taken from the file's extension, with the URL
		// as its data.
		Intent viewIntent = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewIntent.getAction());
		assertEquals("application/pdf", viewIntent.getType());
		assertEquals(Uri.parse("file:///sdcard/Download/plan.pdf"), viewIntent.getData());

		// This app views every file itself (to upload it); without that filter nothing views a pdf.
		assertEquals(Boolean.TRUE, canOpenWith("file:///sdcard/Download/plan.pdf"));
		shadowOf(mApp.getPackageManager()).clearIntentFilterForActivity(new ComponentName(mApp, mobileWebDav.class));
		assertEquals(Boolean.FALSE, canOpenWith("file:///sdcard/Download/plan.pdf"));
		// A viewer registered for the exact intent canOpenWith asks about: a VIEW of
		// notRealFile.pdf in the cache with the pdf type.
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "com.example.pdfviewer";
		viewer.activityInfo.name = "PdfActivity";
		shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file://" + mApp.getCacheDir() + "/notRealFile.pdf"), "application/pdf"),
				viewer);
		assertEquals(Boolean.TRUE, canOpenWith("file:///sdcard/Download/plan.pdf"));
		// A file with an unknown extension gets no viewer.
		assertEquals(Boolean.FALSE, canOpenWith("file:///sdcard/Download/notes.unknownext"));
	}

	private Object canOpenWith(String url) throws Exception {
		// canOpenWith answers with a Boolean in the first result's message.
		return CordovaHost.execute(new ExternalFileUtil(), mApp, "canOpenWith", url).getResults().get(0).getMessage();
	}
}
