/*
 * Passes contactsFileInfo to dispatchFileCheck with true when it holds no contacts, otherwise with
 * false, the flag used for additions.
 */
package com.zalvilor.android.airshare.fragment;

class SelectContactsCallback extends BaseSelectFragment.AddedRunnable {
	final FileSelectFragment fragment;

	SelectContactsCallback(FileSelectFragment fragment) {
		fragment.super();
		this.fragment = fragment;
	}

	@Override
	public void doWork() {
		if (fragment.contactsFileInfo.isEmpty()) {
			fragment.dispatchFileCheck(true, fragment.contactsFileInfo);

		} else {
			fragment.dispatchFileCheck(false, fragment.contactsFileInfo);
		}
	}
}
