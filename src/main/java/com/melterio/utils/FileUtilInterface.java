package com.melterio.utils;

import android.content.Context;

import com.melterio.FASTcloud.R;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * Base for file access. Plain paths use a class named in a string resource; "content:" URIs always
 * use ContentFileUtil.
 */
public abstract class FileUtilInterface {
	private static final int BYTES_TO_KB_FACTOR = 1024;
	/**
	 * 1024 * 1024.
	 */
	private static final int BYTES_TO_MB_FACTOR = 1048576;
	
	/**
	 * Resolved once and cached; sContext and sPackageName are set at that same moment and are
	 * shared by all instances.
	 */
	private static Class<?> sFileUtilClass = null;
	protected static Context sContext = null;
	protected static String sPackageName = null;
	
	/**
	 * create a new instance of the class from the xml key 'fileUtilInterface'
	 * @param theContext
	 * @param theFilePath
	 * @param shouldCreate : when needed creates the file if not exist
	 * @return a new instance of the class from the xml key 'fileUtilInterface'
	 * @throws ClassNotFoundException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws FileNotFoundException
	 */
	public static FileUtilInterface getNewInstance(final Context theContext, final String theFilePath, final boolean shouldCreate)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException, FileNotFoundException {
		FileUtilInterface instance;
		// Content URIs also run getConcreteClass, as it sets sContext, which ContentFileUtil uses.
		if (theFilePath.startsWith("content:")) { // open uri file
			getConcreteClass(theContext);
			instance = new ContentFileUtil();
		}
		else {
			final Object fileUtilInstance = getConcreteClass(theContext).newInstance();
			final boolean isNotFileUtil = fileUtilInstance instanceof FileUtilInterface == false;
			if (isNotFileUtil) {
				throw new ClassNotFoundException("the class " + sFileUtilClass.getName() + " not implements the interface FileUtilInterface");
			}
			instance = (FileUtilInterface)fileUtilInstance;
		}
		// init runs only after the type check, so a failing init throws out of this method and no
		// instance is returned.
		instance.init(theFilePath, shouldCreate);
		return instance;
	}
	
	/**
	 * @param theContext
	 * @return true if the concrete class is supporting other decrypt
	 */
	public static boolean getIsSupportDecrypt(final Context theContext) {
		// Defaults to true, so any failure to load or build the configured class reports decrypt
		// as supported.
		boolean result = true;
		try {
			final Object fileUtilInstance = getConcreteClass(theContext).newInstance();
			final boolean isNotFileUtil = fileUtilInstance instanceof FileUtilInterface == false;
			if (isNotFileUtil) {
				throw new ClassNotFoundException("the class " + sFileUtilClass.getName() + " not implements the interface FileUtilInterface");
			}
			final FileUtilInterface instance = (FileUtilInterface)fileUtilInstance;
			result = instance.isSupportDecrypt();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * @param theFileSize - the size of the file in bytes
	 * @return a string representing the file size in Bytes/KB/MB
	 */
	public static String getFileLength(final long theFileSize) {
		String unit = " Bytes";
		float actualUnitValue = theFileSize;
		if (theFileSize > BYTES_TO_MB_FACTOR) {
			unit = " MB";
			actualUnitValue = (theFileSize / (float)BYTES_TO_MB_FACTOR);
		}
		else if (theFileSize > BYTES_TO_KB_FACTOR) {
			unit = " KB";
			actualUnitValue = (theFileSize / (float)BYTES_TO_KB_FACTOR);
		}
		// Uses the default locale, so the separators and grouping follow the device settings.
		final DecimalFormat decimalFormat = new DecimalFormat();
		decimalFormat.setMaximumFractionDigits(2);
		return decimalFormat.format(actualUnitValue) + unit;
	}
	
	/**
	 * @param theFileUri - the given file path
	 * @return A file path without the "file://" prefix
	 */
	public static String getActualFilePath(final String theFileUri) {
		final String prefix = "file://";
		return theFileUri.startsWith(prefix) ? theFileUri.substring(prefix.length()) : theFileUri;
	}
	
	//------------------------------------ private methods ------------------------------------//
	/**
	 * @return the class that derives from FileUtilInterface and was set in the xml key 'fileUtilInterface'
	 * @throws ClassNotFoundException
	 */
	private static Class<?> getConcreteClass(final Context theContext) throws ClassNotFoundException {
		if (sFileUtilClass == null) {
			// The first caller's Context is kept for all later calls; keep an application context
			// here to avoid holding an activity.
			sContext = theContext;
			final String interfaceClassName = sContext.getResources().getString(R.string.fileUtilInterface);
			sFileUtilClass = Class.forName(interfaceClassName);
			sPackageName = sContext.getPackageName();
		}
		return sFileUtilClass;
	}
	//------------------------------------- instance methods ----------------------------------//
	public abstract boolean isSupportDecrypt();
	
	/**
	 * create the concrete instance of FileUtilInterface
	 * @param theFilePath
	 * @param shouldCreate : when needed creates the file if not exist
	 * @throws FileNotFoundException
	 */
	protected abstract void init(final String theFilePath, final boolean shouldCreate)
			throws FileNotFoundException;
	
	/**
	 * clean up the concrete instance
	 */
	public abstract void delete();
	
	/**
	 * @return An InputStream for reading from the file
	 * @throws FileNotFoundException
	 */
	public abstract InputStream getInputStream() throws FileNotFoundException;
	public abstract OutputStream getOutputStream() throws FileNotFoundException;
	public abstract long length();
	public abstract long lastModified();
	public abstract void setAppendMode(final boolean theMode);
	public abstract void setEncryptMode(final boolean theMode);
	public abstract boolean isFile();
	public abstract boolean isDirectory();
	public abstract String getName();
	public abstract String getAbsolutePath();
}
