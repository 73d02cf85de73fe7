/*
 * Runs an embedded NanoHTTPD server that lets a peer device download files, the APK and the server
 * version over GET, and send control messages over POST. serve() splits the URI on '/' and
 * dispatches on the second segment to a handler. Each handler builds a JSON object whose status
 * starts at STATUS_ERROR and is switched to success only on the good path. POST bodies arrive
 * URL-encoded; file lists and cancel instructions are also Base64-wrapped Java serialized objects,
 * read through a stream that resolves only an allowed set of classes. All decisions about files,
 * progress, peers and cancellation go to the TransferCallback given at construction, and downloads
 * stream through ProgressFileStream, which reports progress while NanoHTTPD sends the body.
 */
package com.zalvilor.android.airshare.service;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zalvilor.android.airshare.bean.FileInfo;
import com.zalvilor.android.airshare.bean.FileInstruction;
import com.zalvilor.android.airshare.biz.FileScanHelper;
import com.zalvilor.android.airshare.utils.AnalyticsLogger;
import com.zalvilor.android.airshare.utils.DebugLog;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON replies always travel in an HTTP 200 response with the real outcome in the status field;
 * only file and APK downloads use other HTTP statuses to signal failure.
 */
public class ShareHttpServer extends NanoHTTPD {
    public static final String KEY_VERSION = "version";
    public static final String KEY_FILE = "file";
    /**
     * Query parameters of GET /file: filePath selects the file, and fileId is passed along when
     * present and numeric; a non-numeric fileId falls back to -1.
     */
    public static final String KEY_FILE_PATH = "filePath";
    public static final String KEY_FILE_ID = "fileId";

    /**
     * Second URI segment of POST requests, e.g. '/hello' splits into ['', 'hello'] and routes to
     * handleHello.
     */
    public static final String ACTION_NEW_FILE_SEND = "newFileSend";
    public static final String ACTION_CANCEL_FILE = "cancelFile";
    public static final String ACTION_HELLO = "hello";
    public static final String ACTION_HEART_BEAT = "heartBeat";
    public static final String ACTION_BYE = "bye";

    /**
     * Values of the status field; checkAndAddFiles results 0 and -1 map onto the first two, and
     * any other result maps onto STATUS_NO_SPACE.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = -1;
    public static final int STATUS_NO_SPACE = -2;


    public static final String KEY_DATA = "data";
    public static final String KEY_DATA_FREE_SPACE = "data_free_space";
    private static final String KEY_STATUS = "status";
    /**
     * Exception message that marks a download stopped by cancellation rather than a missing file;
     * handleGetFile answers it with 303 instead of 500.
     */
    public final static String MSG_FILE_CANCELED = "File Already CANCELED";

    /**
     * Every POST handler and download calls this without a null check, so it must be set.
     */
    private TransferCallback callback;
    private String apkPath = null;
    /**
     * Stream of the most recent download; each GET /file replaces it, so it refers only to the
     * latest request.
     */
    private ProgressFileStream currentFileStream = null;
    /**
     * Used on every request for request and error logging, so it must not be null.
     */
    AnalyticsLogger logger = null;

    /**
     * Only set when verbose debug logging is on.
     */
    private FileHandler logFileHandler;

