/*
 * Passes the fragment's shared contactsFileInfo to dispatchFileCheck with true, the flag the
 * fragment uses whenever items leave the selection.
 */
package com.zalvilor.android.airshare.fragment;

class DeselectContactsCallback extends BaseSelectFragment.AddedRunnable {
	final FileSelectFragment fragment;

	DeselectContactsCallback(FileSelectFragment fragment) {
		fragment.super();
		this.fragment = fragment;
	}

	@Override
	void doWork() {
		fragment.dispatchFileCheck(true, fragment.contactsFileInfo);
	}
}
