/*
 * Holds the shared state of the file picker in one lazily created instance: a history stack of
 * visited directories rooted at external storage, an insertion-ordered map of picked rows keyed by
 * path, the current locale, and a fixed table from file extensions to icon names. Navigation
 * pushes directories with setCurrentDir and pops them with getPreviousDir, while the root entry
 * stays at the bottom. Adding the first picked row or removing the last one reports the list's
 * empty state to an optional tracker. Locale updates rebuild the localized string table only when
 * the language changes, and getJsonParamStr reads from that table.
 */
package com.melterio.fileBrowser;

import android.content.res.AssetManager;
import android.os.Environment;

import com.melterio.utils.LangJsonMapUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Stack;

/**
 * Singleton class for creating and keeping the
 * File-Browser/Picker-Plugin environment 
 */
public class FileBrowserEnvironment {
	/**
	 * Created on the first getInstance call and reused afterwards, so every caller shares the same
	 * history, picks and locale.
	 */
	public static FileBrowserEnvironment mInstance = null;
	/**
	 * Picked rows keyed by path. Re-adding a path replaces its row, and iteration follows the
	 * order in which paths were first added.
	 */
	private LinkedHashMap<String, FileBrowserRowItem> mCheckedFilesList = new LinkedHashMap<String, FileBrowserRowItem>();
	/**
	 * Keys are lowercase extensions without the dot, and values are icon file names under
	 * EXTENSION_ICON_PATH.
	 */
	private LinkedHashMap<String, String> mFileToIconPath = new LinkedHashMap<String, String>();
	public interface PickedItemListStateUpdateable{
		void onPickedItemListStateUpdate(boolean theIsEmpty);
	}

	private final File mRootDirectory;
	private PickedItemListStateUpdateable mListEmptyStateTracker;
	/**
	 * The top of the stack is the current directory. The root pushed at construction and after
	 * clear is never popped, so the stack is never empty.
	 */
	private Stack<File> mHistory;
	private Locale mLocale;
	/**
	 * Starts null, so the first updateLocaleAndAsset call always builds the string table.
	 */
	private String mDisplayLanguage;
	private LangJsonMapUtil mLangJsonMapUtil;
	private final static String EXTENSION_ICON_PATH = "www/resources/images/filesextension/";


	/**
	 * Private, so getInstance is the only way to get an instance. The root pushed here makes
	 * getCurrentDir valid before any navigation.
	 */
	private FileBrowserEnvironment() {
		buildFileToIconMap();
		mHistory = new Stack<File>();
		mRootDirectory = Environment.getExternalStorageDirectory();
		mHistory.push(mRootDirectory);
		mLocale = Locale.getDefault();
		mLangJsonMapUtil = LangJsonMapUtil.getInstance();
	}

	public static FileBrowserEnvironment getInstance() {
		if(mInstance == null) {
			mInstance = new FileBrowserEnvironment();
		}
		return mInstance;
	}

	public void setListEmptyStateTracker(PickedItemListStateUpdateable theListEmptyStateTracker) {
		mListEmptyStateTracker = theListEmptyStateTracker;
	}

	/**
	 * Resets picks and navigation for a new session without calling the tracker, so a listener is
	 * not told here that the list became empty.
	 */
	public void clear() {
		mCheckedFilesList.clear();
		mHistory.clear();
		mHistory.push(mRootDirectory);
	}


	public File getCurrentDir() {
		return mHistory.peek();
	}


	public void setCurrentDir(File theDir) {
		mHistory.push(theDir);
	}


	/**
	 * Pop the previous folder from the History
	 * @return the previous folder, or null if we reached the root of the external storage
	 */
	public File getPreviousDir() {
		File previousFolder = null;
		// A size of 1 means only the root is left, so the method returns null and keeps the root.
		// With a history of root, A, B, the call pops B and returns A, which stays on top as the
		// current directory.
		if( 1 == mHistory.size() ) {
			previousFolder = null;
		}else{
			mHistory.pop();
			previousFolder = mHistory.peek();
		}		
		return previousFolder;
	}


	public int numOfPickedFiles() {
		return mCheckedFilesList.size();
	}


