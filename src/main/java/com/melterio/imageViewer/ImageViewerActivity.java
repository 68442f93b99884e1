/*
 * Shows one image, named by the intent's "url" extra, in a TouchImageView after a
 * DownloadImageTask fetches or reads and then decodes it. A loading state moves from INIT to
 * DOWNLOADING when the task starts and to DOWNLOADED when the task reports back. The state is
 * saved with the URL, so a recreated activity knows whether to start the task, re-attach to the
 * running one, or show its finished bitmap. The running task is reached through
 * DownloadImageTask's static instance, which is released only when the activity finishes.
 */
package com.melterio.imageViewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.melterio.FASTcloud.R;
import com.melterio.utils.LangJsonMapUtil;

import java.util.Locale;

/**
 * Displaying images in a local file or HTTP stream format 
 * with Gestures support using TouchImageView wrapper
 * 
 * 
 */
public class ImageViewerActivity extends Activity{
	private static final String SAVED_STATE_LOADING_STATE = "loadingState";
	private static final String SAVED_STATE_URL = "url";
	private static final int INIT_STATE = 1;
	private static final int DOWNLOADING_STATE = 2;
	private static final int DOWNLOADED_STATE = 3;

	private ProgressDialog mProgressDialog;
	private TouchImageView mImageView;
	private String mUrl;
	private DownloadImageTask mDownloadImageTask;
	/**
	 * Static, so the string table is built once per process with the default language rather than
	 * once per activity.
	 */
	private static LangJsonMapUtil mLangJsonMapUtil = null;
	private int mLoadingState;
	private String mFilePath;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer);

		mImageView = (TouchImageView) findViewById(R.id.imgDisplay);
		if(mLangJsonMapUtil == null){
			mLangJsonMapUtil = LangJsonMapUtil.getInstance();
			mLangJsonMapUtil.build(getAssets(), Locale.getDefault().getLanguage());
		}		
		if(savedInstanceState != null){
			mLoadingState = savedInstanceState.getInt(SAVED_STATE_LOADING_STATE, INIT_STATE);
			mUrl = savedInstanceState.getString(SAVED_STATE_URL);
			// The cache path is derived again from the saved URL. A URL ending in "/pics/cat.jpg"
			// gives the cache directory plus "/cat.jpg".
			mFilePath = String.format("%s/%s", getCacheDir().getPath(), mUrl.substring(mUrl.lastIndexOf("/") + 1));
		}else{
			mLoadingState = INIT_STATE;
		}

		switch (mLoadingState) {
		case INIT_STATE: 
			displayProgressBar();
			mUrl = getIntent().getStringExtra("url");
			mFilePath = String.format("%s/%s", getCacheDir().getPath(), mUrl.substring(mUrl.lastIndexOf("/") + 1));
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			int imageViewWidth = displayMetrics.widthPixels;
			int imageViewHeight = displayMetrics.heightPixels;
			mDownloadImageTask = new DownloadImageTask(this, mFilePath, imageViewWidth, imageViewHeight, getTaskProgressUpdateHandler());
			mDownloadImageTask.execute(mUrl);
			// Recorded so that a recreation during the download re-attaches to the task instead of
			// starting a second one.
			mLoadingState = DOWNLOADING_STATE;
			break;
		case DOWNLOADING_STATE:
			displayProgressBar();
			mDownloadImageTask = DownloadImageTask.restoreCurrentTask();
			// Points the running task at this activity's handler, so completion updates the new
			// views rather than those of the destroyed instance.
			mDownloadImageTask.setTaskProgressUpdate(getTaskProgressUpdateHandler());
			break;
		case DOWNLOADED_STATE: 
			mDownloadImageTask = DownloadImageTask.restoreCurrentTask();
			displayImage(mDownloadImageTask.getBitmap());
			break;
		default : break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shown again while still loading, as onPause dismissed it
		if(mProgressDialog != null && mLoadingState == DOWNLOADING_STATE) {
			mProgressDialog.show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		if(isFinishing()) {
			// Only when finishing. A configuration change keeps the static task so the new
			// instance can restore it.
			DownloadImageTask.releaseTask();
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(SAVED_STATE_URL, this.mUrl);
		outState.putInt(SAVED_STATE_LOADING_STATE, mLoadingState);
	}

	/**
	 * Displaying a bitmap in the TouchImageView 
	 * @param theBitmap	(a bitmap of the current image to display)
	 */
	private void displayImage(Bitmap theBitmap){
		mImageView.setBackgroundColor(Color.BLACK);
		// Shows the task's own bitmap, the same object that doInBackground returned and
		// onTaskComplete received.
		mImageView.setImageBitmap(mDownloadImageTask.getBitmap());
		mImageView.setAllowTouch(true);
	}

	/**
	 * Displaying a progress bar while images are being downloaded
	 */
	private void displayProgressBar(){
		final String loading = mLangJsonMapUtil.getJsonParamStr("text", "loading");
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(loading);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
	}

	/**
	 * This is the handler of the DownloadImageTask's TaskProgressUpdate interface 
	 * @return - returns the progress update interface of the task
	 */
	private DownloadImageTask.TaskProgressUpdate getTaskProgressUpdateHandler(){
		return new DownloadImageTask.TaskProgressUpdate() {

			@Override
			public void onTaskComplete(Bitmap theBitmap) {
				mProgressDialog.dismiss();
				mLoadingState = DOWNLOADED_STATE;
				displayImage(theBitmap);
			}
		};
	}
}