    public ShareHttpServer(TransferCallback callback, String apkpath, int port, AnalyticsLogger analyticsLogger) {
        super(port);
        this.callback = callback;
        this.apkPath = apkpath;
        this.logger = analyticsLogger;
        // With verbose logging on, NanoHTTPD's java.util.logging output is also written to a file;
        // if the file cannot be opened, the error is printed and the server still starts.
        if (DebugLog.isEnabled(Log.VERBOSE)) {
            try {
                logFileHandler = new FileHandler("/mnt/sdcard/sm.txt");
                logFileHandler.setFormatter(new SimpleFormatter());
                java.util.logging.Logger.getLogger(NanoHTTPD.class.getName()).addHandler(logFileHandler);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        NanoHTTPD.Method method = session.getMethod();
        String uri = session.getUri();


        Response response = null;
        if (NanoHTTPD.Method.GET.equals(method)) {
            logGetRequest(session, session.getParms());
            // '/version' splits into ['', 'version']; '/' splits into an empty array and '' into
            // [''], both shorter than 2, so the bare root serves the APK. An unknown segment
            // leaves response null and falls through to the diagnostic reply below.
            String[] path = uri.split("/");
            if (path.length < 2) {
                response = serveApk();
            } else if (KEY_VERSION.equals(path[1])) {
                response = handleGetVersion(HotSpotService.SERVER_VERSION);
            } else if (KEY_FILE.equals(path[1])) {
                response = handleGetFile(session.getParms(), session.getHeaders());
            }
        } else if (NanoHTTPD.Method.POST.equals(method)) {
            // parseBody fills this map; the raw body is read back from its postData entry, and an
            // absent entry is treated as empty.
            Map<String, String> files = new HashMap<String, String>();
            try {
                session.parseBody(files);
            } catch (IOException e) {
                e.printStackTrace();
                logger.logError(e, getClass().getName(), "serve", "parseBody");
                // A full disk while the body is parsed (message containing ENOSPC) ends the
                // request at once with STATUS_NO_SPACE and free space 0, and tells the callback
                // through setStatus. Any other parse failure is only logged, and dispatch
                // continues with whatever body is available.
                if (e != null && e instanceof IOException) {
                    if (e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                        JSONObject json = createStatusJson(STATUS_NO_SPACE);
                        try {
                            JSONObject data = new JSONObject();
                            data.put(KEY_DATA_FREE_SPACE, 0);
                            json.put(KEY_DATA, data);
                        } catch (JSONException e1) {
                        }
                        callback.setStatus(7);
                        return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, json.toString());
                    }
                }
            } catch (ResponseException e) {
                e.printStackTrace();
                logger.logError(e, getClass().getName(), "serve", "parseBody");
            }
            String postData = files.get("postData");
            if (postData == null) {
                postData = "";
            }
            try {
                // The body is URL-decoded before any handler sees it; handlers that expect Base64
                // decode it after this step.
                postData = URLDecoder.decode(postData, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                logger.logError(e, getClass().getName(), "serve", postData);
            }
            logPostRequest(session, postData);
            String[] requestApi = uri.split("/");
            // A POST to the root or to an unknown action leaves response null.
            if (requestApi.length < 2) {

            } else if (ACTION_NEW_FILE_SEND.equals(requestApi[1])) {//Create new files
                response = handleNewFileSend(postData, requestApi);
            } else if (ACTION_CANCEL_FILE.equals(requestApi[1])) {//Cancel files
                response = handleCancelFile(postData, requestApi);
            } else if (ACTION_HELLO.equals(requestApi[1])) {
                response = handleHello(session.getRemoteIpAddress(), postData);
            } else if (ACTION_HEART_BEAT.equals(requestApi[1])) {
                response = handleHeartBeat(session.getRemoteIpAddress(), postData);
            } else if (ACTION_BYE.equals(requestApi[1])) {
                response = handleBye(session.getRemoteIpAddress());
            }
        }

        // Unmatched requests get a 200 plain-text echo of method, URI, parameters and query string
        // rather than an error status, and the same text goes to the debug log.
        if (response == null) {
            String msg = "Method:\t" + method + "; Uri:\t" + uri + "\nParameters:\t";

            if (session.getParms() != null) {
                for (String key : session.getParms().keySet()) {
                    msg += ";\n" + key + ":" + session.getParms().get(key);
                }
            }

            msg += "\n";
            String body = session.getQueryParameterString();
            String postParameter = session.getParms().get("parameger");
            msg += "PostBody:\t" + body + "\n";

            msg += "PostParamter:\t" + postParameter + "\n";
            DebugLog.logErrorSimple("DBG", "Unexpected:\t" + msg);
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, msg);
        }
        return response;
    }

    /**
     * Always reports success; the peer address is passed to the callback after the JSON is built.
     */
    private Response handleBye(String remoteAddress) {
        JSONObject json = createDefaultJson();
        markSuccess(json);
        callback.onBye(remoteAddress);
        return newFixedLengthResponse(Response.Status.OK, MIME_HTML, json.toString());
    }

    /**
     * On success the callback's JSON object is returned under data; a null from the callback is
     * reported as STATUS_ERROR.
     */
    private Response handleHeartBeat(String remoteAddress, String postData) {
        JSONObject json = createDefaultJson();
        JSONObject resp = callback.onHeartBeat(remoteAddress, postData);
        if (null != resp) {
            markSuccess(json);
            try {
                json.put(KEY_DATA, resp);
            } catch (JSONException e) {
                logger.logError(e, getClass().getName(), "handlePostHeartRate", "");
            }
        } else {
            markFailed(json);
        }
        return newFixedLengthResponse(Response.Status.OK, MIME_HTML, json.toString());
    }

    /**
     * The callback alone decides acceptance from the peer address and body.
     */
    private Response handleHello(String remoteAddress, String postData) {
        JSONObject json = createDefaultJson();
        boolean accept = callback.acceptHello(remoteAddress, postData);
        if (accept) {
            markSuccess(json);
        } else {
            markFailed(json);
        }
        return newFixedLengthResponse(Response.Status.OK, MIME_HTML, json.toString());
    }

    /**
     * The body is URL-decoded Base64 of one serialized FileInstruction. Any stream or
     * class-resolution failure leaves the instruction null, so the peer gets STATUS_ERROR and
     * handleCancel is not called.
     */
    private Response handleCancelFile(String postData, String[] path) {
        assert (ACTION_CANCEL_FILE.equals(path[1]));
        JSONObject json = createDefaultJson();
        byte[] buf = Base64.decode(postData, Base64.DEFAULT);
        ByteArrayInputStream byteInput = new ByteArrayInputStream(buf);
        ObjectInputStream objectStream = null;
        FileInstruction cancelInstruction = null;
        try {
            objectStream = openObjectStream(byteInput);
            cancelInstruction = (FileInstruction) objectStream.readObject();
        } catch (OptionalDataException e) {
            e.printStackTrace();
            logger.logError(e, getClass().getName(), "handlePostCancelFile", postData);
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
            logger.logError(e, getClass().getName(), "handlePostCancelFile", postData);
        } catch (IOException e) {
            e.printStackTrace();
            logger.logError(e, getClass().getName(), "handlePostCancelFile", postData);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            logger.logError(e, getClass().getName(), "handlePostCancelFile", postData);
        }
        if (cancelInstruction != null) {
            callback.handleCancel(cancelInstruction);
            markSuccess(json);
        } else {
            markFailed(json);
        }

        return newFixedLengthResponse(NanoHTTPD.Response.Status.OK, MIME_PLAINTEXT, json.toString());
    }

    /**
     * The body is URL-decoded Base64 of a serialized ArrayList of FileInfo. The callback's result
     * chooses the reply: 0 gives status 0, -1 gives -1, and any other value, e.g. 5000, gives
     * STATUS_NO_SPACE with data {data_free_space: 5000}.
     */
    private Response handleNewFileSend(String postData, String[] path) {
        assert (ACTION_NEW_FILE_SEND.equals(path[1]));
        JSONObject json = createDefaultJson();
        byte[] buf = Base64.decode(postData, Base64.DEFAULT);
        ArrayList<FileInfo> fileList = null;
        try {
            ByteArrayInputStream byteInput = new ByteArrayInputStream(buf);
            // A rejected class raises InvalidClassException, which is an IOException, so it ends
            // in the failed branch below.
            ObjectInputStream objectStream = openObjectStream(byteInput);
            fileList = (ArrayList<FileInfo>) objectStream.readObject();
        } catch (IOException e) {
            e.printStackTrace();
            markFailed(json);
            logger.logError(e, getClass().getName(), "handlePostSendFile", postData);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            markFailed(json);
            logger.logError(e, getClass().getName(), "handlePostSendFile", postData);
        }
        if (fileList != null) {
            long resp = callback.checkAndAddFiles(fileList);
            if (resp == 0) {
                json = createStatusJson(STATUS_OK);
            } else if (resp == -1) {
                json = createStatusJson(STATUS_ERROR);
            } else {
                json = createStatusJson(STATUS_NO_SPACE);
                try {
                    JSONObject data = new JSONObject();
                    data.put(KEY_DATA_FREE_SPACE, resp);
                    json.put(KEY_DATA, data);
                } catch (JSONException e) {
                    logger.logError(e, getClass().getName(), "handlePostSendFile", postData);
                }
            }
        } else {
            markFailed(json);
        }

        return newFixedLengthResponse(NanoHTTPD.Response.Status.OK, MIME_PLAINTEXT, json.toString());
    }

    /**
     * Wraps the bytes in an ObjectInputStream whose resolveClass lets through only names accepted
     * by isTransferClass. Any other class, including one nested inside an allowed object, stops
     * deserialization before super.resolveClass loads it.
     */
    private ObjectInputStream openObjectStream(ByteArrayInputStream input) throws IOException {
        return new ObjectInputStream(input) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isTransferClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Array names are checked by their element: '[[Ljava.lang.String;' strips to
     * 'java.lang.String' and passes, while a one-letter element must be one of the listed
     * primitive descriptor letters, e.g. '[I' passes. Non-array names must be in this app's
     * package or be one of the listed java.util and java.lang types.
     */
    private static boolean isTransferClass(String name) {
        if (name.startsWith("[")) {
            String element = name.replaceFirst("^\\[+", "");
            if (element.length() == 1) {
                return "ZBCSIJFD".indexOf(element.charAt(0)) >= 0;
            }
            if (!element.startsWith("L") || !element.endsWith(";")) {
                return false;
            }
            name = element.substring(1, element.length() - 1);
        }
        return name.startsWith("com.zalvilor.android.airshare.")
                || name.equals("java.util.ArrayList")
                || name.equals("java.lang.String")
                || name.equals("java.lang.Number")
                || name.equals("java.lang.Long")
                || name.equals("java.lang.Integer")
                || name.equals("java.lang.Short")
                || name.equals("java.lang.Byte")
                || name.equals("java.lang.Double")
                || name.equals("java.lang.Float")
                || name.equals("java.lang.Boolean")
                || name.equals("java.lang.Character")
                || name.equals("java.lang.Enum");
    }

    /**
     * Smart Share App Server
     */
    private Response serveApk() {
        // Streams the APK at apkPath as an attachment named hiShare.apk with its full length; if
        // the file is missing, the reply is a 500 with an empty body.
        Response send = null;
        try {
            File apk = new File(apkPath);
            FileInputStream fis = new FileInputStream(apk);
            String mimetype = FileScanHelper.getMimeType(apk);
            send = newFixedLengthResponse(Response.Status.OK, mimetype, fis, apk.length());
            String contentDisposition = "attachment;fileName=\"" + "hiShare.apk" + "\"";
            send.addHeader("Content-Disposition", contentDisposition);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            logger.logError(e, getClass().getName(), "handleSendSmartShare", "");
            ByteArrayInputStream errorStream = new ByteArrayInputStream("Error".getBytes());
            send = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_HTML, errorStream, 0);
        }
        return send;
    }

    /**
     * Without a filePath parameter the reply is 400. Otherwise the callback resolves the file and
     * a fresh ProgressFileStream is opened. Any Range start is skipped before the response is
     * built, so the body length is fileSize minus that start, e.g. 1000 - 200 = 800 bytes.
     */
    private Response handleGetFile(Map<String, String> params, Map<String, String> header) {
        NanoHTTPD.Response send = null;
        ByteArrayInputStream errorStream = new ByteArrayInputStream("Error".getBytes());
        if (params != null && params.get(KEY_FILE_PATH) != null) {
            FileInfo fi = null;
            String path = params.get(KEY_FILE_PATH);
            String fileIdStr = params.get(KEY_FILE_ID);
            long fileId = -1;
            if (fileIdStr != null) {
                try {
                    fileId = Long.parseLong(fileIdStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            try {
                fi = callback.findSendingFile(path, fileId);
                currentFileStream = new ProgressFileStream(fi);
                long startPos = parseRangeStart(header);
                long skip = 0;
                if (startPos > 0) {
                    // keeps skipping until the whole start position is skipped; a start past the
                    // end of the file skips nothing more
                    while (skip != startPos) {
                        try {
                            long skipped = currentFileStream.skip(startPos - skip);
                            // A skip that makes no progress means the start lies past the readable
                            // data, so 416 is returned.
                            if (skipped <= 0) {
                                return newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_HTML, errorStream, 0);
                            }
                            skip += skipped;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // An I/O error while skipping is answered with 304.
                            return newFixedLengthResponse(Response.Status.NOT_MODIFIED, MIME_HTML, errorStream, 0);
                        }
                    }
                }

                String mimetype = FileScanHelper.getMimeType(new File(fi.fullFileName));
                // NanoHTTPD reads currentFileStream after this method returns, so progress reports
                // and cancellation checks happen while the body is being sent.
                send = newFixedLengthResponse(Response.Status.OK, mimetype, currentFileStream, fi.fileSize - startPos);
                String fileName = null;
                try {
                    // The file name is URL-encoded for the Content-Disposition header; the
                    // fallback builds a name from the FileInfo hash code and extension.
                    fileName = URLEncoder.encode(fi.getFileName(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    fileName = fi.hashCode() + "." + fi.getExtFileName();
                    logger.logError(e, getClass().getName(), "handleGetFile", fi.getFileName());
                    e.printStackTrace();
                }
                String contentDisposition = "attachment;fileName=\"" + fileName + "\"";
                send.addHeader("Content-Disposition", contentDisposition);
                // Tells the peer it may resume with a Range header, which parseRangeStart reads.
                send.addHeader("Accept-Ranges", "bytes");
            } catch (FileNotFoundException e) {
                // A cancellation message gets 303 with the five-byte 'Error' body. Any other
                // missing file is reported to the callback as progress -1 on a FileInfo built from
                // the requested path, then answered with 500.
                if (MSG_FILE_CANCELED.equals(e.getMessage())) {
                    send = newFixedLengthResponse(Response.Status.REDIRECT_SEE_OTHER, MIME_HTML, errorStream, "Error".getBytes().length);
                } else {
                    FileInfo errorFileInfo = new FileInfo(path, 0);
                    callback.updateProgress(errorFileInfo, -1L);
                    logger.logError(e, getClass().getName(), "handleGetFile", errorFileInfo.fullFileName);
                    send = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_HTML, errorStream, 0);
                }
            }
        } else {
            send = newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_HTML, errorStream, 0);
        }
        return send;
    }

    /**
     * Reports the given version under the version key with status 0.
     */
    private Response handleGetVersion(int version) {
        JSONObject jo = createDefaultJson();
        try {
            jo.put(KEY_VERSION, version);
            markSuccess(jo);
        } catch (JSONException e) {
            logger.logError(e, getClass().getName(), "handleGetVersion", "");

            e.printStackTrace();
        }
        return newFixedLengthResponse(NanoHTTPD.Response.Status.OK, MIME_PLAINTEXT, jo.toString());
    }

    /**
     * Every reply starts as a failure, so a handler that does not call markSuccess reports
     * STATUS_ERROR.
     */
    private JSONObject createDefaultJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_STATUS, STATUS_ERROR);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Used where the status comes from a computed result rather than a plain success or failure
     * switch.
     */
    private JSONObject createStatusJson(int status) {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_STATUS, status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private void markFailed(JSONObject json) {
        try {
            json.put(KEY_STATUS, STATUS_ERROR);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void markSuccess(JSONObject json) {
        try {
            json.put(KEY_STATUS, STATUS_OK);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the file's input stream in a 64 KiB buffer (1024 * 64) and counts bytes as NanoHTTPD
     * pulls them. It reports progress to the callback and aborts when the FileInfo is marked
     * canceled.
     */
    private class ProgressFileStream extends BufferedInputStream {
        FileInfo fileInfo;
        long bytesRead;
        int lastPercent;
        long lastUpdateTime;
        /**
         * Stays null if MD5 is unavailable; every use checks for null.
         */
        MessageDigest digest = null;
        boolean finished = false;

        public ProgressFileStream(FileInfo fileInfo) throws FileNotFoundException {
            super(fileInfo.getInputStream(), 1024 * 64);
            this.fileInfo = fileInfo;
            bytesRead = 0;
            lastPercent = 0;
            lastUpdateTime = System.currentTimeMillis();
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            try {
                long updateTime = System.currentTimeMillis();
                int length = super.read(buffer, offset, count);
                if (length > 0) {
                    bytesRead += length;
                    // Cancellation is checked only after a read that returned data. The thrown
                    // FileNotFoundException carries MSG_FILE_CANCELED and passes through the catch
                    // below, which logs it and reports progress -1 before rethrowing.
                    if (fileInfo.isCanceled) {
                        throw new FileNotFoundException(MSG_FILE_CANCELED);
                    }
                    // Integer percent of fileSize read, e.g. 500 of 2000 bytes gives 25; an empty
                    // file counts as 100 so there is no division by zero.
                    int percent = fileInfo.fileSize == 0 ? 100 : (int) (100 * bytesRead / fileInfo.fileSize);
                    // Progress is reported when more than 1000 ms have passed since
                    // lastUpdateTime, when the whole file has been read, or when the percent
                    // differs from lastPercent. lastUpdateTime moves forward only on the time
                    // condition.
                    if ((updateTime - lastUpdateTime) > 1000 || bytesRead == fileInfo.fileSize || lastPercent != percent) {
                        if ((updateTime - lastUpdateTime) > 1000) {
                            lastUpdateTime = updateTime;
                        }
                        callback.updateProgress(fileInfo, bytesRead);
                    }
                    if (digest != null) {
                        digest.update(buffer, 0, length);
                    }
                }

                return length;
            } catch (IOException e) {
                logger.logError(e, getClass().getName(), "read", fileInfo.fullFileName);
                callback.updateProgress(fileInfo, -1L);
                throw e;
            }
        }


        @Override
        public long skip(long amount) throws IOException {
            digest = null;
            long length = super.skip(amount);
            bytesRead += length;
            return length;
        }

        @Override
        public void close() throws IOException {
            super.close();
            if (!finished) {
                if(0 == fileInfo.fileSize){
                    callback.updateProgress(fileInfo, fileInfo.fileSize);
                } else if (bytesRead < fileInfo.fileSize) {
                }
                finished = true;
            }
        }
    }

    /**
     * NanoHTTPD stores header names in lower case, hence 'range'. Only a bare number after '='
     * parses: 'bytes=100' gives 100, while 'bytes=100-199' fails Long.parseLong and leaves 0, so
     * the whole file is sent.
     */
    private long parseRangeStart(Map<String, String> headers) {
        long startPos = 0;
        if (headers != null) {
            String range = headers.get("range");
            if (!TextUtils.isEmpty(range)) {
                String[] ranges = range.split("=");
                if (ranges != null && ranges.length >= 2) {
                    try {
                        startPos = Long.parseLong(ranges[1]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return startPos;
    }


    /**
     * Contract as this class uses it: checkAndAddFiles returns 0, -1 or a free-space value; a
     * FileNotFoundException from findSendingFile is treated as cancellation when its message
     * equals MSG_FILE_CANCELED; updateProgress receives -1 as the size on failure.
     */
    public interface TransferCallback {
        long checkAndAddFiles(List<FileInfo> files);

        FileInfo findSendingFile(String path, long fileId) throws FileNotFoundException;

        void updateProgress(FileInfo lastItem, long lastTransferedSize);

        void setStatus(int errorNoSpace);

        void handleCancel(FileInstruction cancel);

        boolean acceptHello(String remoteAddress, String postData);

        JSONObject onHeartBeat(String s, String postData);

        void onBye(String addr);
    }

    /**
     * Reads a reply in the format this server builds. {"status":0} gives status 0 with null data,
     * and a data object is kept. Text that is not JSON, lacks status, or has a non-object data
     * value gives STATUS_ERROR.
     */
    public static HttpResult parseResponse(String response) {
        HttpResult result;
        try {
            JSONObject json = new JSONObject(response);
            if (json.has(KEY_DATA)) {
                JSONObject data = json.getJSONObject(KEY_DATA);
                result = new HttpResult(json.getInt(KEY_STATUS), data);

            } else {
                result = new HttpResult(json.getInt(KEY_STATUS), null);
            }
        } catch (JSONException e) {
            result = new HttpResult(STATUS_ERROR, null);
        }
        return result;
    }

    /**
     * Immutable status and data pair; data is null when the reply had no data key.
     */
    public static class HttpResult {
        public final int status;
        public final JSONObject data;

        HttpResult(int status, JSONObject data) {
            this.status = status;
            this.data = data;
        }
    }


    /**
     * Logs every GET with its URI and its query parameters copied into a JSON object; a parameter
     * that cannot be added silently stops the copy.
     */
    private void logGetRequest(IHTTPSession session, Map<String, String> postParameters) {
        session.getHeaders();
        String uri = session.getUri();

        JSONObject json = new JSONObject();
        try {
            for (String key : postParameters.keySet()) {
                json.put(key, postParameters.get(key));
            }
        } catch (JSONException e) {
        }

        logger.logErrorDetail(getClass().getName(), "httpLogGet", uri, json.toString());
    }

    /**
     * Logs the URL-decoded POST body together with the URI.
     */
    private void logPostRequest(IHTTPSession session, String postBody) {
        session.getHeaders();
        String uri = session.getUri();
        logger.logErrorDetail(getClass().getName(), "httpLogPost", uri, postBody);
    }
}
