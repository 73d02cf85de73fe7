/*
 * Runs the hotspot side of a file-sharing feature as an Android service that can be both bound and
 * started. Static helpers such as openWifi, connectWifi, sendFiles, sendInstruction, destroy and
 * restore package each request as a startService intent, and onStartCommand dispatches on the
 * action to a single Transporter: an ApTransporter when this device opens the hotspot, or a
 * WifiConnector when it joins one. Results come back as local broadcasts, handled by ApReceiver,
 * ConnectTask and TransferReceiver, and as Messages on the main-looper ServiceHandler. Both paths
 * turn a FileInfo into a list position with transporter.indexOf and then call whichever
 * WifiListener, ConnectListener or TransferListener a bound client set through LocalBinder.
 * TransferReceiver is registered only after a connection succeeds, and the transporter field is
 * cleared when the destroy answer arrives.
 */
package com.zalvilor.android.airshare.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.zalvilor.android.airshare.BuildConfig;
import com.zalvilor.android.airshare.bean.FileInfo;
import com.zalvilor.android.airshare.bean.FileInstruction;
import com.zalvilor.android.airshare.bean.TclHotSpot;
import com.zalvilor.android.airshare.utils.AnalyticsLogger;
import com.zalvilor.android.airshare.utils.HotspotNotifier;
import com.zalvilor.android.airshare.utils.ToastUtils;
import com.zalvilor.android.airshare.utils.UserPrefs;
import com.zalvilor.android.hishare.R;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds at most one transporter, three listener fields and the receivers that feed them. Receivers
 * and handler methods run on the main thread, while OpenTask.run and ConnectTask.run write the
 * transporter field from worker threads.
 */
public class HotSpotService extends Service {

    /**
     * onBind returns this binder to in-process clients, and getService gives them the live
     * instance so they can set listeners and query state directly instead of sending intents.
     */
    public class LocalBinder extends Binder {

        public HotSpotService getService() {
            return HotSpotService.this;
        }
    }

    // -----------------------------------------
    // 发送文件(文件列表
    static final String ACTION_SEND_FILE = "com.tcl.android.smartshare.action.sendFile";
    // 文件发送指令应答（文件列表
    static final String ACTION_SEND_FILE_ANS = "com.tcl.android.smartshare.action.sendFile.ans";
    // 文件发送结果（文件）
    static final String ACTION_SEND_FILE_RESULT = "com.tcl.android.smartshare.action.sendFile.result";

    // 文件接收指令应答（文件）
    static final String ACTION_RECEIVE_FILE_ANS = "com.tcl.android.smartshare.action.receiveFile.ans";
    // 文件接收结果（文件）
    static final String ACTION_RECEIVE_FILE_RESULT = "com.tcl.android.smartshare.action.receiveFile.result";

    // 文件列表
    static final String EXTRA_FILE = "FILE";


    /**
     * Instruction requests reuse EXTRA_FILE to carry a FileInstruction, and both the ANS and RET
     * replies carry a FileInstruction under EXTRA_DATA. TransferReceiver reads the instruction
     * code differently for each of the two replies.
     */
    static final String ACTION_INSTRUCTION = "com.tcl.android.smartshare.action.instruction"; // 发送传输指令（文件）
    static final String ACTION_INSTRUCTION_ANS = "com.tcl.android.smartshare.action.instruction.ans"; // 发送传输指令应答（文件）
    static final String ACTION_INSTRUCTION_RET = "com.tcl.android.smartshare.action.instruction.ret"; // 文件传输状态返回（文件）

    /**
     * destroy() sends ACTION_DESTROY. The ANS and START broadcasts are handled by ApReceiver,
     * which stays registered from onCreate to onDestroy.
     */
    static final String ACTION_DESTROY = "com.tcl.android.smartshare.action.destroy"; // 服务停止指令
    static final String ACTION_DESTROY_ANS = "com.tcl.android.smartshare.action.destroy.ans"; // 服务停止确认
    static final String ACTION_DESTROY_START = "com.tcl.android.smartshare.action.destroy.start"; // 服务停止中

    /**
     * Sent by restore(); onStartCommand answers it by calling WifiRestorer.restoreAndRelease.
     */
    static final String ACTION_RESTORE = "com.tcl.android.smartshare.action.restore"; // 恢复标记。

    /**
     * Static, and replaced on each onCreate. sendResultBroadcast and every receiver that logs read
     * it, so onCreate must have run before any of them are used.
     */
    public static AnalyticsLogger logger;

    // Served at /version: the version of the APK this phone shares at /.
    public static final int SERVER_VERSION = BuildConfig.VERSION_CODE;

    // 结果状态
    static final String EXTRA_STATUS = "STATUS";
    // 结果数据
    static final String EXTRA_DATA = "DATA";

    //定义常量
    static final String STATUS_NEW = "STATUS_NEW";
    /**
     * Replies carry one of these in EXTRA_STATUS. Most branches compare against STATUS_SUCC, so
     * any other value counts as failure there. Receive results are the exception: only an explicit
     * STATUS_FAIL marks the file as failed.
     */
    static final String STATUS_FAIL = "STATUS_FAIL";
    static final String STATUS_SUCC = "STATUS_SUCC";
    static final String STATUS_PROGRESS = "STATUS_PROGRESS";

