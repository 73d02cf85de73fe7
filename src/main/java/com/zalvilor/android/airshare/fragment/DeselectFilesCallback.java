/*
 * Carries a list of files and their byte total from a worker thread to
 * mainActivity.updateSelectedFiles with true, the flag used when files leave the selection.
 * submitSelectedItems builds it.
 */
package com.zalvilor.android.airshare.fragment;

import java.util.List;

class DeselectFilesCallback extends BaseSelectFragment.AddedRunnable {
	final FileSelectFragment fragment;
	final List selectedFiles;
	final long totalBytes;

	DeselectFilesCallback(FileSelectFragment fragment, List selectedFiles, long totalBytes) {
		fragment.super();
		this.fragment = fragment;
		this.selectedFiles = selectedFiles;
		this.totalBytes = totalBytes;
	}

	@Override
	void doWork() {
		fragment.mainActivity.updateSelectedFiles(true, selectedFiles, totalBytes);
	}
}
