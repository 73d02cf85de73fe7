/*
 * Keeps both ends of a transfer agreeing on per-file status through a periodic JSON beat.
 * getQueryObject builds the outgoing beat from the local current index, up to ten files still
 * waiting or transporting, and statuses the peer asked about. parseBeatInfo reads the peer's beat:
 * its index adds files to check, its check list queues local entries to answer, and its answers
 * update local statuses and notify the handler. Entries are matched by send time plus full file
 * name, and status travels as the enum ordinal, so both sides need the same Status order.
 */
package com.zalvilor.android.airshare.service;

import android.os.Handler;
import android.os.Message;

import com.zalvilor.android.airshare.service.FileTransportInfo.Status;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TransferStatusSync {
    private static final String KEY_DOWNLOAD_IDX = "DOWNLOAD_IDX";
    private static final String KEY_CHECK_LIST = "CHECK_LIST";
    private static final String KEY_CHECK_RESULT = "CHECK_RESULT";
    private static final String KEY_FILE_NAME = "FILE_NAME";
    private static final String KEY_FILE_ID = "FILE_ID";
    private static final String KEY_FILE_STATUS = "FILE_STATUS";
    /**
     * Held by reference, not copied.
     */
    final List<FileTransportInfo> transferList;
    List<FileTransportInfo> pendingDownloads = new LinkedList();
    List<FileTransportInfo> checkedResults = new ArrayList();
    /**
     * Local position sent to the peer; it stays -1 until setCurrentIndex finds the file.
     */
    int peerDownloadIdx = -1;
    /**
     * Start of the range scanned when the peer's index arrives.
     */
    int downloadIdx = 0;
    private Handler handler;

    public TransferStatusSync(List<FileTransportInfo> transferList, Handler handler) {
        this.transferList = transferList;
        this.handler = handler;
    }

    /**
     * A file that is not in the list leaves the index unchanged.
     */
    public synchronized void setCurrentIndex(FileTransportInfo fileInfo) {
        int index = this.transferList.indexOf(fileInfo);
        if (-1 != index) {
            this.peerDownloadIdx = index;
        }

    }

    /**
     * Each key is optional; a JSONException stops the parse, but parts already applied are kept.
     */
    public synchronized void parseBeatInfo(JSONObject object) {
        if (object != null) {
            try {
                if (object.has(KEY_DOWNLOAD_IDX)) {
                    this.setPeerDownloadIdx(object.getInt(KEY_DOWNLOAD_IDX));
                }

                if (object.has(KEY_CHECK_LIST)) {
                    this.collectCheckList(object);
                }

                if (object.has(KEY_CHECK_RESULT)) {
                    this.collectCheckResults(object);
                }
            } catch (JSONException e) {
                Transporter.logger.logError(e, this.getClass().getName(), "parseBeatInfo", "");
            }
        }

    }

    private void setPeerDownloadIdx(int peerIdx) {
        // Example: downloadIdx 0 and peerIdx 2 check entries 0, 1 and 2 and set downloadIdx to 2,
        // so entry 2 is checked again on the next call. A peerIdx of -1 checks nothing and leaves
        // downloadIdx unchanged.
        for(int i = this.downloadIdx; i <= peerIdx; ++i) {
            if (i >= this.transferList.size()) {
                Transporter.logger.logErrorDetail(this.getClass().getName(), "setPeerDownloadIdx", "" + peerIdx, "" + this.transferList.size());
                break;
            }

            FileTransportInfo info = this.transferList.get(i);
            if (info.getStatus() == Status.WAITING || info.getStatus() == Status.TRANSPORTING) {
                this.pendingDownloads.add(info);
            }
        }

        if (peerIdx > -1) {
            this.downloadIdx = peerIdx;
        }

    }

    /**
     * Every local entry that matches is queued, so repeated or duplicate requests queue an entry
     * more than once; answers go out on the next getQueryObject.
     */
    private void collectCheckList(JSONObject object) throws JSONException {
        List fileList = new ArrayList();
        JSONArray list = object.getJSONArray(KEY_CHECK_LIST);

        for(int i = 0; i < list.length(); ++i) {
            JSONObject file = list.getJSONObject(i);
            String name = file.getString(KEY_FILE_NAME);
            long fileId = file.getLong(KEY_FILE_ID);

            for(int j = 0; j < this.transferList.size(); ++j) {
                FileTransportInfo fileInfo = this.transferList.get(j);
                if (fileInfo.fileInfo.getSendTime() == fileId && fileInfo.fileInfo.fullFileName.equals(name)) {
                    fileList.add(fileInfo);
                }
            }
        }

        this.checkedResults.addAll(fileList);
    }

    private void collectCheckResults(JSONObject object) throws JSONException {
        JSONArray list = object.getJSONArray(KEY_CHECK_RESULT);

        for(int i = 0; i < list.length(); ++i) {
            JSONObject file = list.getJSONObject(i);
            String name = file.getString(KEY_FILE_NAME);
            long fileId = file.getLong(KEY_FILE_ID);
            int statusValue = file.getInt(KEY_FILE_STATUS);
            Status[] statuses = Status.values();
            // An ordinal outside the local enum is logged and that entry is skipped.
            if (statusValue < 0 || statusValue >= statuses.length) {
                Transporter.logger.logErrorDetail(this.getClass().getName(), "collectCheckResults", "" + statusValue, "" + statuses.length);
                continue;
            }
            Status status = statuses[statusValue];

            for(int j = 0; j < this.transferList.size(); ++j) {
                FileTransportInfo fileInfo = this.transferList.get(j);
                if (fileInfo.fileInfo.getSendTime() == fileId && fileInfo.fileInfo.fullFileName.equals(name)) {
                    // An answered file leaves the query list; FAILED and CANCELED send
                    // MSG_INSTRUCTION, and every other status sends MSG_RECEIVE_DONE.
                    this.pendingDownloads.remove(fileInfo);
                    fileInfo.setStatus(status);
                    if (status == Status.FAILED) {
                        notifyHandler(HotSpotService.MSG_INSTRUCTION, fileInfo.fileInfo);
                    } else if (status == Status.FINISHED) {
                        notifyHandler(HotSpotService.MSG_RECEIVE_DONE, fileInfo.fileInfo);
                    } else if (status == Status.CANCELED) {
                        notifyHandler(HotSpotService.MSG_INSTRUCTION, fileInfo.fileInfo);
                    } else {
                        notifyHandler(HotSpotService.MSG_RECEIVE_DONE, fileInfo.fileInfo);
                    }
                }
            }
        }

    }

    private void notifyHandler(int msgId, Object object) {
        // With no handler the message is dropped.
        if (this.handler != null) {
            Message msg = Message.obtain();
            msg.what = msgId;
            msg.obj = object;
            this.handler.sendMessage(msg);
        }

    }

    public synchronized JSONObject getQueryObject() {
        JSONObject beat = new JSONObject();

        try {
            beat.put(KEY_DOWNLOAD_IDX, this.peerDownloadIdx);
            int i;
            JSONObject file;
            // pendingDownloads is not cleared here, so the same files are asked about on every
            // beat until an answer removes them.
            if (this.pendingDownloads.size() > 0) {
                JSONArray fileList = new JSONArray();

                // at most 10 files are queried per beat
                for(i = 0; i < this.pendingDownloads.size() && i < 10; ++i) {
                    FileTransportInfo fileInfo = this.pendingDownloads.get(i);
                    file = new JSONObject();
                    file.put(KEY_FILE_NAME, fileInfo.fileInfo.fullFileName);
                    file.put(KEY_FILE_ID, fileInfo.fileInfo.getSendTime());
                    fileList.put(file);
                }

                beat.put(KEY_CHECK_LIST, fileList);
            }

            if (this.checkedResults.size() > 0) {
                JSONArray fileList = new JSONArray();

                for(i = 0; i < this.checkedResults.size(); ++i) {
                    FileTransportInfo fileInfo = this.checkedResults.get(i);
                    file = new JSONObject();
                    file.put(KEY_FILE_NAME, fileInfo.fileInfo.fullFileName);
                    file.put(KEY_FILE_ID, fileInfo.fileInfo.getSendTime());
                    file.put(KEY_FILE_STATUS, fileInfo.getStatus().ordinal());
                    fileList.put(file);
                }

                beat.put(KEY_CHECK_RESULT, fileList);
                // Answers are sent once and then cleared.
                this.checkedResults.clear();
            }
        } catch (JSONException e) {
            Transporter.logger.logError(e, this.getClass().getName(), "getQueryObject", "");
        }

        return beat;
    }
}
