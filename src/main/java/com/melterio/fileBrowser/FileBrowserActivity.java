/*
 * Lets the user browse directories as a list, pick files, and hand the picked files back to the
 * caller as URI strings. onCreate loads fonts from assets, ties the "done" button to the
 * environment's picked-list state, builds the adapter with a callback that fills each row view,
 * and adds an empty-directory view whose "../" row still navigates up. The current directory, the
 * previous directory and the picked items are held in the FileBrowserEnvironment singleton, which
 * the adapter obtains the same way. Every navigation step ends in updateListView, and every exit
 * path goes through exitActivity, which clears the environment before finishing.
 */
package com.melterio.fileBrowser;

import android.annotation.TargetApi;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melterio.FASTcloud.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class FileBrowserActivity extends ListActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_browser);

		AssetManager assetManager = getAssets();
		mEnvironment = FileBrowserEnvironment.getInstance();
		mEnvironment.updateLocaleAndAsset(getResources().getConfiguration().locale, assetManager);
		final Typeface headerLabelFont = Typeface.createFromAsset(assetManager, HEADER_LABEL_FONT_FILE_PATH);
		final Typeface rowFont = Typeface.createFromAsset(assetManager, ROW_FONT_FILE_PATH);
		final Typeface iconFonts = Typeface.createFromAsset(assetManager, FONT_ICON_FILE_PATH);

		//Setup fonts for views
		TextView headerLabel = (TextView) findViewById(R.id.headerLabel);
		headerLabel.setTypeface(headerLabelFont);
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setTypeface(iconFonts);
		final Button done = (Button) findViewById(R.id.done);
		// The label is read from the environment, which has just been given the device locale and
		// the asset manager.
		done.setText(mEnvironment.getJsonParamStr("button", "done"));
		done.setTypeface(headerLabelFont);
		
		// The environment calls this when the picked list becomes empty or non-empty, and it is
		// called here once for the picks at start, so "done" can only be clicked while at least
		// one file is picked.
		FileBrowserEnvironment.PickedItemListStateUpdateable doneStateTracker = new FileBrowserEnvironment.PickedItemListStateUpdateable() {
			@Override
			public void onPickedItemListStateUpdate(boolean theListIsEmpty) {
				if(theListIsEmpty) { //Disable "done" button
					done.setClickable(false);
					done.setTextColor(getResources().getColor(R.color.doneTextDisableColor));
					done.setBackgroundColor(getResources().getColor(R.color.doneButtonDisableColor));
				}
				else { //Enable done button
					done.setClickable(true);
					done.setTextColor(getResources().getColor(R.color.doneTextEnableColor));
					done.setBackgroundColor(getResources().getColor(R.color.doneButtonEnableColor));
				}
			}
		};
		mEnvironment.setListEmptyStateTracker(doneStateTracker);
		doneStateTracker.onPickedItemListStateUpdate(0 == mEnvironment.numOfPickedFiles());

		// The adapter calls this from getView for each visible row, and from setParentView for the
		// "../" row of the empty view. The null checks let a layout that lacks some of these views
		// still be filled.
		mAdapter = new FileBrowserAdapter(this, R.layout.file_browser_row, new FileBrowserAdapter.RowItemViewUpdateable() {
			@Override
			public void onRowItemViewUpdate(FileBrowserRowItem theRowItem, View theView, Drawable theIcon) {
				TextView name = (TextView) theView.findViewById(R.id.fd_name);
				TextView lastModified = (TextView) theView.findViewById(R.id.fd_last_modified);
				TextView info = (TextView) theView.findViewById(R.id.fd_info);
				ImageView icon = (ImageView) theView.findViewById(R.id.fd_icon);
				if(null != name) {
					name.setText(theRowItem.getName());
					name.setTypeface(rowFont);
				}
				if(null != lastModified) {
					lastModified.setText(theRowItem.getLastModified());
					lastModified.setTypeface(rowFont);
				}
				if(null != info) {
					info.setText(theRowItem.getInfo());
					info.setTypeface(rowFont);
				}
				if(null != icon) {
					icon.setImageDrawable(theIcon);
				}
				TextView pick = (TextView) theView.findViewById(R.id.fd_pick);
				pick.setTypeface(iconFonts);
				if(theRowItem.getIsFile()) { //Only files can be picked; so no need to show pick icon in case of directory.
					pick.setVisibility(View.VISIBLE);
				}
				else {
					pick.setVisibility(View.INVISIBLE); //Directory; so no need to show pick icon
				}
				// Rows are recycled by the adapter, so the background and pick colour are set for
				// both states every time; otherwise a reused row could keep an earlier row's
				// highlight.
				adjustRowView(theView, theRowItem.getIsPicked());
			}
		});

		//Create view for empty directory
		ListView listview = (ListView) findViewById(android.R.id.list);
		LayoutInflater inflater = LayoutInflater.from(this);
		View emptyList = inflater.inflate(R.layout.file_browser_empty_list, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Places the empty view between the header and the "done" button inside the list's
		// RelativeLayout parent.
		params.addRule(RelativeLayout.ABOVE, R.id.done);
		params.addRule(RelativeLayout.BELOW, R.id.headerLabel);
		((ViewGroup)listview.getParent()).addView(emptyList, params);
		((TextView)emptyList.findViewById(R.id.emptyDirectory)).setTypeface(iconFonts);
		TextView emptyText = (TextView) emptyList.findViewById(R.id.emptyText);
		emptyText.setText(mEnvironment.getJsonParamStr("lang", "folderEmpty"));
		emptyText.setTypeface(rowFont);
		View emptyRowItem = emptyList.findViewById(R.id.emptyRowItem); // "../" should work even in empty view.
		emptyRowItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onGoToParent(v);
			}
		});
		// Fills the empty view's "../" row with the adapter's parent item through the same row
		// callback.
		mAdapter.setParentView(emptyRowItem);
		// The ListView shows this view whenever the adapter holds no items. The adapter leaves out
		// "../" for a folder with no listed entries, so that case always lands here.
		listview.setEmptyView(emptyList);
		setListAdapter(mAdapter);
		updateListView(mEnvironment.getCurrentDir());
	}


	public void onDoneClick (View theView) {
		Intent intent = new Intent();
		ArrayList<FileBrowserRowItem> arr = mEnvironment.getAllCheckedRowItems();
		Iterator<FileBrowserRowItem> it = arr.iterator();
		ArrayList<String> res = new ArrayList<String>();
		while (it.hasNext()) {
			FileBrowserRowItem currentItem = it.next();
			res.add(Uri.fromFile(new File(currentItem.getPath())).toString());
		}
		
		intent.putStringArrayListExtra("URIs", res);
		setResult(RESULT_OK, intent);
		exitActivity();
	}

	@Override
	protected void onListItemClick(ListView theListView, View theView, int thePosition, long theId) {
		super.onListItemClick(theListView, theView, thePosition, theId);
		FileBrowserRowItem rowItem = mAdapter.getItem(thePosition);

		if(FileBrowserRowItem.RowItemPurpose.PURPOSE_PARENT == rowItem.getPurpose()) { //"../" row item.
			onGoToParent(theView);
		}
		else if(rowItem.getIsFile()) { //File row item.
			TextView pick = (TextView) theView.findViewById(R.id.fd_pick);
			if(null != pick) { //User clicked on file and not directory - so add to / remove from check list
				// The view is coloured with the negated flag because the item has not been toggled
				// yet. onRowItemStateChange then flips the flag and adds the item to, or removes
				// it from, the environment.
				adjustRowView(theView, !rowItem.getIsPicked());
				mAdapter.onRowItemStateChange(rowItem);
			}
		}
		else { //Directory row item - so go into directory.
			File currentDir = new File(rowItem.getPath());
			// The new directory is recorded in the shared environment before the list is
			// refreshed.
			mEnvironment.setCurrentDir(currentDir);
			updateListView(currentDir);
		}
	}
	
	/**
	 * At the filesystem root getParentFile returns null, so the click does nothing.
	 */
	public void onGoToParent(View theView) { //"../" row item or empty folder case
		File currentDir = mEnvironment.getCurrentDir();
		File parent = currentDir.getParentFile();
		if(null != parent) {
			mEnvironment.setCurrentDir(parent);
			updateListView(parent);
		}
	}
	
	@Override
	public void onBackPressed() {
		// When the environment has no previous directory, Back leaves the browser as Cancel does.
		File prevDir = mEnvironment.getPreviousDir();
		if(null != prevDir) { //Back button functionality.
			updateListView(prevDir);
		}
		else {
			exitActivity();
		}
	}

	/**
	 * finish is called without setResult, so the caller receives Android's default
	 * RESULT_CANCELED.
	 */
	public void onCancelClick (View theView) {
		exitActivity();
	}

	/**
	 * A picked row gets a solid selected colour. An unpicked row gets back the state-list
	 * drawable, through setBackground on API 16 and above or through the older
	 * setBackgroundDrawable below that.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void adjustRowView (View theView, boolean theIsPicked) {
		TextView pick = (TextView) theView.findViewById(R.id.fd_pick);
		if(theIsPicked) { // Picked
			theView.setBackgroundColor(getResources().getColor(R.color.selectedRowColor));
			pick.setTextColor(getResources().getColor(R.color.fdPickPickedIconColor));
		}
		else { // Unpicked
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				theView.setBackground(getResources().getDrawable(R.drawable.row_backround_selector));
			}
			else {
				theView.setBackgroundDrawable(getResources().getDrawable(R.drawable.row_backround_selector));
			}
			pick.setTextColor(getResources().getColor(R.color.fdPickUnpickedIconColor));
		}
	}

	/**
	 * The header shows only the last path segment. For "/" getName returns an empty string.
	 */
	private void updateListView(File theNewDir) {
		TextView headerLabel = (TextView) findViewById(R.id.headerLabel);
		headerLabel.setText(theNewDir.getName());
		mAdapter.updateList(theNewDir);
	}
	

	/**
	 * Clearing the environment first means that the next launch does not inherit this session's
	 * picks or directories.
	 */
	private void exitActivity() {
		mEnvironment.clear();
		finish();
	}
	
	private FileBrowserAdapter mAdapter;
	private FileBrowserEnvironment mEnvironment;
	
	/**
	 * These paths are relative to the APK's assets folder.
	 */
	private static final String FONT_ICON_FILE_PATH = "www/resources/fonts/icons/pictos-web.ttf";
	private static final String HEADER_LABEL_FONT_FILE_PATH = "www/resources/fonts/default/default-bold-webfont.ttf";
	private static final String ROW_FONT_FILE_PATH = "www/resources/fonts/default/default-medium-webfont.ttf";
}
