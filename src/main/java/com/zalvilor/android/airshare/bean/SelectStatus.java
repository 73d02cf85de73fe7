/*
 * Selection state: none, all, or part of the items selected.
 */
package com.zalvilor.android.airshare.bean;

public enum SelectStatus {
	NONE,
	SELECT_ALL,
	SELECT_PART;
}
