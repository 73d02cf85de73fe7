/*
 * Two file selection locations, ROOT and LIST.
 */
package com.zalvilor.android.airshare.bean;

public enum SelectFileLocation {
	ROOT,
	LIST
}
