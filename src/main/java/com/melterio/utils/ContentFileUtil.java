/*
 * Wraps a content URI as a FileUtilInterface so callers can read it like a file. init parses the
 * URI and queries the content resolver once for size, display name, MIME type and modification
 * date, leaving the cursor on its first row. length and getName read from that cursor, while the
 * stream getters open new streams through the resolver each call. The resolver comes from the
 * static sContext that the base class sets, so init runs first and delete last.
 */
package com.melterio.utils;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class ContentFileUtil extends FileUtilInterface {
	/**
	 * Single-row query result owned by this instance; it stays open from init until delete.
	 */
	private Cursor mCursor;
	private Uri mUri;
	@Override
	protected void init(String theFilePath, boolean shouldCreate) throws FileNotFoundException {
		mUri = Uri.parse(theFilePath);
		mCursor =
				sContext.getContentResolver().query(
						mUri,
						new String[] { OpenableColumns.SIZE,
								OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_MODIFIED }, null,
								null, null);
		// The resolver returns null when the query can't run, which is reported as a missing file;
		// a cursor with no rows passes this check.
		if (mCursor == null) {
			throw new FileNotFoundException(theFilePath);
		}
		mCursor.moveToFirst();
	}
	@Override
    public void delete() {
    	// Only releases the query cursor, so length and getName can't be used afterwards; the
    	// content behind the URI is left as it is.
    	mCursor.close();
    }
	@Override
    public InputStream getInputStream() throws FileNotFoundException{
    	return sContext.getContentResolver().openInputStream(mUri);
    }
	@Override
    public OutputStream getOutputStream() throws FileNotFoundException{
    	return sContext.getContentResolver().openOutputStream(mUri);
    }
	@Override
    public long length(){
        int size_index = mCursor.getColumnIndexOrThrow(OpenableColumns.SIZE);
        String size = mCursor.getString(size_index);
        // The size column is read as text and parsed; a provider that leaves it empty gives 0.
        return (size == null) ? 0 : Long.parseLong(size);
    }
	@Override
    public long lastModified(){
    	return new Date().getTime();
    }
	@Override
    public void setAppendMode(boolean theMode){
    	
    }
	@Override
    public void setEncryptMode(boolean theMode){
    	
    }
	@Override
    public boolean isFile(){
    	return true;
    }
	@Override
    public boolean isDirectory(){
    	return false;
    }
	@Override
    public String getName(){
        int name_index = mCursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
        return mCursor.getString(name_index);
    }
	@Override
    public String getAbsolutePath(){
    	return mUri.toString();
    }
	@Override
	public boolean isSupportDecrypt() {
		return false;
	}
}
