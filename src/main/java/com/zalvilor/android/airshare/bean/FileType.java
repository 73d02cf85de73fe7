/*
 * File kinds; getAllType returns a new array of every kind except UNKNOWN, in declaration order.
 */
package com.zalvilor.android.airshare.bean;

public enum FileType {
	PICTURE, AUDIO, VIDEO, TEXT, ARCHIVES, APK, UNKNOWN, CONTACTS;
	
	public static FileType[] getAllType() {
		return new FileType[]{FileType.PICTURE, FileType.AUDIO, FileType.VIDEO, FileType.TEXT, FileType.ARCHIVES, FileType.APK, FileType.CONTACTS};
	}
}
