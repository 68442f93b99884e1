package com.melterio.imageViewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import com.melterio.plugins.fileTransfer.FileTransfer;
import com.melterio.utils.FileUtilInterface;
import com.melterio.utils.NetUtilInterface;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.security.GeneralSecurityException;

/**
 * Receives a file name like string in a web address format, and returns a Bitmap image
 * to be consumed by the Image-Viewer <p>
 * In case the given string represents a local file in a file scheme format, 
 * the file is read in place<p>
 * In case the given string represents a remote file in an HTTP address format (started 
 * with "http"), it is first downloaded to the path specified by "mFilePath"
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	/**
	 * Set by every new task, so only the most recent task can be restored after an activity
	 * restart.
	 */
	public static DownloadImageTask mInstance;
	private Context mContext;
	private Bitmap mBitmap;
	private String mFilePath;
	private int mImageViewWidth;
	private int mImageViewHeight;
	private TaskProgressUpdate mTaskProgressUpdate;

	public interface TaskProgressUpdate{
		void onTaskComplete(Bitmap theBitmap);
	}

	public DownloadImageTask(final Context theContext, final String theFilePath, final int theImageViewWidth, 
			final int theImageViewHeight, final TaskProgressUpdate theTaskProgressUpdate) {
		mTaskProgressUpdate = theTaskProgressUpdate;
		mContext = theContext;
		mFilePath = theFilePath;
		mImageViewWidth = theImageViewWidth;
		mImageViewHeight = theImageViewHeight;
		mInstance = this;
	}


	/**
	 * @return the currently-running task
	 */
	public static DownloadImageTask restoreCurrentTask(){
		return mInstance;
	}


	/**
	 * Releasing the current task
	 */
	public static void releaseTask() {
		mInstance = null;
	}


	/**
	 * @return - returns the mBitmap variable containing the image
	 */
	public Bitmap getBitmap() {
		return mBitmap;
	}


	/**
	 * Setting the listener that listens for task progress
	 * This listener is used by the TaskProgressUpdate to handle the progress of the task 
	 * @param theTaskProgressUpdate
	 */
	public void setTaskProgressUpdate(TaskProgressUpdate theTaskProgressUpdate) {
		mTaskProgressUpdate = theTaskProgressUpdate;		
	}


	/**
	 * Background task, getting a web-address of a remote or a local file and returning
	 * the resulted image bitmap 
	 */

	@Override
	protected Bitmap doInBackground(String... theUrl) { 
		String bitmapFileName = getBitmapFilePath(theUrl);
		if(bitmapFileName != null) {
			int scaleFactor = getBitmapScaleFactor(bitmapFileName);
			Bitmap bitmap = getBitmap(bitmapFileName, scaleFactor);
			mBitmap = rotateBitmapIfNeeded(bitmapFileName, bitmap);
		}
		return mBitmap;
	}


	/**
	 * Sending task completion status to the TaskProgressUpdate listener
	 */
	@Override
	protected void onPostExecute(Bitmap theBitmap) {
		if(mTaskProgressUpdate != null){
			mTaskProgressUpdate.onTaskComplete(theBitmap);	
		}
	}


	/**
	 * Downloading if needed, a remote bitmap, and returning a local file path with the bitmap data 
	 * @param theUrl - the remote or local bitmap path
	 * @return - the local bitmap file
	 */
	private String getBitmapFilePath(String... theUrl) { 
		String bitmapFileName = null;
		try{
			// Matches both http and https; remote files are first written to mFilePath and then
			// decoded from there.
			if(theUrl[0].startsWith("http")) {
				bitmapFileName = getRemoteBitmap(mFilePath, theUrl);
			}else if( theUrl[0].startsWith("file://")) {
				bitmapFileName = theUrl[0].substring(7);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return bitmapFileName;
	}


	/**
	 * @param theBitmapFilePath - the local fie containing the bitmap
	 * @return - the calculated bitmap scale factor
	 */
	private int getBitmapScaleFactor(String theBitmapFilePath ) {
		// Returned as 0 when the file cannot be opened; BitmapFactory treats a sample size of 0 or
		// less as 1.
		int scaleFactor = 0;
		InputStream inputStream;
		try {
			inputStream = getLocalBitmapInputStream(theBitmapFilePath);
		}catch(Exception exception) {
			return scaleFactor;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions into options, so no pixel memory is allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(inputStream, null, options);
		closeStreams(inputStream, null);
		scaleFactor = calculateInSampleSize(options, mImageViewWidth, mImageViewHeight);
		return scaleFactor;
	}


	/**
	 * @param theBitmapFilePath - the local fie containing the bitmap
	 * @param theScaleFactor - the bitmap scale factor
	 * @return the scaled bitmap for the given local file
	 */
	private Bitmap getBitmap(String theBitmapFilePath, int theScaleFactor) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inSampleSize = theScaleFactor;
		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		try {
			InputStream inputStream = getLocalBitmapInputStream(theBitmapFilePath);
			bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}


	/**
	 * @param theBitmapFilePath - the local fie containing the bitmap
	 * @param theBitmap - the bitmap we want to display
	 * @return the given Bitmap, rotated accroding the EXIF info about it
	 */
	private Bitmap rotateBitmapIfNeeded(String theBitmapFilePath, Bitmap theBitmap) {
		ExifInterface exifInterface;
		int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
		Matrix matrix;

		try {
			exifInterface = new ExifInterface(theBitmapFilePath);
			exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Any other value, including flips, maps to 0 degrees in exifToDegrees but still
			// produces a copy of the bitmap.
			if(exifOrientation != ExifInterface.ORIENTATION_UNDEFINED && theBitmap != null) {
				int rotationInDegrees = exifToDegrees(exifOrientation);
				matrix = new Matrix();
				matrix.preRotate(rotationInDegrees);
				theBitmap = Bitmap.createBitmap(theBitmap, 0, 0, theBitmap.getWidth(), theBitmap.getHeight(), matrix, true);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return theBitmap;
	}


	/**
	 * @param theExifOrientation - the image EXIF orientation
	 * @return the needed rotation amount for theExifOrientation
	 */
	private int exifToDegrees(int theExifOrientation) {        
		int rotateAmount = 0;
		switch (theExifOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_90: rotateAmount = 90;break;
		case ExifInterface.ORIENTATION_ROTATE_270: rotateAmount = 270;break;
		case ExifInterface.ORIENTATION_ROTATE_180: rotateAmount = 180;break;
		default:rotateAmount = 0;
		}
		return rotateAmount;
	}


	/**
	 * @param theOptions - an existence of BitmapFactory.Options class (need not be initialized)
	 * @param theReqWidth - the required image-view width
	 * @param theReqHeight - the required image-view height
	 * @return the scale factor for this image
	 */
	private int calculateInSampleSize(BitmapFactory.Options theOptions, int theReqWidth, int theReqHeight) {
		final int height = theOptions.outHeight;
		final int width = theOptions.outWidth;
		int inSampleSize = 1;
		long totalPixels, totalReqPixelsCap;

		// Images that already fit the view keep a sample size of 1.
		if (width > theReqWidth || height > theReqHeight) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Doubles while both halved sides still exceed the view; e.g. 4000x3000 into 1080x1920
			// stops at 1, since 1500 is not above 1920.
			while ((halfHeight / inSampleSize) > theReqHeight && (halfWidth / inSampleSize) > theReqWidth) {
				inSampleSize *= 2;
			}

			// Divides by inSampleSize once rather than squared, so this estimate is higher than
			// the real decoded pixel count.
			totalPixels = width * height / inSampleSize;
			// Anything more than 2x the requested pixels we'll sample down further
			totalReqPixelsCap = theReqWidth * theReqHeight * 2;

			// Continuing the example: 12,000,000 against a cap of 4,147,200 halves twice, giving
			// inSampleSize 4.
			while (totalPixels > totalReqPixelsCap) {
				inSampleSize *= 2;
				totalPixels /= 2;
			}
		}
		return inSampleSize;
	}


	/**
	 * Downloading the remote bitmap file to the local device
	 * @param theBitmapDestination - the desired path for the remote file
	 * @param theUrl - the web-adress of the remote bitmaps
	 * @return - return the given path if the the download has succeeded, else return null
	 */
	private String getRemoteBitmap(String theBitmapDestination, String... theUrl) {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		String retVal = null;
		int read;
		byte[] buffer;

		try{
			inputStream = getRemoteBitmapInputStream(theUrl);
			outputStream = getLocalBitmapOutputStream(theBitmapDestination);
			buffer = new byte[512 * 1024];	
			// Copies in 512 KB chunks; a read returning 0 also ends the loop.
			while( (read = inputStream.read(buffer)) > 0 ) {
				outputStream.write(buffer, 0, read);
			}
			retVal = theBitmapDestination;
		}catch(Exception e){
			retVal = null;
		}finally{
			closeStreams(inputStream, outputStream);
		}
		return retVal;
	}


	/**
	 * @param theUrl - the remote bitmap file
	 * @return an InputStream for the remote bitmap
	 * @throws Exception
	 * @throws GeneralSecurityException
	 * @throws ProtocolException
	 * @throws IOException
	 */
	private InputStream getRemoteBitmapInputStream(String... theUrl) throws Exception, GeneralSecurityException, ProtocolException, IOException {
		final NetUtilInterface connection = NetUtilInterface.createInterface(mContext, theUrl[0]);
		String cookie;     
		connection.setRequestMethod("GET");
		connection.setRequestProperty("Accept-Encoding", "gzip");
		// Its result is ignored; it is called before the cookie is read from CookieManager.
		FileTransfer.isSessionValid(false);
		// Sends the WebView's cookies for this URL so that the request shares the web session.
		cookie = CookieManager.getInstance().getCookie(theUrl[0]);
		connection.setRequestProperty("Cookie", cookie);
		return connection.getInputStream();
	}


	/**
	 * @param theBitmapFilePath- the local bitmap file
	 * @return an InputStream for the local file
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws FileNotFoundException
	 */
	private InputStream getLocalBitmapInputStream(String theBitmapFilePath) throws ClassNotFoundException,
	InstantiationException, IllegalAccessException, FileNotFoundException {
		FileUtilInterface file = FileUtilInterface.getNewInstance(mContext, theBitmapFilePath, true);
		// Streams are opened with encryption off, so the cached file holds plain image bytes.
		file.setEncryptMode(false);
		return  file.getInputStream();
	}


	/**
	 * @param theBitmapFilePath - the local bitmap file
	 * @return an OutputStream for the local file
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws FileNotFoundException
	 */
	private OutputStream getLocalBitmapOutputStream(String theBitmapFilePath) throws ClassNotFoundException,
	InstantiationException, IllegalAccessException, FileNotFoundException {
		FileUtilInterface file  = FileUtilInterface.getNewInstance(mContext, theBitmapFilePath, true);
		file.setEncryptMode(false);
		return file.getOutputStream();
	}


	/**
	 * @param theInputStream - a given InputStream to close
	 * @param theOutputStream - a given OutputStream to close
	 */
	private void closeStreams(InputStream theInputStream, OutputStream theOutputStream) {
		if(theInputStream != null) {
			try {
				theInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if( theOutputStream != null) {
			try {
				// Flushed before closing so that the tail of the download reaches the file.
				theOutputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				theOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
	}	
}
