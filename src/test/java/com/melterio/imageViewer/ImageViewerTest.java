/*
 * Tests the image viewer activity on a real JPEG. Before each test the app starts and a 3000 by
 * 1000 photo is written to its files folder with an EXIF flag to turn it 90 degrees. An HTTPS test
 * server then serves that photo for any path, holding back paths under /slow/ until mRelease is
 * counted down. The tests open the viewer on a file or HTTPS URL and wait for the shown bitmap.
 * They check the bitmap's size, the cached download and its cookie, that recreation keeps both the
 * download and the bitmap, and the pinch and drag limits of the touch view.
 */
package com.melterio.imageViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.CookieManager;

import com.melterio.CordovaHost;
import com.melterio.FASTcloud.R;
import com.melterio.TestServer;
import com.melterio.mobileWebDav.mobileWebDav;
import com.melterio.plugins.MediaUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

/**
 * With Conscrypt off, HTTPS downloads use the JVM's own TLS and the trust store set for the tests.
 * Native graphics make bitmap encoding and decoding real, so sizes can be checked.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ImageViewerTest {

	private mobileWebDav mApp;
	private File mPhoto;
	private TestServer mServer;
	/**
	 * Holds responses for /slow/ paths until the test counts it down; the handler gives up waiting
	 * after 20 seconds.
	 */
	private final CountDownLatch mRelease = new CountDownLatch(1);

	@Before
	public void makePhoto() throws Exception {
		mApp = CordovaHost.start();
		// 3000 x 1000, taken with the camera turned: EXIF says turn it 90 degrees
		Bitmap bitmap = Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888);
		// The colour is not checked; the tests look at size and orientation.
		bitmap.eraseColor(Color.rgb(200, 80, 30));
		mPhoto = new File(mApp.getFilesDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(mPhoto)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(mPhoto.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();

		// Uses the key store the test JVM trusts and answers every path with the photo's bytes,
		// EXIF flag included, so a download decodes to the same size as the file.
		mServer = new TestServer("trusted.p12", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if (exchange.getRequestURI().getPath().startsWith("/slow/")) {
					try {
						mRelease.await(20, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
				TestServer.respond(exchange, 200, Files.readAllBytes(mPhoto.toPath()));
			}
		});
		// The viewer's download should carry this cookie; the second test reads it back from the
		// recorded request.
		CookieManager.getInstance().setCookie(mServer.url("/"), "JSESSIONID=abc");
	}

	@After
	public void stop() {
		// Releases any handler still held on /slow/ before the server stops.
		mRelease.countDown();
		mServer.close();
	}

	private static ActivityController<ImageViewerActivity> view(String url) {
		Intent intent = new Intent().putExtra("url", url);
		return Robolectric.buildActivity(ImageViewerActivity.class, intent).setup();
	}

	/** Waits until the viewer shows a bitmap, and gives it. */
	private static Bitmap shown(ImageViewerActivity viewer) throws InterruptedException {
		final TouchImageView image = (TouchImageView) viewer.findViewById(R.id.imgDisplay);
		CordovaHost.waitUntil(() -> image.getDrawable() != null);
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	@Test
	public void viewImageOpensTheViewerOnTheUrl() throws Exception {
		// The plugin answers OK at once and starts the viewer; the bitmap is checked on a viewer
		// built from that started intent.
		PluginResult result = CordovaHost.execute(new MediaUtils(), mApp, "viewImage", "file://" + mPhoto).getResults().get(0);
		assertEquals(PluginResult.Status.OK, result.getStatus());
		Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals(ImageViewerActivity.class.getName(), started.getComponent().getClassName());

		Bitmap bitmap = shown(Robolectric.buildActivity(ImageViewerActivity.class, started).setup().get());
		// Sampled down by 8 for the screen, then turned: 375 x 125 becomes 125 x 375
		assertEquals(125, bitmap.getWidth());
		assertEquals(375, bitmap.getHeight());
	}

	@Test
	public void anHttpsImageIsDownloadedIntoTheCacheWithTheSessionCookie() throws Exception {
		ImageViewerActivity viewer = view(mServer.url("/images/holiday.jpg")).get();
		// The downloaded copy is sampled and turned the same way, so its height is 375. The file
		// lands in the cache under the last path segment.
		assertEquals(375, shown(viewer).getHeight());
		assertTrue(new File(mApp.getCacheDir(), "holiday.jpg").length() > 0);
		assertEquals("JSESSIONID=abc", mServer.requestsTo("/images/holiday.jpg").get(0).headers.getFirst("Cookie"));
	}

	@Test
	public void aRotationKeepsTheDownloadAndTheShownImage() throws Exception {
		// The download is held on the server while the activity is recreated, then released.
		ActivityController<ImageViewerActivity> controller = view(mServer.url("/slow/holiday.jpg"));
		controller.recreate();
		mRelease.countDown();
		Bitmap bitmap = shown(controller.get());
		// A single request for the path shows the recreated activity took over the first download
		// rather than starting another.
		assertEquals(1, mServer.requestsTo("/slow/holiday.jpg").size());

		controller.recreate();
		// After a second recreation the very same Bitmap object is shown, so it is kept across the
		// change rather than decoded again.
		assertSame(bitmap, ((BitmapDrawable) ((TouchImageView) controller.get().findViewById(R.id.imgDisplay)).getDrawable()).getBitmap());
	}

	@Test
	public void pinchZoomsWithinItsLimitsAndDragStaysInTheImage() throws Exception {
		ImageViewerActivity viewer = view("file://" + mPhoto).get();
		shown(viewer);
		TouchImageView image = (TouchImageView) viewer.findViewById(R.id.imgDisplay);
		// The matrix of the image as first fitted to the view, which is the base for the zoom
		// check.
		float[] fitted = values(image.getImageMatrix());

		long time = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pointers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pointers[1].id = 1;
		float center = image.getWidth() / 2f;
		float middle = image.getHeight() / 2f;
		// The first finger goes down 100 px left of centre, matching pointer 0 in the first pinch
		// event.
		image.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, center - 100, middle, 0));
		for (int step = 0; step <= 20; step++) {
			// Step 0 puts the second finger down as pointer index 1. Steps 1 to 20 move both
			// fingers apart, the half span growing by 60 px from 100 to 1300.
			int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			image.dispatchTouchEvent(pinch(time, step * 10, action, pointers, center, middle, 100 + step * 60));
		}
		image.dispatchTouchEvent(pinch(time, 210, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), pointers, center, middle, 1300));
		image.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, center - 1300, middle, 0));
		float[] zoomed = values(image.getImageMatrix());
		// The fingers end 13 times as far apart (2600 / 200), yet the scale stops at 5 times the
		// fitted one.
		assertEquals(5f * fitted[Matrix.MSCALE_X], zoomed[Matrix.MSCALE_X], 0.01f);

		// Dragging far to the right stops where the image's left edge meets the view's
		image.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_DOWN, 10, middle, 0));
		// A 4990 px drag to the right would carry the image far past its left edge, but the
		// translation is held at 0.
		image.dispatchTouchEvent(MotionEvent.obtain(time, time + 310, MotionEvent.ACTION_MOVE, 5000, middle, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(time, time + 320, MotionEvent.ACTION_UP, 5000, middle, 0));
		assertEquals(0f, values(image.getImageMatrix())[Matrix.MTRANS_X], 0.01f);
	}

	private static MotionEvent pinch(long downTime, long after, int action, MotionEvent.PointerProperties[] pointers,
			float center, float middle, float halfSpan) {
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// Both fingers lie on the horizontal midline, halfSpan either side of centre, so the span
		// is twice halfSpan and the focus stays at the centre.
		coords[0].x = center - halfSpan;
		coords[1].x = center + halfSpan;
		coords[0].y = coords[1].y = middle;
		return MotionEvent.obtain(downTime, downTime + after, action, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static float[] values(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		return values;
	}
}
