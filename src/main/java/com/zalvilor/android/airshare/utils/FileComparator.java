/*
 * Orders file records newest first: a larger lastModified compares as smaller, so a sort puts the
 * most recently changed record first.
 */
package com.zalvilor.android.airshare.utils;

import com.zalvilor.android.airshare.bean.FileRecord;

import java.io.Serializable;
import java.util.Comparator;

public class FileComparator implements Serializable, Comparator<FileRecord> {

    @Override
    public int compare(FileRecord file1, FileRecord file2) {
        // A null on either side gives -1.
        if (file1 == null || file2 == null) {
            return -1;
        }
        if (file1.lastModified < file2.lastModified) {
            return 1;
        } else if (file1.lastModified > file2.lastModified) {
            return -1;
        } else {
            return 0;
        }
    }
}
