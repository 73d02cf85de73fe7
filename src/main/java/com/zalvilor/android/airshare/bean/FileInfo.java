/*
 * Describes a file to be shared by path and size, plus a send time that is part of its identity.
 * Two entries are equal only when both path and send time match, so the same file stamped twice by
 * resetSendTime stays distinct. toString gives a small JSON object of name and size, and
 * getInputStream opens the path on disk.
 */
package com.zalvilor.android.airshare.bean;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FileInfo implements Serializable {
	/**
	 * @see java.io.Serializable
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The key text ends with a space, so any reader must match it exactly.
	 */
	protected static final String fullFileNameKey = "FULL_FILE_NAME ";
	protected static final String fileSizeKey = "FILE_SIZE";
	public final String fullFileName;
	public final long fileSize;
	public boolean isCanceled;
	private long sendTime = 0;

	public FileInfo(String fullFileName, long fileSize) {
		this.fullFileName = fullFileName;
		this.fileSize = fileSize;
	}

	/**
	 * Returns null when the file does not exist.
	 */
	public static FileInfo createFromFile(File file) {
		FileInfo info = null;
		if (file.exists()) {
			info = new FileInfo(file.getAbsolutePath(), file.length());
		}
		return info;
	}

	public void resetSendTime() {
		sendTime = System.currentTimeMillis();
	}

	protected void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}

	public long getSendTime() {
		return this.sendTime;
	}

	public String getFileName() {
		return new File(fullFileName).getName();
	}

	public String getExtFileName() {
		return getExtensionName(getFileName());
	}

	public static String getExtensionName(String filename) {
		String ext;
		if (TextUtils.isEmpty(filename)) {
			ext = "";
		} else {
			// Takes the text after the last dot, lower-cased: Photo.JPG gives jpg, a.tar.gz gives
			// gz, and both README and file. give an empty string.
			String[] fileNameSplit = filename.split("\\.");
			if (fileNameSplit.length > 1) {
				ext = fileNameSplit[fileNameSplit.length - 1].toLowerCase();
			} else {
				ext = "";
			}
		}
		return ext;
	}

	protected String displayName;

	public String getDisplayName() {
		// An empty or null custom name falls back to the last path segment.
		return TextUtils.isEmpty(displayName) ? getFileName() : displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public boolean equals(Object obj) {
		boolean res = false;
		if (obj instanceof FileInfo) {
			FileInfo temp = (FileInfo) obj;
			res = this.fullFileName.equals(temp.fullFileName) && sendTime == temp.sendTime;
		}
		return res;
	}

	@Override
	public String toString() {
		JSONObject object = new JSONObject();
		try {
			object.put(fullFileNameKey, fullFileName);
			object.put(fileSizeKey, fileSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}
	
	public InputStream getInputStream() throws FileNotFoundException {
		return new FileInputStream(fullFileName);
	}

	@Override
	public int hashCode() {
		// The send time is cast to int, keeping its low 32 bits; equal objects still get equal
		// codes.
		return this.fullFileName.hashCode() + (int) (sendTime);
	}

}
