/*
 * Turns the entries of one directory into FileBrowserRowItem rows, sorted, with a "../" row first.
 * Directory rows show their child count. File rows reuse the item the environment already stores
 * for that path, so a pick survives leaving and re-entering a folder. getView hands each row to
 * the RowItemViewUpdateable callback together with an icon loaded from the asset path the
 * environment gives. onRowItemStateChange toggles a pick and mirrors it into the environment.
 */
package com.melterio.fileBrowser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.melterio.FASTcloud.R;
import com.melterio.utils.FileUtilInterface;

import java.io.File;
import java.io.InputStream;
import java.sql.Date;
import java.text.DateFormat;

public class FileBrowserAdapter extends ArrayAdapter<FileBrowserRowItem> {

	public FileBrowserAdapter(Context context, int textViewResourceId, RowItemViewUpdateable theRowItemViewUpdateable) {
		super(context, textViewResourceId);
		mRowItemViewUpdateable = theRowItemViewUpdateable;
		mParentRowItem = new FileBrowserRowItem("..", "", "", "", FileBrowserRowItem.RowItemPurpose.PURPOSE_PARENT);
	}

	public void updateList(File theCurrentDirectory) {
		clear();
		// listFiles returns null for a non-directory or on an I/O error, and the list then stays
		// empty.
		File[] filesInDir =  theCurrentDirectory.listFiles();
		if(null != filesInDir) {
			for (File file : filesInDir) {
				try {
					Date lastModDate = new Date(file.lastModified());
					String lastModStr = DateFormat.getDateInstance().format(lastModDate);
					if (file.isDirectory()) {
						// Counts only direct children. An unreadable subdirectory counts as 0.
						File[] filesInSubDir =  file.listFiles(); //Not using recursion.
						int numOfFilesInDir = 0;
						if(null != filesInSubDir) {
							numOfFilesInDir = filesInSubDir.length;
						}
						// For example, 1 child gives " | 1 file" and 3 children give " | 3 files".
						String dirInfo = " | " + String.valueOf(numOfFilesInDir) + ((1 == numOfFilesInDir) ? " file" : " files");
						add(new FileBrowserRowItem(file.getName(), lastModStr, dirInfo, file.getAbsolutePath(), FileBrowserRowItem.RowItemPurpose.PURPOSE_DIRECTORY));
					}
					else {
						// An item found here keeps its picked flag and its original info text.
						FileBrowserRowItem rowItem = mEnvironment.getRowItem(file.getAbsolutePath());
						if(null == rowItem) { //Item not in environment.
							String fileInfo = " | " + FileUtilInterface.getFileLength(file.length());
							rowItem = new FileBrowserRowItem(file.getName(), lastModStr, fileInfo, file.getAbsolutePath(), FileBrowserRowItem.RowItemPurpose.PURPOSE_FILE);
						}
						add(rowItem);
					}
				} catch (Exception e) {
					//Silently ignore file...
				}
			}
		}
		// Sorting happens before the insert, so "../" stays at index 0 whatever the comparator
		// does. An empty folder stays empty, and this lets the activity's empty view appear.
		if(!isEmpty()) { //Do not display "../" item in case the folder is empty.
			sort(FileBrowserRowItem.getComparator());
			insert(mParentRowItem, 0);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row view is reused as it is, so the callback must reset every visual state it
		// sets.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.file_browser_row, parent, false);
		}
		FileBrowserRowItem rowItem = getItem(position);
		if(null != rowItem && null != mRowItemViewUpdateable) {
			mRowItemViewUpdateable.onRowItemViewUpdate(rowItem, view, getFileIcon(rowItem));
		}
		return view;
	}

	private Drawable getFileIcon(FileBrowserRowItem theRowItem) {
		String iconPath = mEnvironment.getFileImagePath(theRowItem);
		
		Drawable image;
		try {
			InputStream iconStream = getContext().getAssets().open(iconPath);
			image = Drawable.createFromStream(iconStream, null);
			iconStream.close();
		} catch (Exception e) { //Asset not found - so use default icon.
			// When the asset cannot be opened, the icon falls back to the bundled file or
			// directory drawable, chosen by getIsFile.
			String uri = "drawable/" + ((theRowItem.getIsFile()) ? "file_icon" : "directory_icon");
			int imageResource = getContext().getResources().getIdentifier(uri, null, getContext().getPackageName());
			image = getContext().getResources().getDrawable(imageResource);
		}
		return image;
	}

	/**
	 * This flips the stored flag itself, so a caller that reads getIsPicked before calling it sees
	 * the old state.
	 */
	public void onRowItemStateChange(FileBrowserRowItem theRowItem) {
		boolean isPicked = !(theRowItem.getIsPicked());
		theRowItem.setIsPicked(isPicked);
		if(isPicked) {
			mEnvironment.putRowItem(theRowItem);
		}
		else {
			mEnvironment.removeRowItem(theRowItem);
		}
	}

	public void setParentView(View theView) {
		if(null != mRowItemViewUpdateable) {
			mRowItemViewUpdateable.onRowItemViewUpdate(mParentRowItem, theView, getFileIcon(mParentRowItem));
		}
	}

	
	/**
	 * The activity implements this interface to fill a row view from an item and its icon.
	 */
	public interface RowItemViewUpdateable {
		void onRowItemViewUpdate(FileBrowserRowItem theRowItem, View theView, Drawable theIcon);
	}

	private FileBrowserEnvironment mEnvironment = FileBrowserEnvironment.getInstance();
	private RowItemViewUpdateable mRowItemViewUpdateable;
	private FileBrowserRowItem mParentRowItem;

}