    // -----------------------------------------
    // 打开热点
    static final String ACTION_OPEN_WIFI = "com.tcl.android.smartshare.action.openwifi";
    // 打开热点应答
    static final String ACTION_OPEN_WIFI_ANS = "com.tcl.android.smartshare.action.openwifi.ans";
    // 用户昵称
    static final String EXTRA_NAME = "NAME";
    // 用户头像索引
    static final String EXTRA_HEAD = "HEAD";


    static final String ACTION_SCAN_WIFI_ANS = "com.tcl.android.smartshare.action.scanwifi.ans";


    // -----------------------------------------
    // 连接热点
    static final String ACTION_CONNECT_WIFI = "com.tcl.android.smartshare.action.connectwifi";
    // 连接热点应答
    static final String ACTION_CONNECT_WIFI_ANS = "com.tcl.android.smartshare.action.connectwifi.ans";
    // 连接热点返回
    static final String ACTION_CONNECT_WIFI_RET = "com.tcl.android.smartshare.action.connectwifi.ret";
    // 热点名称
    static final String EXTRA_SSID = "SSID";
    // 热点MAC
    static final String EXTRA_BSSID = "BSSID";
    // 用户昵称
    static final String EXTRA_NAME_KEY = "NAME";
    // 用户头像索引
    static final String EXTRA_HEAD_KEY = "HEAD";
    /**
     * Carries the tag given to connectWifi. ConnectTask passes it as the type to
     * WifiConnector.connect or saveConnectInfo.
     */
    static final String EXTRA_TYPE = "TYPE";

    // -----------------------------------------
    // 文件列表发送完成消息
    public static final int MSG_SEND_SUCCESS = 4;
    // 文件列表发送失败消息(返回文件)
    public static final int MSG_SEND_FAIL = 5;
    // 文件列表接收进度消息(arg1为进度)
    public static final int MSG_PROGRESS = 3;
    // 文件接收暂停消息(arg1为进度)
    public static final int MSG_PAUSE_FILE = 0;
    // 文件接收完成消息
    public static final int MSG_RECEIVE_DONE = 1;
    // 文件发送/接收指令消息(返回文件)
    public static final int MSG_INSTRUCTION = 2;
    // 发送文件列表消息
    public static final int MSG_SEND_LIST = 6;
    // 接收方空间不足消息
    public static final int MSG_NO_SPACE = 7;

    // 连接失败
    public static final Integer FAIL_CODE = 1;

    /**
     * Handler
     */
    static class ServiceHandler extends Handler {

        /**
         * Weak, so a message still in the queue does not keep a destroyed service reachable.
         * handleMessage drops the message once the referent is gone.
         */
        WeakReference<HotSpotService> serviceRef = null;

        /**
         * onCreate passes the main looper, so every handle* method runs on the UI thread, whatever
         * thread sent the message.
         */
        ServiceHandler(Looper mainLonger, HotSpotService service) {
            super(mainLonger);
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            HotSpotService service = serviceRef.get();
            // Messages are also dropped while no TransferListener is set. This lets each handle*
            // method call transferListener without its own null check.
            if (service == null || service.transferListener == null) {
                return;
            }
            switch (msg.what) {
                case MSG_SEND_FAIL:
                    service.handleSendFail(msg);
                    break;
                case MSG_SEND_SUCCESS:
                    service.handleSendSuccess(msg);
                    break;
                case MSG_PROGRESS:
                    service.handleProgress(msg);
                    break;
                case MSG_PAUSE_FILE:
                    service.handlePause(msg);
                    break;
                case MSG_RECEIVE_DONE:
                    service.handleReceiveDone(msg);
                    break;
                case MSG_INSTRUCTION:
                    service.handleInstruction(msg);
                    break;
                case MSG_SEND_LIST:
                    service.handleSendList(msg);
                    break;
                case MSG_NO_SPACE:
                    // When the message names a file, that file is cancelled and marked as a failed
                    // finish through handleInstruction. The no-space toast is shown in both cases.
                    if (msg.obj != null) {
                        service.handleInstruction(msg);
                    }
                    ToastUtils.showShortToastRes(service, R.string.connect_receiver_failed_space_tip);
                    break;
            }
        }
    }