	public void putRowItem(FileBrowserRowItem theItem) {
		mCheckedFilesList.put(theItem.getPath(), theItem);
		// Notifies only when the size is exactly 1 after the put, that is, when the list went from
		// empty to non-empty. Putting the sole path again also reaches this and notifies again.
		if( 1 == mCheckedFilesList.size() && mListEmptyStateTracker != null) {
			mListEmptyStateTracker.onPickedItemListStateUpdate(false);
		}
	}


	public FileBrowserRowItem getRowItem(final String thePath) {
		return mCheckedFilesList.get(thePath);
	}


	public void removeRowItem(final FileBrowserRowItem theRowItem) {
		mCheckedFilesList.remove(theRowItem.getPath());
		// Fires whenever the map is empty after the removal, including when the path was not
		// present and the map was already empty.
		if( mCheckedFilesList.isEmpty() && mListEmptyStateTracker != null) {
			mListEmptyStateTracker.onPickedItemListStateUpdate(true);
		}
	}


	public ArrayList<FileBrowserRowItem> getAllCheckedRowItems(){
		// A fresh list in pick order. Changing the list does not change the picks, though the row
		// objects are shared with the map.
		return new ArrayList<FileBrowserRowItem>(mCheckedFilesList.values());
	}
	
	
	/**
	 * Applying locale and assets updates to the environment 
	 * @param theLocale - the new locale reported by the plugin
	 * @param theAssetManager - the assets map created by the plugin
	 */
	public void updateLocaleAndAsset(Locale theLocale, AssetManager theAssetManager){
		String newDisplayLanguage = theLocale.getLanguage();
		// Locale changes that keep the same language, such as a region switch, skip the rebuild
		// but still replace the mLocale used for sorting names.
		if(!newDisplayLanguage.equals(mDisplayLanguage)){
			mDisplayLanguage = newDisplayLanguage;
			mLangJsonMapUtil.build(theAssetManager, mDisplayLanguage);
		}
		mLocale = theLocale;			
	}
	
	public Locale getLocale(){
		return mLocale;
	}

	/**
	 * @param theRowItem - the item we need the icon image for
	 * @return - returns the correct image file path of the given FileBrowserRowItem
	 */
	public String getFileImagePath(final FileBrowserRowItem theRowItem) {
		final String filePath;
		final String iconFile;
		int dotIndex;
		if(theRowItem.getIsFile()) {
			dotIndex = theRowItem.getName().lastIndexOf('.');
			// Requiring dotIndex > 0 leaves names like ".profile" or "notes" with an empty
			// extension, and "a." also yields an empty one. None of these is a key, so they all
			// get document.png. Example: "Photo.JPG" has its dot at 5, giving extension "JPG" and
			// key "jpg", so the result is EXTENSION_ICON_PATH + "photograph.png".
			final String extensionStr = dotIndex > 0 ? theRowItem.getName().substring(dotIndex + 1) : "";
			// Lower-cased so that "JPG" matches the "jpg" key, in any locale.
			iconFile = mFileToIconPath.get(extensionStr.toLowerCase(Locale.ROOT));
			filePath = (iconFile == null) ? "document.png" : iconFile;
		} else {
			// Every row that is not PURPOSE_FILE, including the parent row, uses the folder icon.
			filePath = "folder.png";
		}
		return EXTENSION_ICON_PATH + filePath;
	}	

	/**
	 * @param theJsonName - JSON resource file name
	 * @param theJsonParam - the JSON param in that resource file. 
	 * @return The matching string
	 */
	public String getJsonParamStr(final String theJsonName, final String theJsonParam) {
		// Reads from the table last built into the LangJsonMapUtil instance, which
		// updateLocaleAndAsset rebuilds on language changes.
		return mLangJsonMapUtil.getJsonParamStr(theJsonName, theJsonParam);
	}
	
