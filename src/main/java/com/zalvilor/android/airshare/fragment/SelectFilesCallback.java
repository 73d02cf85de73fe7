/*
 * Hands files gathered by submitFileSelection, with their byte total, to
 * mainActivity.updateSelectedFiles with false, the flag for additions. When nothing new was
 * gathered, it first unchecks the fragment's select-all box.
 */
package com.zalvilor.android.airshare.fragment;

import java.util.List;

class SelectFilesCallback extends BaseSelectFragment.AddedRunnable {
	final FileSelectFragment fragment;
	final List selectedFiles;
	final long totalBytes;

	SelectFilesCallback(FileSelectFragment fragment, List selectedFiles, long totalBytes) {
		fragment.super();
		this.fragment = fragment;
		this.selectedFiles = selectedFiles;
		this.totalBytes = totalBytes;
	}

	@Override
	public void doWork() {
		if (selectedFiles.size() == 0) {
			fragment.selectAllBox.setChecked(false);
		}
		fragment.mainActivity.updateSelectedFiles(false, selectedFiles, totalBytes);
	}
}
