/*
 * Pages of the file selection screen: home, category, file list and error.
 */
package com.zalvilor.android.airshare.bean;

public enum FileSelectViewPage {
	HOME, CATEGORY, FILE_LIST, ERROR
}
