/*
 * Drives the file browser activity under Robolectric over a small tree made fresh before each
 * test: two photos, a text file in docs, two files at the root and an empty folder. Each file
 * holds twelve bytes. The helpers open the activity, read row names from the list adapter and tap
 * rows through the ListView, idling the main looper so posted work and layout finish before
 * anything is checked. The tests cover picking files for the pickPhotos plugin call, sorting and
 * row details, navigation and Back, the Done button's state and the empty folder view.
 */
package com.melterio.fileBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melterio.CordovaHost;
import com.melterio.FASTcloud.R;
import com.melterio.mobileWebDav.mobileWebDav;
import com.melterio.plugins.MediaUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A fixed screen size gives the list room to lay out the rows the tests touch as child views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class FileBrowserTest {

	private File mRoot;

	@Before
	public void makeFolders() throws Exception {
		// The environment keeps the storage root of its first use; each test has its own.
		FileBrowserEnvironment.mInstance = null;
		// This is the root the browser lists. Every file written below holds the 12 bytes of the
		// text, which is the size later shown for zeta.txt.
		mRoot = Environment.getExternalStorageDirectory();
		for (String path : new String[] { "Photos/a.jpg", "Photos/b.png", "docs/notes.txt", "zeta.txt", "Alpha.pdf" }) {
			File file = new File(mRoot, path);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), "hello world!".getBytes());
		}
		new File(mRoot, "empty").mkdir();
	}

	private static FileBrowserActivity open(Intent intent) {
		// setup runs the activity through create, start and resume, and idling the main looper
		// then lets anything it posted to the main thread run before the list is read.
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return browser;
	}

	private static ListView list(Activity browser) {
		return (ListView) browser.findViewById(android.R.id.list);
	}

	private static List<String> names(Activity browser) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list(browser).getAdapter().getCount(); i++) {
			names.add(((FileBrowserRowItem) list(browser).getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/** Taps the row of that name, as the user does. */
	private static View click(Activity browser, String name) {
		// The adapter position doubles as the child index, which holds while the list is
		// unscrolled. Idling first brings the laid-out rows up to date.
		int position = names(browser).indexOf(name);
		shadowOf(Looper.getMainLooper()).idle();
		View row = list(browser).getChildAt(position);
		// performItemClick goes through the list's item click listener, as a tap would. The second
		// idle lets the browser redraw or move to another folder.
		list(browser).performItemClick(row, position, position);
		shadowOf(Looper.getMainLooper()).idle();
		return row;
	}

	private static String header(Activity browser) {
		return ((TextView) browser.findViewById(R.id.headerLabel)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void pickPhotosGivesTheCallerTheFilesPickedInTwoFoldersOrNoneOnCancel() throws Exception {
		mobileWebDav app = CordovaHost.start();
		CallbackContext callback = CordovaHost.execute(new MediaUtils(), app, "pickPhotos");
		// The first answer only keeps the callback open. The picked files arrive later as a second
		// result on the same callback.
		assertEquals(PluginResult.Status.NO_RESULT, callback.getResults().get(0).getStatus());
		assertTrue(callback.getResults().get(0).getKeepCallback());
		Intent started = shadowOf(app).getNextStartedActivity();

		FileBrowserActivity browser = open(started);
		// Picks one file in Photos and one in docs, going back up between them, so the pick must
		// outlive a change of folder.
		click(browser, "Photos");
		click(browser, "b.png");
		click(browser, "..");
		click(browser, "docs");
		click(browser, "notes.txt");
		browser.findViewById(R.id.done).performClick();
		// Hands the browser's result code and intent to the app's activity result path, which
		// answers the waiting callback.
		shadowOf(app).receiveResult(started, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());

		// Files come back as file URLs in the order they were picked: b.png first, notes.txt
		// second.
		JSONArray picked = (JSONArray) callback.getResults().get(1).getMessage();
		assertEquals(2, picked.length());
		assertEquals("file://" + mRoot + "/Photos/b.png", picked.getString(0));
		assertEquals("file://" + mRoot + "/docs/notes.txt", picked.getString(1));

		callback = CordovaHost.execute(new MediaUtils(), app, "pickPhotos");
		started = shadowOf(app).getNextStartedActivity();
		browser = open(started);
		// Cancel finishes the browser, and the callback's second result then carries no message.
		browser.findViewById(R.id.cancel).performClick();
		assertTrue(browser.isFinishing());
		shadowOf(app).receiveResult(started, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		assertNull(callback.getResults().get(1).getMessage());
	}

	@Test
	public void foldersComeFirstThenFilesByNameAndTheUserMovesBetweenThem() throws Exception {
		FileBrowserActivity browser = open(new Intent());
		assertEquals(mRoot.getName(), header(browser));
		// The parent row comes first, then folders ignoring case (docs, empty, Photos), then files
		// (Alpha.pdf, zeta.txt). Photos sorting after empty shows that an upper-case letter does
		// not sort first.
		assertEquals(List.of("..", "docs", "empty", "Photos", "Alpha.pdf", "zeta.txt"), names(browser));
		View photos = list(browser).getChildAt(3);
		assertEquals("Photos", text(photos, R.id.fd_name));
		// Folders show their file count, with the singular for one file as docs shows. Files show
		// their size: zeta.txt at index 5 has the 12 bytes written in setup.
		assertEquals(" | 2 files", text(photos, R.id.fd_info));
		assertTrue(text(photos, R.id.fd_last_modified).length() > 0);
		assertEquals(" | 1 file", text(list(browser).getChildAt(1), R.id.fd_info));
		assertEquals(" | 12 Bytes", text(list(browser).getChildAt(5), R.id.fd_info));
		// Only file rows show the pick mark; folders are opened, not picked.
		assertEquals(View.INVISIBLE, photos.findViewById(R.id.fd_pick).getVisibility());
		assertEquals(View.VISIBLE, list(browser).getChildAt(5).findViewById(R.id.fd_pick).getVisibility());

		click(browser, "Photos");
		assertEquals("Photos", header(browser));
		assertEquals(List.of("..", "a.jpg", "b.png"), names(browser));
		// The parent row leads back to the root, and this counts as another step for Back to
		// retrace.
		click(browser, "..");
		assertEquals(List.of("..", "docs", "empty", "Photos", "Alpha.pdf", "zeta.txt"), names(browser));

		// Back retraces the way taken, and leaves the screen once at the first folder
		browser.onBackPressed();
		assertEquals(List.of("..", "a.jpg", "b.png"), names(browser));
		browser.onBackPressed();
		assertEquals(mRoot.getName(), header(browser));
		// At the first folder, one more Back is still needed before the activity finishes.
		assertFalse(browser.isFinishing());
		browser.onBackPressed();
		assertTrue(browser.isFinishing());

		// The parent row sorts before a folder, both ways round
		FileBrowserRowItem parent = new FileBrowserRowItem("..", "", "", "", FileBrowserRowItem.RowItemPurpose.PURPOSE_PARENT);
		FileBrowserRowItem folder = new FileBrowserRowItem("docs", "", "", "", FileBrowserRowItem.RowItemPurpose.PURPOSE_DIRECTORY);
		assertTrue(parent.compareTo(folder) < 0 && folder.compareTo(parent) > 0);
	}

	@Test
	public void aClickPicksOrUnpicksAFileAndDoneIsOnlyEnabledWhileOneIsPicked() throws Exception {
		FileBrowserActivity browser = open(new Intent());
		Button done = (Button) browser.findViewById(R.id.done);
		assertEquals("Done", done.getText().toString());
		assertFalse(done.isClickable());

		View row = click(browser, "zeta.txt");
		// A picked row gets the selected background and the picked colour on its mark. Done
		// becomes clickable, with its enabled background.
		assertEquals(browser.getResources().getColor(R.color.selectedRowColor), ((ColorDrawable) row.getBackground()).getColor());
		assertEquals(browser.getResources().getColor(R.color.fdPickPickedIconColor),
				((TextView) row.findViewById(R.id.fd_pick)).getCurrentTextColor());
		assertTrue(done.isClickable());
		assertEquals(browser.getResources().getColor(R.color.doneButtonEnableColor), ((ColorDrawable) done.getBackground()).getColor());

		// A second tap on the same file unpicks it, and with nothing picked Done is no longer
		// clickable.
		row = click(browser, "zeta.txt");
		assertEquals(browser.getResources().getColor(R.color.fdPickUnpickedIconColor),
				((TextView) row.findViewById(R.id.fd_pick)).getCurrentTextColor());
		assertFalse(done.isClickable());
		assertEquals(browser.getResources().getColor(R.color.doneTextDisableColor), done.getCurrentTextColor());
	}

	@Test
	public void anEmptyFolderShowsItsOwnViewWithAWorkingParentRow() throws Exception {
		FileBrowserActivity browser = open(new Intent());
		click(browser, "empty");
		// The adapter has no rows here, not even the parent row, so the way up has to come from
		// the empty view.
		assertEquals(0, list(browser).getAdapter().getCount());
		View empty = list(browser).getEmptyView();
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("This folder is empty", text(empty, R.id.emptyText));
		View parentRow = empty.findViewById(R.id.emptyRowItem);
		assertEquals("..", text(parentRow, R.id.fd_name));

		// Clicking the empty view's parent row returns to the root, whose six rows include the
		// parent row.
		parentRow.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mRoot.getName(), header(browser));
		assertEquals(6, list(browser).getAdapter().getCount());
	}
}
