/*
 * Represents one list row (a file, a directory or the parent entry) with its display strings, path
 * and picked flag, and defines the list's sort order. Sorting puts the parent row first, then
 * directories, then files, and orders rows of the same kind by name, ignoring case under the
 * locale held by FileBrowserEnvironment.
 */
package com.melterio.fileBrowser;

import java.util.Comparator;
import java.util.Locale;

/**
 * This class represent a single row displayed at the List-View of the File-Browser
 */
public class FileBrowserRowItem implements Comparable<FileBrowserRowItem>{
	public enum RowItemPurpose{
		PURPOSE_FILE,
		PURPOSE_DIRECTORY,
		PURPOSE_PARENT
	}

	private boolean mIsPicked;
	private String mName;
	private String mLastModified;
	private String mInfo;
	private String mPath;
	private RowItemPurpose mPurpose;
	private static Comparator<FileBrowserRowItem> mComparator;


	public FileBrowserRowItem(final String theName, final String theLastModified, final String theInfo, 
			final String thePath, final RowItemPurpose thePurpose) {
		mName = theName;
		mLastModified = theLastModified;
		mInfo = theInfo;
		mPath = thePath;
		mPurpose = thePurpose;
		mIsPicked = false;
	}

	public String getName() {
		return mName;
	}

	public String getLastModified() {
		return mLastModified;
	}    

	public String getInfo() {
		return mInfo;
	}

	public String getPath() {
		return mPath;
	}

	public RowItemPurpose getPurpose() {
		return mPurpose;
	}

	public boolean getIsFile() {
		return RowItemPurpose.PURPOSE_FILE == mPurpose;
	}

	public void setIsPicked(final boolean theIsPicked) {
		mIsPicked = theIsPicked;
	}

	public Boolean getIsPicked() {
		return mIsPicked;
	}

	@Override
	public int compareTo(FileBrowserRowItem otherRowItem) {
		int compareVal = 0;
		// The enum order is FILE, DIRECTORY, PARENT, so comparing the other row's purpose to this
		// one reverses it. A PARENT row (2) against a FILE row (0) gives 0 - 2, which is negative,
		// so the parent sorts first.
		if(mPurpose != otherRowItem.mPurpose) {
			// The parent row first, then directories, then files.
			compareVal = otherRowItem.mPurpose.compareTo(mPurpose);
		}else if(mName != null && otherRowItem.mName != null) {
			final Locale locale = FileBrowserEnvironment.getInstance().getLocale();			
			// Same-kind rows with a null name compare equal. "apple" sorts before "Banana" because
			// both are lower-cased first.
			compareVal = mName.toLowerCase(locale).compareTo(otherRowItem.mName.toLowerCase(locale));
		}
		return compareVal;
	}

	public static Comparator<FileBrowserRowItem> getComparator() {
		if (mComparator == null) {
			mComparator = new Comparator<FileBrowserRowItem>() {
				@Override
				public int compare(FileBrowserRowItem rowItem1, FileBrowserRowItem rowItem2) {
					return rowItem1.compareTo(rowItem2);
				}
			};
		}
		return mComparator;
	}
}
