/*
 * Fixed set of file-list categories, mixing content kinds, storage roots and a NULL entry.
 */
package com.zalvilor.android.airshare.bean;

public enum FileListCategory {
	ALL,DOCUMENT,ARCHIVES,EBOOKS,CONTACTS,DEVICE,SDCARD,NULL
}