	/**
	 * Called from the constructor before any lookup. Extensions not listed here fall back to
	 * document.png in getFileImagePath.
	 */
	private void buildFileToIconMap() {
		mFileToIconPath.put("jpg", "photograph.png");
		mFileToIconPath.put("gif", "photograph.png");
		mFileToIconPath.put("png", "photograph.png");
		mFileToIconPath.put("bmp", "photograph.png");
		mFileToIconPath.put("tif", "photograph.png");
		mFileToIconPath.put("ico", "photograph.png");
		mFileToIconPath.put("jp2", "photograph.png");
		mFileToIconPath.put("jpeg", "photograph.png");
		mFileToIconPath.put("jpe", "photograph.png");
		mFileToIconPath.put("pcx", "photograph.png");
		mFileToIconPath.put("tga", "photograph.png");
		mFileToIconPath.put("tiff", "photograph.png");
		mFileToIconPath.put("wmf", "photograph.png");
		mFileToIconPath.put("doc", "word.png");
		mFileToIconPath.put("docx", "word.png"); 
		mFileToIconPath.put("wri", "word.png");
		mFileToIconPath.put("rtf", "word.png");
		mFileToIconPath.put("dot", "word.png");
		mFileToIconPath.put("dotx", "word.png");
		mFileToIconPath.put("dotm", "word.png");
		mFileToIconPath.put("docm", "word.png");
		mFileToIconPath.put("xla", "excel.png");
		mFileToIconPath.put("xls", "excel.png");
		mFileToIconPath.put("xlsx", "excel.png");
		mFileToIconPath.put("xlt", "excel.png");
		mFileToIconPath.put("xlm", "excel.png");
		mFileToIconPath.put("xlw", "excel.png");
		mFileToIconPath.put("xlsb", "excel.png");
		mFileToIconPath.put("xlam", "excel.png");
		mFileToIconPath.put("ods", "excel.png");
		mFileToIconPath.put("ppt", "ppt.png");
		mFileToIconPath.put("pptx", "ppt.png");
		mFileToIconPath.put("pps", "ppt.png");
		mFileToIconPath.put("pot", "ppt.png");
		mFileToIconPath.put("pptm", "ppt.png");
		mFileToIconPath.put("potx", "ppt.png");
		mFileToIconPath.put("potm", "ppt.png");
		mFileToIconPath.put("ppam", "ppt.png");
		mFileToIconPath.put("ppsx", "ppt.png");
		mFileToIconPath.put("ppsm", "ppt.png");
		mFileToIconPath.put("vsd", "visio.png");
		mFileToIconPath.put("mpp", "project.png");
		mFileToIconPath.put("pst", "outlook.png");
		mFileToIconPath.put("ost", "outlook.png");
		mFileToIconPath.put("eml", "outlook.png");
		mFileToIconPath.put("html", "webpage.png");
		mFileToIconPath.put("xhtml", "webpage.png");
		mFileToIconPath.put("htm", "webpage.png");
		mFileToIconPath.put("zip", "package.png");
		mFileToIconPath.put("rar", "package.png");
		mFileToIconPath.put("sit", "package.png");
		mFileToIconPath.put("tar", "package.png");
		mFileToIconPath.put("mp3", "music.png");
		mFileToIconPath.put("m4a", "music.png");
		mFileToIconPath.put("wma", "music.png");
		mFileToIconPath.put("wav", "music.png");
		mFileToIconPath.put("exe", "windowcommandprompt.png");
		mFileToIconPath.put("dll", "windowcommandprompt.png");
		mFileToIconPath.put("cab", "windowcommandprompt.png");
		mFileToIconPath.put("ocx", "windowcommandprompt.png");
		mFileToIconPath.put("msi", "windowcommandprompt.png");
		mFileToIconPath.put("xpi", "windowcommandprompt.png");
		mFileToIconPath.put("com", "windowcommandprompt.png");
		mFileToIconPath.put("mpg", "video.png");
		mFileToIconPath.put("mpeg", "video.png");
		mFileToIconPath.put("avi", "video.png");
		mFileToIconPath.put("mov", "video.png");
		mFileToIconPath.put("asf", "video.png");
		mFileToIconPath.put("wmv", "video.png");
		mFileToIconPath.put("ram", "video.png");
		mFileToIconPath.put("rm", "video.png");
		mFileToIconPath.put("flv", "video.png");
		mFileToIconPath.put("mp4", "video.png");
		mFileToIconPath.put("mkv", "video.png");
		mFileToIconPath.put("mts", "video.png");
		mFileToIconPath.put("sql", "sql.png");		
		mFileToIconPath.put("xml", "xml.png");
		mFileToIconPath.put("vmdk", "vdisk.png");
		mFileToIconPath.put("vhd", "vdisk.png");
		mFileToIconPath.put("pdf", "pdf.png");
	}
}
