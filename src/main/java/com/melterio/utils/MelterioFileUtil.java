package com.melterio.utils;

import com.melterio.crypto.Crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File backed by a plain path (with or without the "file://" prefix). Writes are encrypted with
 * the current secret key until setEncryptMode(false); reads give the bytes as they are stored.
 */
public class MelterioFileUtil extends FileUtilInterface {
	private File mFile;
	private boolean mAppendMode = false;
	private boolean mEncryptMode = true;

	@Override
	protected void init(String theFilePath, boolean shouldCreate) throws FileNotFoundException {
		mFile = new File(getActualFilePath(theFilePath));
		// A missing file is not an error: it is made by the first write.
		final File parent = mFile.getParentFile();
		// A bare file name has no parent, so nothing is made for it. Folders are made only when
		// the caller asks for creation.
		if (shouldCreate && parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}
	@Override
	public void delete() {
		mFile.delete();
	}
	@Override
	public InputStream getInputStream() throws FileNotFoundException {
		return new FileInputStream(mFile);
	}
	@Override
	public OutputStream getOutputStream() throws FileNotFoundException {
		// Append mode is read here when the stream is opened. Changing it later has no effect on a
		// stream already open.
		final OutputStream fileOutputStream = new FileOutputStream(mFile, mAppendMode);
		// This is on by default, so every write is encrypted unless setEncryptMode(false) comes
		// first.
		if (mEncryptMode) {
			// initEnc gives null when there is no secret key; the file is then written plainly.
			final OutputStream encryptedOutputStream = new Crypto().initEnc(fileOutputStream);
			if (encryptedOutputStream != null) {
				return encryptedOutputStream;
			}
		}
		return fileOutputStream;
	}
	@Override
	public long length() {
		return mFile.length();
	}
	@Override
	public long lastModified() {
		return mFile.lastModified();
	}
	@Override
	public void setAppendMode(boolean theMode) {
		mAppendMode = theMode;
	}
	@Override
	public void setEncryptMode(boolean theMode) {
		mEncryptMode = theMode;
	}
	@Override
	public boolean isFile() {
		return mFile.isFile();
	}
	@Override
	public boolean isDirectory() {
		return mFile.isDirectory();
	}
	@Override
	public String getName() {
		return mFile.getName();
	}
	@Override
	public String getAbsolutePath() {
		return mFile.getAbsolutePath();
	}
	@Override
	public boolean isSupportDecrypt() {
		// Reads never decrypt, matching getInputStream, which gives the bytes as they are stored.
		return false;
	}
}
