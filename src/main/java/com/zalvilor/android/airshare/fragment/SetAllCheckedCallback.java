/*
 * Sets the fragment's select-all checkbox to a value fixed at construction. computeSelection posts
 * it so the box changes through postToUi even when the flags were built on a worker thread.
 */
package com.zalvilor.android.airshare.fragment;

class SetAllCheckedCallback extends BaseSelectFragment.AddedRunnable {
	final FileSelectFragment fragment;
	final boolean checked;

	SetAllCheckedCallback(FileSelectFragment fragment, boolean checked) {
		fragment.super();
		this.fragment = fragment;
		this.checked = checked;
	}

	@Override
	void doWork() {
		fragment.selectAllBox.setChecked(checked);
	}
}
