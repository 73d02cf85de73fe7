package com.zalvilor.android.airshare.utils;

import android.text.TextUtils;

public class VersionUtils {

    /**
     * Returns false when either string is empty or not exactly three dot-separated parts.
     * Otherwise the first differing part, read from the left, decides whether newVersion is the
     * newer one.
     */
    public static boolean isVersionNewer(String oldVersion, String newVersion){
        if (TextUtils.isEmpty(oldVersion) ||TextUtils.isEmpty(newVersion)){
            return false;
        }

        int[] oldNum = parseVersion(oldVersion);
        int[] newNum = parseVersion(newVersion);
        if (oldNum == null || newNum == null){
            return false;
        }

        // Both arrays always have length 3 here, so indexing oldNum by newNum's length is in
        // range.
        for (int i = 0; i < newNum.length; i ++){
            if (oldNum[i] == newNum[i]){
                continue;
            }else if (newNum[i] > oldNum[i]){
                return true;
            }else {
                return false;
            }
        }

        return false;
    }

    /**
     * Returns null unless there are exactly three parts. A non-numeric part makes Integer.parseInt
     * throw NumberFormatException.
     */
    public static int[] parseVersion(String version){
        String[] verText = version.split("\\.");
        if (verText.length != 3){
            return null;
        }

        int[] verNum = new int[verText.length];
        for (int i = 0; i < verNum.length; i ++){
            verNum[i] = Integer.parseInt(verText[i]);
        }

        return verNum;
    }
}
