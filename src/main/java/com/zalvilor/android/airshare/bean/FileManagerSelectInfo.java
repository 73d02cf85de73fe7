/*
 * File entry identified by its path alone. It carries optional path lists for documents, archives,
 * ebooks, contacts and general files, all set from outside.
 */
package com.zalvilor.android.airshare.bean;

import java.io.Serializable;
import java.util.List;

public class FileManagerSelectInfo extends FileInfo implements Serializable {

	/**
	 * @see java.io.Serializable
	 */
	private static final long serialVersionUID = 1L;
	private String mFilePath;
	private List<String> mDocumentList;
	private List<String> mArchivesList;
	private List<String> mEbooksList;
	private List<String> mContactsList;
	private List<String> mFileList;
	
	public FileManagerSelectInfo(String aFilePath, long aFileSize) {
		super(aFilePath, aFileSize);
		// Keeps its own copy of the path, which equals and hashCode use.
		mFilePath = aFilePath;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equal only to another FileManagerSelectInfo with the same path; unlike FileInfo, the
		// send time is ignored.
		if (obj == null) {
			return false;
		}else {
			if (obj instanceof FileManagerSelectInfo) {
				FileManagerSelectInfo temp = (FileManagerSelectInfo) obj;
		        return temp.mFilePath.equals(mFilePath);
			}else {
				return false;
			}
		}
		
	}
	
	@Override
	public int hashCode() {
		return mFilePath.hashCode();
	}

	/**
	 * Each list is null until its setter runs, and each setter stores the given list itself, so
	 * later changes to that list show through the getter.
	 */
	public List<String> getDocumentList() {
		return mDocumentList;
	}

	public void setDocumentList(List<String> mDocumentList) {
		this.mDocumentList = mDocumentList;
	}

	
	public List<String> getArchivesList() {
		return mArchivesList;
	}

	public void setArchivesList(List<String> mArchivesList) {
		this.mArchivesList = mArchivesList;
	}

	
	public List<String> getEbooksList() {
		return mEbooksList;
	}

	public void setEbooksList(List<String> mEbooksList) {
		this.mEbooksList = mEbooksList;
	}

	
	public List<String> getContactsList() {
		return mContactsList;
	}

	public void setContactsList(List<String> mContactsList) {
		this.mContactsList = mContactsList;
	}

	
	public List<String> getFileList() {
		return mFileList;
	}

	public void setFileList(List<String> mFileList) {
		this.mFileList = mFileList;
	}
	
}