    /**
     * Registered for the service's whole life. It handles hotspot-open answers, connection
     * returns, and the start and answer of a destroy.
     */
    private class ApReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA_STATUS);
            if (ACTION_OPEN_WIFI_ANS.equals(action)) { // 打开WIFI
                if (wifiListener == null) {
                    return;
                }
                if (!STATUS_SUCC.equals(status)) { // 打开WIFI失败
                    // On failure, EXTRA_DATA holds the ApStatus itself, so the listener gets null
                    // SSID and BSSID.
                    ApStatus apStatus = (ApStatus) intent.getSerializableExtra(EXTRA_DATA);
                    HotspotNotifier.getInstance().setApStatus(apStatus);
                    wifiListener.onWifiStatus(apStatus, null, null);
                } else {    // 打开WIFI成功
                    // On success, EXTRA_DATA is a list in fixed order: SSID at 0, BSSID at 1,
                    // ApStatus at 2. The casts below depend on that order.
                    ArrayList<?> ssidBssid = (ArrayList<?>) intent.getSerializableExtra(EXTRA_DATA);
                    String ssid = (String) ssidBssid.get(0);
                    String bssid = (String) ssidBssid.get(1);
                    ApStatus apStatus = (ApStatus) ssidBssid.get(2);
                    HotspotNotifier.getInstance().setApStatus(apStatus);
                    wifiListener.onWifiStatus(apStatus, ssid, bssid);
                }
            } else if (ACTION_CONNECT_WIFI_RET.equals(action)) {    // 连接WIFI
                // Only a successful return is acted on; a failed connection return passes through
                // this receiver with no callback.
                if (status.equals(STATUS_SUCC)) {
                    if (wifiListener != null) {
                        TclHotSpot hotSpot = (TclHotSpot) intent.getSerializableExtra(EXTRA_DATA);
                        // The guide flag mirrors isReady, which is true only once the transporter
                        // has a peer host.
                        HotspotNotifier.getInstance().setShowGuide(isReady());
                        wifiListener.onUserConnected(hotSpot.getUserName(), hotSpot.getUserId());
                    }

                    // 准备接收数据
                    if (transferReceiver != null) {
                        // Any earlier TransferReceiver is unregistered before a new one is added,
                        // so repeated connections do not stack receivers that would each report
                        // the same file event.
                        removeReceiver(transferReceiver);
                    }
                    transferReceiver = new TransferReceiver();
                    addReceiver(transferReceiver, createTransferFilter());
                }
            } else if (ACTION_DESTROY_ANS.equals(action)) {    // 释放服务
                // Teardown answer. The transfer receiver is removed first so no further file
                // broadcasts reach listeners. Then each listener that is set is told, and the
                // connect listener's bindHotSpotService is called.
                if (transferReceiver != null) {
                    removeReceiver(transferReceiver);
                    transferReceiver = null;
                }

                if (wifiListener != null) {
                    HotspotNotifier.getInstance().setApStatus(ApStatus.FAILED);
                    wifiListener.onDisconnected();
                }
                if (transferListener != null) {
                    HotspotNotifier.getInstance().setShowGuide(false);
                    transferListener.onStopped();
                }
                if (connectListener != null) {
                    connectListener.bindHotSpotService();
                }
                // Clearing the field makes isReady false. It also sends later send and instruction
                // requests down the STATUS_FAIL path in onStartCommand.
                transporter = null;
            } else if (ACTION_DESTROY_START.equals(action)) {
                if (transferListener != null) {
                    transferListener.onStart();
                }
            }
        }
    }

    /**
     * 文件传输广播接收器
     */
    private class TransferReceiver extends BroadcastReceiver {

        /**
         * Each branch turns the FileInfo in EXTRA_DATA into its position in the transporter's list
         * with findFileIndex. A file the transporter does not know gives -1 and is only logged,
         * and so does any file when there is no transporter.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA_STATUS);
            if (ACTION_RECEIVE_FILE_ANS.equals(action) || ACTION_RECEIVE_FILE_RESULT.equals(action)) { // 接收文件
                if (transferListener == null) {
                    return;
                }
                FileInfo fileInfo = (FileInfo) intent.getSerializableExtra(EXTRA_DATA);
                int index = findFileIndex(fileInfo);
                if (-1 == index) {
                    logger.logErrorDetail(getClass().getName(), "onReceive", fileInfo.fullFileName, ACTION_RECEIVE_FILE_ANS);
                    return;
                }
                // For both the ANS and RESULT actions, a failed receive first reports
                // onFileFinished(false), and onFileDone follows whatever the status.
                if (status.equals(STATUS_FAIL)) {
                    transferListener.onFileFinished(index, false);
                }
                transferListener.onFileDone(index);
            } else if (ACTION_SEND_FILE_RESULT.equals(action)) {   // 发送文件
                if (transferListener == null) {
                    return;
                }
                FileInfo fileInfo = (FileInfo) intent.getSerializableExtra(EXTRA_DATA);
                int index = findFileIndex(fileInfo);
                if (-1 == index) {
                    logger.logErrorDetail(getClass().getName(), "onReceive", fileInfo.fullFileName, ACTION_SEND_FILE_RESULT);
                    return;
                }
                transferListener.onFileResult(index, STATUS_SUCC.equals(status));
            } else if (ACTION_SEND_FILE_ANS.equals(action)) { // 发送文件列表
                if (transferListener == null) {
                    return;
                }
                // The answer to a list send carries the whole list. Each file is matched on its
                // own, unknown files are logged and skipped, and the single status applies to
                // every matched file.
                ArrayList<FileInfo> fileInfos = (ArrayList<FileInfo>) intent.getSerializableExtra(EXTRA_DATA);
                for (FileInfo fileInfo : fileInfos) {
                    int index = findFileIndex(fileInfo);
                    if (-1 == index) {
                        logger.logErrorDetail(getClass().getName(), "onReceive", fileInfo.fullFileName, ACTION_SEND_FILE_ANS);
                        continue;
                    }
                    transferListener.onSendResult(index, STATUS_SUCC.equals(status));
                }
            } else if (ACTION_INSTRUCTION_ANS.equals(action)) {   // 发送指令
                if (transferListener == null) {
                    return;
                }
                FileInstruction instruction = (FileInstruction) intent.getSerializableExtra(EXTRA_DATA);
                int index = findFileIndex(instruction.fileInfo);
                if (-1 == index) {
                    logger.logErrorDetail(getClass().getName(), "onReceive", instruction.fileInfo.fullFileName, ACTION_INSTRUCTION_ANS);
                    return;
                }
                // For ACTION_INSTRUCTION_ANS, ACTION_SEND means started and ACTION_RECEIVE means
                // cancelled. ACTION_INSTRUCTION_RET below uses the reverse mapping, so keep the two
                // in step when changing codes. ACTION_CANCEL has no effect here.
                if (instruction.instruction == FileInstruction.ACTION_SEND) {
                    transferListener.onFileStarted(index);
                } else if (instruction.instruction == FileInstruction.ACTION_RECEIVE) {
                    transferListener.onFileCancelled(index);
                } else if (instruction.instruction == FileInstruction.ACTION_CANCEL) {
                }
            } else if (ACTION_INSTRUCTION_RET.equals(action)) {   // 接收指令
                if (transferListener == null) {
                    return;
                }
                FileInstruction instruction = (FileInstruction) intent.getSerializableExtra(EXTRA_DATA);
                int index = findFileIndex(instruction.fileInfo);
                if (-1 == index) {
                    logger.logErrorDetail(getClass().getName(), "onReceive", instruction.fileInfo.fullFileName, ACTION_INSTRUCTION_RET);
                    return;
                }
                // For ACTION_INSTRUCTION_RET, ACTION_SEND means cancelled, ACTION_RECEIVE means
                // started and ACTION_CANCEL gives a failed file result. Any other code is only
                // logged.
                if (instruction.instruction == FileInstruction.ACTION_SEND) {
                    transferListener.onFileCancelled(index);
                } else if (instruction.instruction == FileInstruction.ACTION_RECEIVE) {
                    transferListener.onFileStarted(index);
                } else if (instruction.instruction == FileInstruction.ACTION_CANCEL) {
                    transferListener.onFileResult(index, false);
                } else {
                    logger.logErrorDetail(getClass().getName(), "onReceive", instruction.fileInfo.fullFileName, ACTION_INSTRUCTION_RET + "_ELSE");
                }
            } else if (ACTION_CONNECT_WIFI_RET.equals(action)) {    // 连接WIFI
                if (wifiListener != null && status.equals(STATUS_SUCC)) {
                    TclHotSpot hotSpot = (TclHotSpot) intent.getSerializableExtra(EXTRA_DATA);
                    HotspotNotifier.getInstance().setShowGuide(isReady());
                    wifiListener.onUserConnected(hotSpot.getUserName(), hotSpot.getUserId());
                }
            } else if (ACTION_DESTROY_ANS.equals(action)) {    // 释放服务
                if (wifiListener != null) {
                    wifiListener.onDisconnected();
                }
                if (transferListener != null) {
                    transferListener.onStopped();
                }
                if (connectListener != null) {
                    connectListener.bindHotSpotService();
                }
            }
        }
    }

    /**
     * 连接热点广播接收器
     */
    private class ConnectTask extends BroadcastReceiver implements Runnable {

        /**
         * The connection target and the user identity captured from the request intent, kept for
         * run to use on its worker thread.
         */
        final String ssid;
        final String bssid;
        final String name;
        final int head;
        final String type;

        public ConnectTask(String ssid, String bssid, String name, int head, String type) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.name = name;
            this.head = head;
            this.type = type;
        }

        /**
         * Runs on the thread that onStartCommand starts. If this device hosts the hotspot, it
         * refuses. If there is no transporter, it builds a WifiConnector and connects. If a
         * connector already exists, it answers success when a peer host is already known;
         * otherwise it stores the new target and restarts the connector.
         */
        @Override
        public void run() {
            // Both failure answers go out as ACTION_CONNECT_WIFI_ANS. This same object receives
            // them in onReceive and passes FAIL_CODE on to connectListener.
            if (transporter != null && transporter instanceof ApTransporter) {
                // 开热点的时候同时连热点
                sendResultBroadcast(ACTION_CONNECT_WIFI_ANS, STATUS_FAIL, FAIL_CODE, HotSpotService.this);
                logger.logErrorDetail(getClass().getName(), "run", bssid, "");
                return;
            }
            // 创建连接者（连AP）
            if (transporter == null) {
                try {
                    // The field is assigned only after connect returns without an IOException. A
                    // failed attempt therefore leaves it null, and the next request starts over
                    // with a new connector.
                    WifiConnector wifiConnector = new WifiConnector(handler, HotSpotService.this, name, head);
                    wifiConnector.connect(ssid, bssid, type);
                    transporter = wifiConnector;
                } catch (IOException e) {
                    e.printStackTrace();
                    logger.logError(e, getClass().getName(), "run", bssid);
                    sendResultBroadcast(ACTION_CONNECT_WIFI_ANS, STATUS_FAIL, FAIL_CODE, HotSpotService.this);
                }
                return;
            }
            // 已创建连接者。
            if (transporter.peerHost != null) { // 已连接到AP
                sendStatusBroadcast(ACTION_CONNECT_WIFI_ANS, STATUS_SUCC, HotSpotService.this);
            } else { // 保存新的连接热点
                ((WifiConnector) transporter).saveConnectInfo(ssid, bssid, type);
                transporter.onStart();
            }
        }

        /**
         * Handles the one ACTION_CONNECT_WIFI_ANS that answers this task, then unregisters itself
         * and clears connectReceiver. That reopens onStartCommand to new connect requests.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA_STATUS);
            assert ACTION_CONNECT_WIFI_ANS.equals(action);
            logger.logErrorDetail(getClass().getName(), "onReceive", action, status);
            // Success is handled as in ApReceiver's connect branch: the guide flag follows
            // isReady, and a fresh TransferReceiver replaces any earlier one.
            if (status.equals(STATUS_SUCC)) {
                if (connectListener != null) {
                    HotspotNotifier.getInstance().setShowGuide(isReady());
                    connectListener.onConnectResult(ConnectListener.CONNECT_SUCCESS);
                }

                // 准备接收数据。
                if (transferReceiver != null) {
                    removeReceiver(transferReceiver);
                }

                transferReceiver = new TransferReceiver();
                addReceiver(transferReceiver, createTransferFilter());
            } else if (connectListener != null) {
                // On failure, EXTRA_DATA must hold an Integer code, such as FAIL_CODE from run. It
                // is passed to onConnectResult unchanged.
                int state = (Integer) intent.getSerializableExtra(EXTRA_DATA);
                connectListener.onConnectResult(state);
            }
            // This runs on both outcomes, whether or not a listener is set, so a failed attempt
            // never blocks the next one.
            connectReceiver = null;
            removeReceiver(this);
        }

    }

    /**
     * 打开热点任务
     */
    private class OpenTask extends ApTransporter.BaseTask {

        private String name;
        private String action;
        private int head;

        public OpenTask() {
        }

        public OpenTask(String name, int head, String action) {
            this.name = name;
            this.action = action;
            this.head = head;
            this.done = false;
            this.priority = 0;
        }

        /**
         * Runs on WifiRestorer.executor. done is set before the open, which can take time, and
         * openTask is cleared afterwards whether or not the open succeeded.
         */
        @Override
        public void run() {
            done = true;
            startHotSpot();
            openTask = null;
        }


        private void startHotSpot() {
            try {
                // The field is assigned only after construction and openHotspot succeed. On
                // IOException it keeps its old value and the failure is broadcast as
                // ApStatus.FAILED.
                ApTransporter transporter = new ApTransporter(handler, HotSpotService.this, name, head);
                transporter.openHotspot();
                HotSpotService.this.transporter = transporter;
            } catch (IOException e) {
                // 打开热点失败
                e.printStackTrace();
                logger.logError(e, getClass().getName(), "onStartCommand", action);
                sendResultBroadcast(ACTION_OPEN_WIFI_ANS, STATUS_FAIL, ApStatus.FAILED, HotSpotService.this);
            }
        }

    }

    /**
     * Sends a local broadcast with the status as a string extra and the payload as a Serializable
     * under EXTRA_DATA. It then logs a TR_RESULT event as action$status, for example the
     * open-hotspot answer action followed by $STATUS_FAIL.
     */
    static void sendResultBroadcast(String action, String status, Serializable data, Context context) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_STATUS, status);
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_DATA, data);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        logger.logTransportEvent("TR_RESULT", action + "$" + status);
    }

    /**
     * Same as sendResultBroadcast but with no payload and no log entry; a receiver that reads
     * EXTRA_DATA gets null.
     */
    static void sendStatusBroadcast(String action, String status, Context context) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_STATUS, status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // 传输进度以及传输管理回调接口
    public interface TransferListener {
        /**
         * Every pos or index argument is a position in the list that getTransferList returns,
         * found with findFileIndex or with the first-in-flight search in handleProgress and
         * handlePause.
         */
        void onFileStarted(int pos);

        void onFileCancelled(int pos);

        void onFileFinished(int pos, boolean succ);

        void onFileResult(int pos, boolean succ);

        void onFileDone(int index);

        void onTransferListChanged(List<FileTransportInfo> fullList);

        /**
         * onProgressUpdate comes from a pause message and onTransferProgress from a progress
         * message. Both are aimed at the first entry whose percent is between 0 and 99.
         */
        void onProgressUpdate(int pos, int percent);

        void onTransferProgress(int pos, int percent);

        void onSendResult(int pos, boolean succ);

        void onStart();

        void onStopped();
    }

    // WIFI接口
    public interface WifiListener {

        /**
         * ssid and bssid are null when the broadcast reports a failed open.
         */
        void onWifiStatus(ApStatus apStatus, String ssid, String bssid);

        /**
         * Called with the connected peer's user name and user id, both taken from the hotspot
         * object in the connection broadcast.
         */
        void onUserConnected(String name, int head);

        void onDisconnected();

    }

    /**
     * onConnectResult receives CONNECT_SUCCESS on success. Otherwise it receives the Integer from
     * the failure broadcast; for example FAIL_CODE, which is 1 and equals CONNECT_FAILED.
     */
    public interface ConnectListener {
        int CONNECT_SUCCESS = 0;//连接成功
        int CONNECT_FAILED = 1;
        int CONNECT_SERVER_FAILED = 2;
        int CONNECT_REFUSED = 3;
        void onConnectResult(int state);
        void bindHotSpotService();
    }

    /**
     * destroy() and the destroy answer set HotspotNotifier to FAILED. FAILED is also the status
     * broadcast when opening the hotspot throws.
     */
    public enum ApStatus {
        CREATED, SUCCESS, FAILED, UNSUPPORT, CREATING,
    }

    /**
     * Null until a hotspot is opened or a connection is made, and null again after a destroy
     * answer or onDestroy. It is volatile because OpenTask and ConnectTask write it from worker
     * threads while the main thread reads it.
     */
    private volatile Transporter transporter = null;
    private LocalBinder binder = null;
    private ConnectListener connectListener = null;
    private WifiListener wifiListener = null;
    private TransferListener transferListener = null;
    /**
     * Created in onCreate. onDestroy removes its pending messages and then sets it to null.
     */
    private ServiceHandler handler = null;

    private ApReceiver apReceiver = null;         // AP操作广播接收器
    private TransferReceiver transferReceiver = null;    // 文件传输广播接收器
    /**
     * Set in onStartCommand and cleared in ConnectTask.onReceive.
     */
    private ConnectTask connectReceiver = null;          // 连接广播接收器
    private OpenTask openTask = null;


    /**
     * The binder is built once per service instance, so every bind returns the same object.
     */
    public HotSpotService() {
        binder = new LocalBinder();
    }

    /**
     * The handler and logger are set up before ApReceiver is registered. This handler is also the
     * one that the transporters built later by OpenTask and ConnectTask receive.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        handler = new ServiceHandler(Looper.getMainLooper(), this);
        logger = new AnalyticsLogger(this);

        apReceiver = new ApReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_OPEN_WIFI_ANS);
        filter.addAction(ACTION_CONNECT_WIFI_RET);
        filter.addAction(ACTION_DESTROY_ANS);
        filter.addAction(ACTION_DESTROY_START);
        addReceiver(apReceiver, filter);
    }

    /**
     * Destroys any transporter and removes pending handler messages, so no handle* method runs
     * against a torn-down service. Then it unregisters ApReceiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (transporter != null) {
            transporter.destroy();
        }
        transporter = null;
        handler.removeCallbacksAndMessages(null);
        handler = null;
        removeReceiver(apReceiver);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean isReady() {
        // True only when a transporter has a peer host. It is false before a connection, after a
        // destroy answer and after onDestroy.
        return transporter != null && transporter.peerHost != null;
    }

    /**
     * 获取本端名称
     */
    public String getTransportName() {
        // Null when there is no transporter.
        return transporter != null ? transporter.getUserName() : null;
    }

    /**
     * 分享列表
     */
    public List<FileTransportInfo> getTransferList() {
        // Returns a new empty list when there is no transporter, so callers never get null.
        // Otherwise it returns whatever list the transporter gives, which is the list that
        // TransferListener positions refer to.
        return (transporter == null ? new ArrayList<FileTransportInfo>() : transporter.getTransports());
    }

    /**
     * 资源服务器地址
     */
    public String getServerUrl() {
        // The host is the peer host setting. The port comes from the transporter, or is 7590 when
        // there is none.
        return "http://" + getString(R.string.peer_host) + ":" + (transporter == null ? 7590 : transporter.getPort());
    }

    /**
     * 设置WIFI监听器
     */
    public void setWifiListener(WifiListener listener) {
        // Receiver branches check for null before calling this listener, so passing null turns off
        // its callbacks.
        wifiListener = listener;
    }

    /**
     * 设置分享进度监听器
     */
    public void setTransferListener(TransferListener listener) {
        // Passing null also makes ServiceHandler drop every message until a listener is set again.
        transferListener = listener;
    }

    /**
     * 设置连接进度监听
     */
    public void setConnectListener(ConnectListener listener) {
        this.connectListener = listener;
    }

    /**
     * 文件传输广播过滤器
     */
    private static IntentFilter createTransferFilter() {
        // Registered only after a successful connection, by ApReceiver or by ConnectTask.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SEND_FILE_ANS);
        filter.addAction(ACTION_SEND_FILE_RESULT);
        filter.addAction(ACTION_RECEIVE_FILE_RESULT);
        filter.addAction(ACTION_RECEIVE_FILE_ANS);
        filter.addAction(ACTION_INSTRUCTION_RET);
        filter.addAction(ACTION_INSTRUCTION_ANS);
        return filter;
    }

    // --------------------------------------------------------------------------------------------------------------
    // Request Service

    /**
     * 连接热点
     */
    public static void connectWifi(Context context, String ssid, String bssid, String tag) {
        // Clears tasks still queued on WifiRestorer.executor. Then it starts the service with the
        // target and this user's saved name and head position from UserPrefs, which onStartCommand
        // turns into a ConnectTask.
        WifiRestorer.executor.getQueue().clear();
        final UserPrefs prefs = new UserPrefs();
        Intent intent = new Intent(context, HotSpotService.class);
        intent.setAction(ACTION_CONNECT_WIFI);
        intent.putExtra(EXTRA_SSID, ssid);
        intent.putExtra(EXTRA_BSSID, bssid);
        intent.putExtra(EXTRA_NAME_KEY, prefs.getUserName());
        intent.putExtra(EXTRA_HEAD_KEY, prefs.getUserHeadPosition());
        intent.putExtra(EXTRA_TYPE, tag);
        context.startService(intent);
    }

    /**
     * 打开热点
     */
    public static void openWifi(Context context, String name, int head) {
        // The executor queue is cleared here and again in onStartCommand, so a newly queued
        // OpenTask does not wait behind older queued tasks.
        WifiRestorer.executor.getQueue().clear();
        Intent intent = new Intent(context, HotSpotService.class);
        intent.setAction(ACTION_OPEN_WIFI);
        intent.putExtra(EXTRA_HEAD, head);
        intent.putExtra(EXTRA_NAME, name);
        context.startService(intent);
    }

    /**
     * 发送文件列表
     */
    public static void sendFiles(Context context, ArrayList<? extends FileInfo> files) {
        // The list goes out under EXTRA_FILE. With no transporter, onStartCommand returns the same
        // list as a failed ACTION_SEND_FILE_ANS, which TransferReceiver can only log because
        // findFileIndex returns -1.
        assert files != null;
        Intent intent = new Intent(context, HotSpotService.class);
        intent.setAction(ACTION_SEND_FILE);
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_FILE, files);
        intent.putExtras(extras);
        context.startService(intent);
    }

    /**
     * 发送命令
     */
    public static void sendInstruction(Context context, FileInstruction instruction) {
        // Answered by transporter.handleInstruction with ACTION_INSTRUCTION_ANS. When there is no
        // transporter, a failed ACTION_INSTRUCTION_ANS carrying the same instruction is sent
        // instead.
        Intent intent = new Intent(context, HotSpotService.class);
        intent.setAction(ACTION_INSTRUCTION);
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_FILE, instruction);
        intent.putExtras(extras);
        context.startService(intent);
    }

    /**
     * 停止服务
     */
    public static void destroy(Context context) {
        // Notifier state is reset at once, before the service acts. Listeners hear about the
        // teardown later, through ACTION_DESTROY_START and ACTION_DESTROY_ANS in ApReceiver.
        HotspotNotifier.getInstance().setApStatus(ApStatus.FAILED);
        HotspotNotifier.getInstance().setShowGuide(false);
        WifiRestorer.executor.getQueue().clear();
        Intent intent = new Intent(context, HotSpotService.class);
        intent.setAction(ACTION_DESTROY);
        context.startService(intent);
    }

    public static void restore(Context context) {
        Intent intent = new Intent(context, HotSpotService.class);
        intent.setAction(ACTION_RESTORE);
        context.startService(intent);
    }

    // --------------------------------------------------------------------------------------------------------------
    // 开始服务
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every path returns START_STICKY, so the system may restart the service with a null
        // intent; this check covers that case.
        if (intent == null)
            return START_STICKY;
        // 处理连接指令
        final String action = intent.getAction();
        if (action == null) {
            return START_STICKY;
        }
        logger.logTransportEvent("TR_INSTRUCTION", action);
        if (ACTION_OPEN_WIFI.equals(action)) {
            final String name = intent.getStringExtra(EXTRA_NAME);
            // A missing head extra becomes -1 here, while the connect branch defaults it to 0.
            final int head = intent.getIntExtra(EXTRA_HEAD, -1);
            WifiRestorer.executor.getQueue().clear();
            // The open runs on the executor, so onStartCommand returns on the main thread without
            // waiting for the hotspot to come up.
            WifiRestorer.executor.execute(new OpenTask(name, head, action));
        } else if (ACTION_CONNECT_WIFI.equals(action)) {
            // While one connect attempt is still waiting for its answer, a second request is
            // dropped: a rejection on the same action would be taken as the pending attempt's answer.
            if (connectReceiver != null) { // 已存在连接请求。
                logger.logErrorDetail(getClass().getName(), "onStartCommand", action, "busy");
                return START_STICKY;
            }
            final String ssid = intent.getStringExtra(EXTRA_SSID);
            final String bssid = intent.getStringExtra(EXTRA_BSSID);
            final String name = intent.getStringExtra(EXTRA_NAME_KEY);
            final String tag = intent.getStringExtra(EXTRA_TYPE);
            final int head = intent.getIntExtra(EXTRA_HEAD_KEY, 0);

            // 连接热点
            connectReceiver = new ConnectTask(ssid, bssid, name, head, tag);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_CONNECT_WIFI_ANS);
            addReceiver(connectReceiver, filter);
            new Thread(connectReceiver).start();
        } else if (ACTION_SEND_FILE.equals(action)) { // 发送文件
            // With a transporter present, the files are handed to it directly. Without one, the
            // list comes back as a failed answer.
            final ArrayList<FileInfo> files = (ArrayList<FileInfo>) intent.getSerializableExtra(EXTRA_FILE);
            if (transporter == null) {
                sendResultBroadcast(ACTION_SEND_FILE_ANS, STATUS_FAIL, files, this);
            } else {
                transporter.sendFiles(files);
            }
        } else if (ACTION_INSTRUCTION.equals(action)) { // 发送指令
            final FileInstruction instruction = (FileInstruction) intent.getSerializableExtra(EXTRA_FILE);
            if (transporter == null) {
                sendResultBroadcast(ACTION_INSTRUCTION_ANS, STATUS_FAIL, instruction, this);
            } else {
                transporter.handleInstruction(instruction, ACTION_INSTRUCTION_ANS);
            }
        } else if (ACTION_DESTROY.equals(action)) {
            // Only a running transporter is destroyed. The field itself is cleared later, when
            // ApReceiver handles ACTION_DESTROY_ANS.
            if (transporter != null && transporter.isRunning()) {
                transporter.destroy();
            }
        } else if (ACTION_RESTORE.equals(action)) {    // 恢复网络标志
            WifiRestorer.restoreAndRelease();
        }
        return START_STICKY;
    }

    // --------------------------------------------------------------------------------------------------------------

    /**
     * 注册广播接收器
     */
    private void addReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    /**
     * 移除广播接收器
     */
    private void removeReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * 获取文件在列表中的位置
     */
    private int findFileIndex(FileInfo file) {
        // Returns -1 when there is no transporter, which is the same value every caller treats as
        // an unknown file.
        return transporter == null ? -1 : transporter.indexOf(file);
    }

    /**
     * 处理文件列表发送失败
     */
    private void handleSendFail(Message msg) {
        // msg.obj carries the FileInfo that failed, and it is reported as a false onFileResult at
        // its list position.
        FileInfo fileInfo = (FileInfo) msg.obj;
        int index = findFileIndex(fileInfo);
        if (-1 == index) {
            logger.logErrorDetail(getClass().getName(), "onReceive", fileInfo.fullFileName, ACTION_SEND_FILE_RESULT + "_FAIL");
            return;
        }
        transferListener.onFileResult(index, false);
    }

    /**
     * 处理文件列表发送成功
     */
    private void handleSendSuccess(Message msg) {
        // Mirror of handleSendFail, reporting true for the file carried in msg.obj.
        FileInfo fileInfo = (FileInfo) msg.obj;
        int index = findFileIndex(fileInfo);
        if (-1 == index) {
            logger.logErrorDetail(getClass().getName(), "onReceive", fileInfo.fullFileName, ACTION_SEND_FILE_RESULT + "_SUCC");
            return;
        }
        transferListener.onFileResult(index, true);
    }

    /**
     * 处理文件发送进度
     */
    private void handleProgress(Message msg) {
        // msg.arg1 is given to the first entry still in flight, meaning its percent is between 0
        // and 99. For example, percents [100, 100, 40, -1] give index 2. If no entry qualifies,
        // index ends equal to the list size and only a log entry is written.
        int progress = msg.arg1;
        List<FileTransportInfo> infos = transporter.getTransports();
        int index = 0;
        for (int i = 0; i < infos.size(); i++) {
            FileTransportInfo info = infos.get(i);
            if (info.getPercent() >= 0 && info.getPercent() < 100) {
                transferListener.onTransferProgress(index, progress);
                break;
            }
            index++;
        }
        if (index == infos.size()) {
            logger.logErrorDetail(getClass().getName(), "onReceive", progress + "", ACTION_SEND_FILE_RESULT + "_PROGS");
        }
    }

    /**
     * 处理文件接收完成
     */
    private void handleReceiveDone(Message msg) {
        FileInfo fileInfo = (FileInfo) msg.obj;
        int index = findFileIndex(fileInfo);
        if (-1 == index) {
            logger.logErrorDetail(getClass().getName(), "onReceive", fileInfo.fullFileName, ACTION_RECEIVE_FILE_RESULT);
            return;
        }
        // The index from findFileIndex is reused on getTransferList, which relies on both reading
        // the same transporter list.
        List<FileTransportInfo> transportInfos = getTransferList();
        FileTransportInfo transportInfo = transportInfos.get(index);
        transferListener.onFileFinished(index, true);
        // Logs speed in bytes per second as fileSize * 1000 / elapsed milliseconds; for example,
        // 5,000,000 bytes in 2,000 ms logs 2500000. The 1000L keeps the product in long
        // arithmetic, and an elapsed time of zero or less skips the log.
        if (transportInfo.getElapsedMillis() > 0) {
            logger.logTransportEvent("TR_SPEED", transportInfo.fileInfo.fileSize * 1000L / transportInfo.getElapsedMillis() + "");
        }
        logger.logTransportSuccess(transportInfo.getSavePath(), transporter.getPeerBssid(), transporter.resolveMacAddress(), fileInfo.getExtFileName());
    }

    /**
     * 处理传输指令
     */
    private void handleInstruction(Message msg) {
        FileInfo fileInfo = (FileInfo) msg.obj;
        // ACTION_CANCEL is sent back through the service for this file before the file is marked
        // as a failed finish; ACTION_INSTRUCTION_RET maps it to a failed result.
        sendInstruction(this, new FileInstruction(fileInfo, FileInstruction.ACTION_CANCEL));
        // The lookup comes after the cancel request has been started. An unknown file is logged
        // and gets no failed finish.
        int index = findFileIndex(fileInfo);
        if (-1 == index) {
            logger.logErrorDetail(getClass().getName(), "onReceive", fileInfo.fullFileName, ACTION_RECEIVE_FILE_RESULT);
            return;
        }
        transferListener.onFileFinished(index, false);
    }

    /**
     * 处理文件暂停消息
     */
    private void handlePause(Message msg) {
        int totalProgress = msg.arg1; // 文件传输进度(即总进度)
        // Uses the same first-in-flight search as handleProgress, but is guarded against a missing
        // transporter. It reports msg.arg1 as the total progress through onProgressUpdate.
        if (transporter != null) {
            List<FileTransportInfo> infos = transporter.getTransports();
            int index = 0;
            for (int i = 0; i < infos.size(); i++) {
                FileTransportInfo info = infos.get(i);
                if (info.getPercent() >= 0 && info.getPercent() < 100) {
                    transferListener.onProgressUpdate(index, totalProgress);
                    break;
                }
                index++;
            }
        }
    }

    /**
     * 处理发送列表
     */
    private void handleSendList(Message msg) {
        // The posted list is added to the transporter first. notify then wakes one thread waiting
        // on that same list object, so a thread that posted the list and waits on it resumes only
        // after the list is in place. Calling notify requires holding the object's monitor, hence
        // the synchronized block.
        transporter.addTransports((ArrayList<FileTransportInfo>) msg.obj);
        synchronized (msg.obj) {
            msg.obj.notify();
        }
        transferListener.onTransferListChanged((ArrayList<FileTransportInfo>) msg.obj);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (transporter != null) {
            transporter.release();
        }
        HotspotNotifier.getInstance().release();
        stopSelf();
    }
}
