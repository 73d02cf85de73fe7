/*
 * Wraps a piece of text as a .txt file entry whose content is the text's bytes.
 */
package com.zalvilor.android.airshare.bean;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class StringFileInfo extends CompatibleFileInfo {
	public static StringFileInfo createdByString(String str) {
		String filename;
		// hello world gives hello.txt, abcdefghij gives abcdefgh.txt, and hi gives hi.txt.
		if (str.contains(" ")) {
			filename = str.split(" ")[0] + ".txt";
		} else {
			int index;
			index = str.length()<8?str.length():8;
			filename = str.substring(0, index) + ".txt";
		}
		return new StringFileInfo(filename, str);
	}

	String mContent;
	private StringFileInfo(String filename, String str) {
		// The size uses the same default-charset bytes that getInputStream returns.
		super(filename, str.getBytes().length);
		this.mContent = str;
	}

	@Override
	public InputStream getInputStream() throws FileNotFoundException {
		return new ByteArrayInputStream(mContent.getBytes());
	}
}
