/*
 * Parses an update-check JSON response into immutable fields. The constructor reads "result" first
 * and branches on it. When it equals SUCCESS_CODE, only "message" is read, leaving data null and
 * time 0. For any other code it reads the nested "data" object into Data and the "time" value, and
 * sets message to empty. A missing key or wrong type throws JSONException out of the constructor,
 * so no partly built object is returned.
 */
package com.zalvilor.android.airshare.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfo {

    @Override
    public String toString() {
        return "UpdateInfo{" +
                "result=" + resultCode +
                ", message='" + message + '\'' +
                ", time=" + time +
                ", data=" + data +
                '}';
    }

    /**
     * Holds the package details of one available update: status, package name, version, download
     * url, description and three checksums.
     */
    public static class Data{

        public final int status;
        public final String packageName;
        public final String version;
        public final String url;
        public final String desc;
        public final String md5;
        public final String sha1;
        public final String crc32;

        @Override
        public String toString() {
            return "Data{" +
                    "status=" + status +
                    ", packagename='" + packageName + '\'' +
                    ", version='" + version + '\'' +
                    ", url='" + url + '\'' +
                    ", desc='" + desc + '\'' +
                    ", md5='" + md5 + '\'' +
                    ", sha1='" + sha1 + '\'' +
                    ", crc32='" + crc32 + '\'' +
                    '}';
        }

        /**
         * Each of the eight keys is required. An absent one throws JSONException, which the outer
         * constructor passes on to its caller.
         */
        public Data(JSONObject dataObj) throws JSONException {
            status = dataObj.getInt(KEY_STATUS);
            version = dataObj.getString(KEY_VERSION);
            url = dataObj.getString(KEY_URL);
            desc = dataObj.getString(KEY_DESC);
            md5 = dataObj.getString(KEY_MD5);
            sha1 = dataObj.getString(KEY_SHA1);
            crc32 = dataObj.getString(KEY_CRC32);
            packageName = dataObj.getString(KEY_PACKAGE_NAME);
        }

        private static final String KEY_STATUS = "status";
        private static final String KEY_PACKAGE_NAME = "packagename";
        private static final String KEY_VERSION = "version";
        private static final String KEY_URL = "url";
        private static final String KEY_DESC = "desc";
        private static final String KEY_MD5 = "md5";
        private static final String KEY_SHA1 = "sha1";
        private static final String KEY_CRC32 = "crc32";
    }

    public final int resultCode;
    public final String message;
    /**
     * Boxed, but both constructor branches assign it, so it is never null.
     */
    public final Long time;
    public final Data data;

    public UpdateInfo(JSONObject jsonObj) throws JSONException {
        resultCode = jsonObj.getInt(KEY_RESULT);
        if (resultCode == SUCCESS_CODE) {
            message = jsonObj.getString(KEY_MESSAGE);
            data = null;
            time = 0l;
        } else {
            message = "";
            JSONObject dataObj = jsonObj.getJSONObject(KEY_DATA);
            data = new Data(dataObj);
            time = jsonObj.getLong(KEY_TIME);
        }
    }

    private static final String KEY_RESULT = "result";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TIME = "time";
    private static final String KEY_DATA = "data";

    /**
     * The result value that selects the message-only branch in the constructor.
     */
    private static final int SUCCESS_CODE = 1;

}
