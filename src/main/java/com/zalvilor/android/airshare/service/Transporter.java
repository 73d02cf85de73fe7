/*
 * Runs one side of a two-device file share over HTTP. It starts a local ShareHttpServer on the
 * first port that binds, opens a session with a peer through a hello, and keeps the link alive
 * with periodic heart beats. It posts file lists and cancel instructions to the peer, and answers
 * the same calls from the peer through the TransferCallback methods. Every outgoing request goes
 * through postRequest, and all but the bye request run on one send thread, so hello, beats and
 * file posts never overlap; receives run on a second single thread. The peer's host, port, BSSID,
 * user name and id live in volatile fields that every disconnect path clears together, and the
 * transports list is shared with TransferStatusSync and the handler.
 */
package com.zalvilor.android.airshare.service;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.zalvilor.android.airshare.bean.CompatibleFileInfo;
import com.zalvilor.android.airshare.bean.FileInfo;
import com.zalvilor.android.airshare.bean.FileInstruction;
import com.zalvilor.android.airshare.bean.TclHotSpot;
import com.zalvilor.android.airshare.bean.TransferProgress;
import com.zalvilor.android.airshare.config.StoragePaths;
import com.zalvilor.android.airshare.service.FileTransportInfo.Status;
import com.zalvilor.android.airshare.service.FileTransportInfo.Type;
import com.zalvilor.android.airshare.service.ShareHttpServer.HttpResult;
import com.zalvilor.android.airshare.utils.AnalyticsLogger;
import com.zalvilor.android.airshare.utils.FileUtils;
import com.zalvilor.android.airshare.utils.PrefsUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply onStart. The constructor binds the HTTP server and takes a Wi-Fi lock; destroy
 * releases the lock and the timer, and disconnect and release stop the server.
 */
public abstract class Transporter implements ShareHttpServer.TransferCallback {

    private static final int ONE_SECOND_MS = 1000; // 1s

    /**
     * One beat posts this device's info to the peer's heart-beat action and passes the reply data
     * to transportTracker. The scheduler reuses a single instance, so retriesLeft carries over
     * from one beat to the next.
     */
    class HeartBeatTask implements Runnable {

        final String host;

        final String payload;

        int port = -1;

        /**
         * Counts down on I/O failures. Starting from 3, the fourth failure in a row disconnects:
         * the checks see 3, 2, 1 and then 0, and 0 <= 0 triggers. Any OK reply sets it back to 3.
         */
        int retriesLeft = 3;

        public HeartBeatTask(String host, int peerPort, String data) {
            this.host = host;
            this.payload = data;
            this.port = peerPort;
        }

        public String getHost() {
            return this.host;
        }

        public int getPort() {
            return this.port;
        }

        @Override
        public void run() {
            sendHeartBeat();
        }

        /**
         * Sends one heart beat to the peer. After repeated failures the peer state is reset,
         * pending transfers are failed and the service is destroyed.
         */
        public void sendHeartBeat() {
            boolean isOk = true;
            try {
                String url = String.format("http://%1$s:%3$s/%2$s", this.host, ShareHttpServer.ACTION_HEART_BEAT, this.port);

                HttpResult r = postRequest(url, this.payload);

                // Any reply status other than STATUS_OK is a final failure. retriesLeft is set to
                // zero below, so the check after the catch disconnects on this same beat.
                if (r.status != ShareHttpServer.STATUS_OK) {
                    isOk = false;
                }

                if (isOk) {
                    this.retriesLeft = 3;
                    // The port that answered becomes the shared peerPort, which SerializedPostTask
                    // copies when it is created.
                    peerPort = port;

                    // get server data into local vars
                    transportTracker.parseBeatInfo(r.data);
                } else {
                    logger.logErrorDetail(this.getClass().getName(), "run", r.toString(), "Fail unexpected");
                    this.retriesLeft = 0;
                }
            } catch (ReadTimeOutException e) {
                // a read timeout is not counted as a failure
            } catch (IOException e) {
                // An I/O error leaves retriesLeft to be counted down by the post-decrement check
                // below.
                logger.logError(e, this.getClass().getName(), "run", "" + peerPort);
                e.printStackTrace();
                isOk = false;
            }

            // retriesLeft-- is evaluated only when isOk is false, so successful beats and read
            // timeouts never decrement it.
            if (!isOk && retriesLeft-- <= 0) { // disconnect
                peerHost = null;
                peerBssid = null;
                peerPort = 0;
                peerUserName = "";
                peerUserId = -1;
                // Only WAITING or TRANSPORTING entries are failed. The result broadcast uses the
                // receive or the send action according to the entry's type.
                for (int i = 0; i < transports.size(); i++) {
                    FileTransportInfo transportInfo = transports.get(i);
                    if (transportInfo.getStatus().equals(Status.WAITING) || transportInfo.getStatus().equals(Status.TRANSPORTING)) {
                        transportInfo.setStatus(Status.FAILED);
                        if (transportInfo.getType().equals(Type.RECEIVE)) {
                            HotSpotService.sendResultBroadcast(HotSpotService.ACTION_RECEIVE_FILE_RESULT, HotSpotService.STATUS_FAIL, transportInfo.fileInfo, context);
                        } else {
                            HotSpotService.sendResultBroadcast(HotSpotService.ACTION_SEND_FILE_RESULT, HotSpotService.STATUS_FAIL, transportInfo.fileInfo, context);
                        }
                    }
                }
                // The peer fields are cleared before the service is destroyed, so posts created
                // afterwards find no peer and fail at once.
                HotSpotService.destroy(context);
            }
        }
    }

    /**
     * A TimerTask that fires every TIMER_PERIOD_MS and only decides whether to queue the shared
     * HeartBeatTask. The beat itself runs on sendExecutor, never on the Timer thread.
     */
    class HeartBeatScheduler extends TimerTask {

        String host;

        String payload;

        int port = -1;

        HeartBeatTask task;

        int retriesLeft = 3;

        public HeartBeatScheduler(String host, int peerPort, String data) {
            this.host = host;
            this.payload = data;
            this.port = peerPort;
            // Created once per scheduler, so the task's retry counter persists across timer ticks.
            task = new HeartBeatTask(host, this.port, this.payload);
        }

        public String getHost() {
            return this.host;
        }

        public int getPort() {
            return this.port;
        }

        @Override
        public void run() {
            // isIdle is true only when neither executor has a running thread. Beats are
            // therefore skipped while any send or receive task runs, and a queued beat waits
            // behind send tasks on the single send thread.
            if (isIdle()) {
                sendExecutor.execute(task);
            }

        }
    }

    /**
     * Opens a session by posting this device's info to the peer's hello action. It moves through
     * the ports that nextPort produces when connections fail.
     */
    class HelloTask implements Runnable {

        final String host;

        final String payload;

        int port = -1;

        public HelloTask(String host, String data) {
            this.host = host;
            this.payload = data;
            // Zero is a seed: the first nextPort call turns it into SHARE_PORT.
            this.port = 0;
        }

        public String getHost() {
            return this.host;
        }

        public int getPort() {
            return this.port;
        }

        @Override
        public void run() {
            sendHello();
        }

        /**
         * Sends a hello message, trying further ports on failure, and starts the heart beat timer if successful.
         */
        public void sendHello() {
            boolean isOk = false;
            int failCode = HotSpotService.ConnectListener.CONNECT_FAILED;
            int nbrAttempts = 3;

            // cannot stack multiple connections
            if (helloDone) {
                // helloDone is set after the first accepted hello and is not reset anywhere shown,
                // so later HelloTask runs return here at once.
                return;
            }

            HttpResult result;
            int i;
            // Ports tried are nextPort(0) = 7950, then 15900. The next value, 23850, is not below
            // MAX_PORT (16000), so at most two ports are probed.
            port = nextPort(port);
            // i counts the attempts left on the current port. The loop ends on a reply, when
            // attempts run out without a port change, or when the port reaches MAX_PORT.
            for (i = nbrAttempts; i > 0 && port < MAX_PORT; ) {
                try {
                    String url = String.format("http://%1$s:%3$s/%2$s", this.host, ShareHttpServer.ACTION_HELLO, this.port);

                    result = postRequest(url, this.payload);

                    // A reply whose status is not 0 is final. No other port is tried, the heart
                    // beat is stopped, and the failure broadcast carries CONNECT_REFUSED instead of
                    // CONNECT_FAILED.
                    isOk = (result.status == ShareHttpServer.STATUS_OK);
                    if (isOk) {
                        helloDone = true;
                        peerPort = port;
                        break;
                    }
                    i = nbrAttempts;
                    failCode = HotSpotService.ConnectListener.CONNECT_REFUSED;

                    if (heartBeatTimer != null) {
                        heartBeatTimer.cancel();
                        heartBeatTimer = null;
                        heartBeatScheduler = null;
                    }

                    break;

                } catch (ReadTimeOutException e) {
                    // A read timeout uses up one attempt on the same port without moving on, so
                    // three in a row end the loop with isOk false. This catch must come before the
                    // IOException catch, because ReadTimeOutException is an IOException.
                    e.printStackTrace();
                    i--;
                } catch (IOException e) {
                    // A refused connection gets three tries per port. When --i reaches 0, the next
                    // port is chosen and i is reset to 3.
                    if (e instanceof ConnectException
                            || e.getMessage() != null && e.getMessage().contains("failed to connect to")) {
                        if (--i == 0) {
                            port = nextPort(port);
                            i = 3;
                        }
                    } else {
                        // Other I/O errors wait one second between tries. After the third one, the
                        // next port gets a single attempt (i = 1).
                        logger.logError(e, this.getClass().getName(), "run", "" + peerPort);
                        e.printStackTrace();
                        if (--i > 0) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ie) {
                                Thread.currentThread().interrupt();
                            }
                        } else {
                            port = nextPort(port);
                            i = 1;
                        }
                        continue;
                    }
                }
            }

            // The failure broadcast carries failCode. That is CONNECT_FAILED unless a peer replied
            // with a non-OK status.
            if (!isOk) { // disconnect
                peerHost = null;
                peerBssid = null;
                peerPort = 0;
                peerUserName = "";
                peerUserId = -1;
                HotSpotService.sendResultBroadcast(HotSpotService.ACTION_CONNECT_WIFI_ANS, HotSpotService.STATUS_FAIL, failCode, context);
                if (heartBeatTimer != null) {
                    heartBeatTimer.cancel();
                    heartBeatTimer = null;
                    heartBeatScheduler = null;
                }
            } else {
                // The beat targets the stored peerHost, not this.host, and the peerPort that just
                // answered.
                startHeartBeat(peerHost, peerPort);

                HotSpotService.sendStatusBroadcast(HotSpotService.ACTION_CONNECT_WIFI_ANS, HotSpotService.STATUS_SUCC, context);
            }
            // Clearing helloTask lets startHello queue a new attempt, which still requires
            // peerPort to be 0.
            helloTask = null;
        }
    }

    /**
     * Creates receive tasks for the offered files and starts those that fit into the free space.
     **/
    private class ReceiveFilesTask implements Runnable {

        /**
         * The offered files, in the order their tasks are listed and queued.
         */
        List<FileInfo> files;

        /**
         * Free bytes measured once in checkAndAddFiles. Each file is compared with this same
         * figure, and it is not reduced as files are accepted.
         */
        long freeSpace;

        public ReceiveFilesTask(List<FileInfo> files, long freeSpace) {
            this.files = files;
            this.freeSpace = freeSpace;
        }

        @Override
        public void run() {
            FileReceiveTask task;
            List<FileReceiveTask> backgroundReceiving = new ArrayList<>();
            Message m = null;
            boolean isFirst = true;

            for (FileInfo info : files) {
                // Each task saves into the share directory and gets the peer fields as they are
                // read now, so a later change of peer does not reach tasks already built.
                task = new FileReceiveTask(handler, info, new File(StoragePaths.getShareDir()),
                        peerHost, peerPort, context, peerUserName, peerUserId);

                // A file is refused when its size is at least the free space. The task is still
                // listed, marked FAILED, and the handler gets MSG_NO_SPACE with its FileInfo.
                if (info.fileSize >= freeSpace) {
                    task.setStatus(FileTransportInfo.Status.FAILED);
                    m = Message.obtain();
                    m.what = HotSpotService.MSG_NO_SPACE;
                    m.obj = info;
                    handler.sendMessage(m);
                }

                // Only the first task is created with paused set to true; all later ones start
                // unpaused.
                task.setPaused(isFirst);
                backgroundReceiving.add(task);
                isFirst = false;
            }

            m = Message.obtain();
            m.what = HotSpotService.MSG_SEND_LIST;
            m.obj = backgroundReceiving;
            handler.sendMessage(m);
            // MSG_SEND_LIST hands the new tasks to the handler and MSG_PAUSE_FILE follows it. Tasks
            // then run one at a time in list order on the single receive thread.
            handler.sendEmptyMessage(HotSpotService.MSG_PAUSE_FILE);

            // Failed tasks get a STATUS_FAIL answer and are never executed. The others get a
            // success answer, take the tracker as listener, and queue on the single receive
            // thread.
            for (int i = 0; i < backgroundReceiving.size(); i++) {
                FileReceiveTask t = backgroundReceiving.get(i);
                FileInfo peerInfo = t.fileInfo;

                if (t.getStatus().equals(FileTransportInfo.Status.FAILED)) {
                    HotSpotService.sendResultBroadcast(HotSpotService.ACTION_RECEIVE_FILE_ANS, HotSpotService.STATUS_FAIL, peerInfo, context);
                } else {
                    HotSpotService.sendResultBroadcast(HotSpotService.ACTION_RECEIVE_FILE_ANS, HotSpotService.STATUS_SUCC, peerInfo, context);
                    t.setListener(transportTracker);
                    receiveExecutor.execute(t);
                }
            }
        }
    }

    /**
     * Posts a serialized object to the peer over HTTP and broadcasts the result.
     **/
    private class SerializedPostTask implements Runnable {

        /**
         * Must be Serializable. Its simple class name becomes the last path segment of the URL.
         */
        protected Serializable body = null;

        /**
         * The broadcast action used for both the success and the failure result.
         */
        protected String successAction = null;

        /**
         * The server action placed before the body type in the URL path.
         */
        protected String operation = null;

        /**
         * Peer address taken when the task is created
         **/
        private String host;

        private int port;

        public SerializedPostTask(Serializable body, String successAction, String operation) {
            this.body = body;
            this.successAction = successAction;
            this.operation = operation;
            // The peer address is copied at construction, so the post goes to the peer known when
            // it was created, even if the fields change before it runs.
            this.port = Transporter.this.peerPort;
            this.host = Transporter.this.peerHost;
        }

        @Override
        public void run() {
            // n = 3 gives three attempts. The loop decrements before the body, so the first pass
            // sees n = 2 and does not sleep, while the second and third see 1 and 0 and sleep 3 s
            // first.
            int n = 3;
            // A port of 0 or a null host means there is no peer, so the task fails at once without
            // sending any request.
            if (this.port == 0 || this.host == null) {
                HotSpotService.sendResultBroadcast(this.successAction, HotSpotService.STATUS_FAIL, this.body, context);
                logger.logErrorDetail(this.getClass().getName(), "run", this.body.toString(), this.operation);
                return;
            }

            String encodedData = null;
            try {
                // The body is Java-serialized and then Base64-encoded. postRequest URL-encodes
                // this text again before sending it.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(this.body);
                encodedData = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
            } catch (IOException e) {
                e.printStackTrace();
                logger.logError(e, this.getClass().getName(), "run", body.toString());
                HotSpotService.sendResultBroadcast(this.successAction, HotSpotService.STATUS_FAIL, this.body, context);
                return;
            }

            String bodyType = this.body.getClass().getSimpleName();
            // The path is the operation followed by the body type, so a FileInstruction body gives
            // a URL ending in the operation and then /FileInstruction.
            String url = String.format("http://%1$s:%3$s/%4$s/%2$s", this.host, bodyType, this.port, this.operation);
            while (n-- > 0) {
                try {
                    if (n < 2) {
                        Thread.sleep(3000);
                    }

                    HttpResult r = postRequest(url, encodedData);

                    if (r.status == ShareHttpServer.STATUS_OK) {
                        // Subclasses that broadcast their own success return true from
                        // reportsOwnSuccess to suppress this broadcast.
                        if (!reportsOwnSuccess()) {
                            HotSpotService.sendResultBroadcast(this.successAction, HotSpotService.STATUS_SUCC, this.body, context);
                        }
                        return;
                    }

                    else {
                        // A non-OK reply ends the task without a retry. If handleResponse returns
                        // true, the subclass has already reported the outcome.
                        if (!handleResponse(r))
                            HotSpotService.sendResultBroadcast(this.successAction, HotSpotService.STATUS_FAIL, this.body, context);
                        return;
                    }
                } catch (ConnectException e) {
                    // A refused connection gets at most two attempts. On the second pass n is 1,
                    // so (n - 1) == 0 hands the error to handleException and returns.
                    logger.logError(e, this.getClass().getName(), "run", body.toString());
                    e.printStackTrace();
                    if ((n - 1) == 0) {
                        if (!handleException(e))
                            HotSpotService.sendResultBroadcast(this.successAction, HotSpotService.STATUS_FAIL, this.body, context);
                        return;
                    }
                } catch (java.io.EOFException err) {
                    // An EOF while reading the reply is final on its first occurrence.
                    logger.logError(err, this.getClass().getName(), "run", body.toString());
                    if (!handleException(err))
                        HotSpotService.sendResultBroadcast(this.successAction, HotSpotService.STATUS_FAIL, this.body, context);
                    return;
                } catch (IOException e) {
                    // ReadTimeOutException also lands here, since it is an IOException but neither
                    // a ConnectException nor an EOFException.
                    e.printStackTrace();
                    logger.logError(e, this.getClass().getName(), "run", body.toString());
                    // Other I/O errors go on to the next try; only the last attempt is passed to
                    // handleException.
                    if (n == 0 && !handleException(e))
                        HotSpotService.sendResultBroadcast(this.successAction, HotSpotService.STATUS_FAIL, this.body, context);
                } catch (InterruptedException err) {
                    // Restores the interrupt flag and stops without broadcasting any result.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        /**
         * Hook: return true when the subclass broadcasts success itself.
         */
        protected boolean reportsOwnSuccess() {
            return false;
        }

        /**
         * Hook for non-OK replies. Returning true means the subclass has reported the outcome, so
         * no default failure broadcast is sent.
         */
        protected boolean handleResponse(HttpResult r) {
            return false;
        }

        /**
         * Hook for the final I/O error. Returning true suppresses the default failure broadcast.
         */
        protected boolean handleException(Exception e) {
            return false;
        }
    }

    /**
     * Sends a list of files to the peer and marks them failed when the peer refuses them.
     **/
    private class SendFileTask extends SerializedPostTask {

        /**
         * The transport entries for the files in body. They go to the handler so they can be
         * registered before the list is posted.
         */
        List<FileTransportInfo> newRequests;

        public SendFileTask(ArrayList<FileInfo> body, List<FileTransportInfo> transportInfos) {

            super(body, HotSpotService.ACTION_SEND_FILE_ANS, ShareHttpServer.ACTION_NEW_FILE_SEND);
            newRequests = transportInfos;
        }

        /**
         * synchronized locks only this task instance, not the transports list.
         */
        @Override
        public synchronized void run() {
            // size before the new transports are added
            int preSetTaskSize = transports.size();

            // The handler, not this thread, registers the new entries. The post waits for that so
            // the entries are already in transports when the peer is told about the files.
            Message m = Message.obtain();
            m.what = HotSpotService.MSG_SEND_LIST;
            m.obj = newRequests;
            handler.sendMessage(m);

            // wait until the handler has added the new transports, if there are any
            while (!newRequests.isEmpty() && preSetTaskSize == transports.size()) {
                synchronized (newRequests) {
                    try {
                        // wait(1000) polls once a second even if nothing calls notify on
                        // newRequests. The loop ends as soon as the size of transports changes,
                        // whatever caused the change.
                        newRequests.wait(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }

            super.run();
        }

        @Override
        protected boolean handleResponse(HttpResult r) {
            // STATUS_NO_SPACE fails only the files larger than the peer's reported free space. Any
            // other non-zero status fails every file in the request. The retry count holds the
            // status as a marker.
            if (r.status == ShareHttpServer.STATUS_NO_SPACE) {
                failOversized(ShareHttpServer.STATUS_NO_SPACE, r.data);
            } else {
                failAll(ShareHttpServer.STATUS_ERROR);
            }
            // After the failures are marked, the answer is still broadcast as STATUS_SUCC.
            // Returning true stops run from sending the default failure broadcast.
            HotSpotService.sendResultBroadcast(this.successAction, HotSpotService.STATUS_SUCC, this.body, context);
            return true;
        }

        @Override
        protected boolean handleException(Exception e) {

            // A read timeout returns false, so run sends the plain failure broadcast and the
            // entries keep their status.
            if (e instanceof ReadTimeOutException) {
                return false;
            }

            // Any other exception marks every file in the request FAILED.
            failAll(ShareHttpServer.STATUS_ERROR);

            HotSpotService.sendResultBroadcast(this.successAction, HotSpotService.STATUS_SUCC, this.body, context);
            return true;
        }

        /**
         * Compares each file in body with every entry using FileInfo.equals, so each matching
         * entry of any type is failed. The retry count is set to the status code.
         */
        private void failAll(int status) {
            @SuppressWarnings("unchecked")
            ArrayList<FileInfo> files = (ArrayList<FileInfo>) body;
            for (FileInfo file : files) {
                for (int i = 0; i < transports.size(); i++) {
                    FileTransportInfo t = transports.get(i);
                    if (t.fileInfo.equals(file)) {
                        t.setStatus(FileTransportInfo.Status.FAILED);
                        t.setRetryCount(status);
                    }
                }
            }
        }

        /**
         * Example: the peer reports 1000 free bytes, so a 1500-byte file is failed and a 1000-byte
         * file is left as it is. If the reply lacks the free-space key, nothing is marked.
         */
        private void failOversized(int status, JSONObject data) {

            long freeSpace = 0;
            try {
                freeSpace = data.getLong(ShareHttpServer.KEY_DATA_FREE_SPACE);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            @SuppressWarnings("unchecked")
            ArrayList<FileInfo> files = (ArrayList<FileInfo>) body;
            for (FileInfo file : files) {
                for (int i = 0; i < transports.size(); i++) {
                    FileTransportInfo t = transports.get(i);
                    if (t.fileInfo.equals(file) && t.fileInfo.fileSize > freeSpace) {
                        t.setStatus(FileTransportInfo.Status.FAILED);
                        t.setRetryCount(status);
                    }
                }
            }
        }

    }

    private static final String POST_METHOD = "POST";

    /**
     * Static, so one value is shared by all instances and threads. postRequest sets it to SHORT
     * after a success, and toggleTimeout moves it after timeouts and refusals.
     */
    private static int connectTimeout = Transporter.LONG_TIMEOUT_MS;

    public static final String CHARSET_NAME = "UTF-8";

    public static final int DEFAULT_FLAG = 0;

    private static String WIFI_LOCK_TAG = "WIFILOCK";

    public static AnalyticsLogger logger;

    public static final String SSID_PREFIX = "Hi Share_";

    /**
     * Also the step used by nextPort, so the candidate ports are 7950 and then 15900.
     */
    private final static int SHARE_PORT = 7950;

    private final static int TIMER_PERIOD_MS = 5000; // 5s

    private final static int LONG_TIMEOUT_MS = 15000; // 15s

    private final static int MEDIUM_TIMEOUT_MS = 5000; // 5s

    private final static int SHORT_TIMEOUT_MS = 3000; // 3s

    /**
     * Equals 16000; any port at or above it ends the search loops.
     */
    private final static int MAX_PORT = SHARE_PORT + 8050;

    /**
     * Set by HelloTask after an accepted hello; no shown code clears it.
     */
    boolean helloDone;

    protected Context context;

    /**
     * peerHost, peerBssid, peerPort, peerUserName and peerUserId describe the current peer. Every
     * disconnect path clears all five together, and a peerPort of 0 means there is no peer.
     */
    protected volatile String peerHost = null;

    /**
     * The local server port, advanced by the constructor until a bind succeeds. It is sent to the
     * peer in the hello and beat payloads.
     */
    private volatile int port = SHARE_PORT;

    private volatile String peerUserName = "";

    private volatile int peerUserId = -1;

    protected volatile String peerBssid = null;

    private volatile int peerPort = 0;

    protected final String localUserName;

    protected final int localUserId;

    /**
     * Shared by reference with TransferStatusSync. Entries are appended through addTransports and
     * never removed here, so indexes stored in hashToIndex stay valid.
     */
    private List<FileTransportInfo> transports = new ArrayList<>();

    /**
     * Maps FileInfo.hashCode to an entry's index. When two files share a hash code, only the later
     * index is kept.
     */
    private Map<Integer, Integer> hashToIndex = new HashMap<>();

    private volatile String macAddress;

    /**
     * A high-performance Wi-Fi lock, held from construction until destroy.
     */
    private WifiManager.WifiLock wifiLock = null;

    ShareHttpServer httpServer;

    /**
     * A single thread for hello, heart beats, file-list posts and cancel posts, so these run one
     * after another in the order they were submitted.
     */
    ExecutorService sendExecutor = Executors.newFixedThreadPool(1);

    /**
     * A single thread for file receive tasks, so receives run one at a time.
     */
    ExecutorService receiveExecutor = Executors.newFixedThreadPool(1);

    /**
     * Drives HeartBeatScheduler. It is replaced when the peer address changes, and cancelled on
     * hello failure or destroy.
     */
    private volatile Timer heartBeatTimer = null;

    private volatile HeartBeatScheduler heartBeatScheduler = null;

    /**
     * Non-null while a hello is queued or running; this stops startHello from queuing another.
     */
    private volatile HelloTask helloTask = null;

    private TransferStatusSync transportTracker = null;

    /**
     * Cleared by destroy and read through isRunning.
     */
    private boolean running = true;

    private Handler handler = null;

    /**
     * Throws the BindException when neither candidate port binds. If 7950 fails and then 15900
     * fails, nextPort gives 23850, which is above MAX_PORT, so the exception is rethrown.
     */
    Transporter(Handler handler, HotSpotService hotSpotService, String userName, int userId) throws IOException {

        context = hotSpotService.getApplicationContext();
        this.handler = handler;

        peerHost = null;

        localUserName = userName;
        localUserId = userId;

        String rootdir = context.getApplicationInfo().sourceDir;
        while (port < MAX_PORT) {
            // A new server object is built for each port tried.
            httpServer = new ShareHttpServer(this, rootdir, port, logger);
            try {
                httpServer.start(connectTimeout);
                break;
            } catch (BindException e) {
                logger.logError(e, this.getClass().getName(), "Transporter", "" + port);
                port = nextPort(port);
                if (port > MAX_PORT) {
                    throw e;
                }
            }
        }

        // The MAC is resolved before the Wi-Fi lock is taken. Below API 23, resolving it may
        // switch Wi-Fi on.
        macAddress = resolveMacAddress();

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, WIFI_LOCK_TAG);
        wifiLock.acquire();
        // The tracker gets the same transports list object, so entries added later are visible to
        // it.
        transportTracker = new TransferStatusSync(transports, this.handler);
    }

    abstract void onStart();

    public String getPeerBssid() {
        return this.peerBssid;
    }

    /**
     * Looks in this order: the cached field, the stored PHONE_MAC preference, then the Wi-Fi
     * manager below API 23 or the wlan0 interface from API 23. Build.SERIAL is the last fallback.
     * A value read from the device is cached in the field and in preferences.
     */
    protected String resolveMacAddress() {
        String useMac = null;

        if (this.macAddress != null) {
            useMac = this.macAddress;
        } else {
            Object mac = PrefsUtils.getValue("PHONE_MAC", null);

            if (mac != null) {
                useMac = mac.toString();
                this.macAddress = useMac;
            } else if (Build.VERSION.SDK_INT < 23) {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                WifiInfo info = wm.getConnectionInfo();
                // If no address can be read, Wi-Fi is switched on before the address is read
                // again.
                if (info == null || info.getMacAddress() == null) {
                    wm.setWifiEnabled(true);
                }

                this.macAddress = wm.getConnectionInfo().getMacAddress();

                PrefsUtils.putValue("PHONE_MAC", this.macAddress);
            } else {
                // Android M: read the address of the wlan0 interface
                try {
                    List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                    for (NetworkInterface networkInterface : interfaces) {
                        // Only the interface named wlan0 is used; all others are skipped.
                        if (!networkInterface.getName().equalsIgnoreCase("wlan0")) {
                            continue;
                        }
                        byte[] hardwareAddress = networkInterface.getHardwareAddress();
                        if (hardwareAddress == null) {
                            return "";
                        }

                        StringBuilder stringBuilder = new StringBuilder();
                        for (byte a : hardwareAddress) {
                            // Each byte becomes two upper-case hex digits and a colon; Formatter
                            // prints a Byte as unsigned, so -1 gives FF. The trailing colon is
                            // then removed, so {0x0A, 0x1B} gives 0A:1B.
                            stringBuilder.append(String.format("%02X:", a));
                        }
                        if (stringBuilder.length() > 0) {
                            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                        }
                        this.macAddress = stringBuilder.toString();

                        PrefsUtils.putValue("PHONE_MAC", this.macAddress);
                        break;
                    }

                } catch (Exception e) {
                    // Any failure while reading the interfaces leaves the field null, so the
                    // SERIAL fallback below applies.
                    this.macAddress = null;
                }
            }

            if (this.macAddress == null) {
                this.macAddress = Build.SERIAL;// use SERIAL
            }
            useMac = this.macAddress;
        }

        return useMac;
    }

    protected void setUser(String userName, int userId) {
        this.peerUserName = userName;
        this.peerUserId = userId;
    }

    public String getUserName() {
        return peerUserName;
    }

    /**
     * Builds one SEND entry per file but skips a file that already has a WAITING or TRANSPORTING
     * send with the same full name and send time. One SendFileTask is queued for the rest; the
     * handler registers their entries, and then the list is posted on the send thread.
     */
    public void sendFiles(List<FileInfo> fileInfos) {

        ArrayList<FileInfo> transInfos = new ArrayList<>();
        List<FileTransportInfo> newRequests = new ArrayList<>();
        FileTransportInfo fileTransportInfo;
        boolean isFirst = true;

        for (FileInfo item : fileInfos) {
            // The send time is reset before the duplicate check, so the comparison uses the new
            // value.
            item.resetSendTime();
            fileTransportInfo = new FileTransportInfo(item, Type.SEND, localUserName, localUserId);
            boolean needDefer = false;
            for (int i = 0; i < transports.size(); i++) {
                FileTransportInfo t = transports.get(i);
                if (t.getType() == Type.RECEIVE) {
                    continue;
                }
                if ((t.getStatus() == Status.WAITING || t.getStatus() == Status.TRANSPORTING)
                        && t.fileInfo.fullFileName.equals(fileTransportInfo.fileInfo.fullFileName)
                        && t.fileInfo.getSendTime() == fileTransportInfo.fileInfo.getSendTime()) {
                    needDefer = true;
                    break;
                }
            }

            if (!needDefer) {
                // Only the first accepted file is created paused.
                fileTransportInfo.setPaused(isFirst);
                newRequests.add(fileTransportInfo);
                // A CompatibleFileInfo is unwrapped for the list sent to the peer, while the
                // transport entry keeps the wrapper.
                if (item instanceof CompatibleFileInfo) {
                    CompatibleFileInfo info = (CompatibleFileInfo) item;
                    transInfos.add(info.getFileInfo());
                } else {
                    transInfos.add(item);
                }
                isFirst = false;
            }
        }
        // A SendFileTask is queued even when every file was skipped. With empty lists its wait is
        // skipped and it posts an empty list.
        SendFileTask sendFiles = new SendFileTask(transInfos, newRequests);
        sendExecutor.execute(sendFiles);
    }

    public void handleInstruction(final FileInstruction body, String action) {
        FileInfo fileInfo = body.fileInfo;
        SerializedPostTask task = null;
        boolean postBack = false;
        // ACTION_SEND and ACTION_RECEIVE post to the peer only when a matching local send or receive
        // was cancelled. Otherwise nothing is broadcast. ACTION_CANCEL is always forwarded.
        switch (body.instruction) {
            case FileInstruction.ACTION_SEND:
                if (cancelSend(fileInfo)) {
                    postBack = true;
                    task = new SerializedPostTask(body, action, ShareHttpServer.ACTION_CANCEL_FILE);
                }
                break;

            case FileInstruction.ACTION_RECEIVE:
                if (cancelReceive(fileInfo)) {
                    postBack = true;
                    task = new SerializedPostTask(body, action, ShareHttpServer.ACTION_CANCEL_FILE);
                }
                break;

            case FileInstruction.ACTION_CANCEL:
                postBack = true;
                task = new SerializedPostTask(body, action, ShareHttpServer.ACTION_CANCEL_FILE);
                break;

            default:
                // Unknown instruction codes get a failure broadcast, and nothing is posted.
                HotSpotService.sendResultBroadcast(HotSpotService.ACTION_INSTRUCTION_ANS, HotSpotService.STATUS_FAIL, body, context);
        }

        if (postBack && task != null) {
            sendExecutor.execute(task);
        }
    }

    /**
     * Cancels the first entry that is not a SEND, is not already CANCELED, and matches by equals
     * and send time. Returns false and logs when no entry matches.
     */
    private boolean cancelReceive(FileInfo fileInfo) {
        boolean notFound = true;

        for (int i = 0; i < transports.size(); i++) {
            FileTransportInfo t = transports.get(i);
            if (t.getType() != Type.SEND && !t.getStatus().equals(Status.CANCELED) && t.fileInfo.equals(fileInfo)
                    && t.fileInfo.getSendTime() == fileInfo.getSendTime()) {
                t.setStatus(Status.CANCELED);
                notFound = false;
                break;
            }
        }

        if (notFound) {
            logger.logErrorDetail(this.getClass().getName(), "cancelFileReceive", fileInfo.fullFileName, "");
            return false;
        }
        return true;
    }

    /**
     * Marks FAILED the first non-RECEIVE entry with the same full name and send time, whatever its
     * current status.
     */
    private boolean failSend(FileInfo fileInfo) {
        boolean notFound = true;

        for (int i = 0; i < transports.size(); i++) {
            FileTransportInfo t = transports.get(i);
            if (t.getType() != Type.RECEIVE && t.fileInfo.fullFileName.equals(fileInfo.fullFileName) && t.fileInfo.getSendTime() == fileInfo.getSendTime()) {
                t.setStatus(Status.FAILED);
                notFound = false;
                break;
            }
        }

        if (notFound) {
            logger.logErrorDetail(this.getClass().getName(), "failFileSend", fileInfo.fullFileName, "");
            return false;
        }
        return true;
    }

    /**
     * Unlike cancelReceive, this matches by equals only, not by send time, and also sets the
     * FileInfo's isCanceled flag.
     */
    private boolean cancelSend(FileInfo fileInfo) {
        boolean notFound = true;

        for (int i = 0; i < transports.size(); i++) {
            FileTransportInfo t = transports.get(i);
            if (t.getType() != Type.RECEIVE && !t.getStatus().equals(Status.CANCELED) && t.fileInfo.equals(fileInfo)) {
                t.fileInfo.isCanceled = true;
                t.setStatus(Status.CANCELED);
                notFound = false;
                break;
            }
        }

        if (notFound) {
            logger.logErrorDetail(this.getClass().getName(), "cancelFileSend", fileInfo.fullFileName, "");
            return false;
        }
        return true;
    }

    /**
     * Finds the first entry of any type with a matching full name and send time. A CANCELED match
     * throws with its own message. A WAITING, FINISHED or TRANSPORTING match is set to
     * TRANSPORTING and returned. Any other status is logged and ends in a FileNotFoundException
     * naming the URL, as does no match.
     */
    @Override
    public FileInfo findSendingFile(String url, long sendTime) throws FileNotFoundException {
        for (int i = 0; i < transports.size(); i++) {
            FileTransportInfo t = transports.get(i);
            if (t.fileInfo.fullFileName.equals(url) && t.fileInfo.getSendTime() == sendTime) {
                if (t.getStatus() == Status.CANCELED) {
                    throw new FileNotFoundException("File Already CANCELED");
                }
                if (t.getStatus() == Status.WAITING || t.getStatus() == Status.FINISHED || t.getStatus() == Status.TRANSPORTING) {
                    t.setStatus(Status.TRANSPORTING);
                    return t.fileInfo;
                }
                logger.logErrorDetail(this.getClass().getName(), "startToSendFile", url, t.getStatus().toString());
                break;
            }
        }
        throw new FileNotFoundException(url);
    }

    /**
     * The status code becomes the what value of an empty handler message.
     */
    @Override
    public void setStatus(int status) {
        handler.sendEmptyMessage(status);
    }

    /**
     * Codes 0, 1 and 2 run cancelReceive, cancelSend and failSend. The success broadcast is sent
     * even when no entry matched; any other code gets a failure broadcast.
     */
    @Override
    public void handleCancel(FileInstruction instruction) {
        FileInfo fileInfo = instruction.fileInfo;
        switch (instruction.instruction) {
            case 0:
                cancelReceive(fileInfo);
                HotSpotService.sendResultBroadcast(HotSpotService.ACTION_INSTRUCTION_RET, HotSpotService.STATUS_SUCC, instruction, context);
                break;
            case 1:
                cancelSend(fileInfo);
                HotSpotService.sendResultBroadcast(HotSpotService.ACTION_INSTRUCTION_RET, HotSpotService.STATUS_SUCC, instruction, context);
                break;
            case 2:
                failSend(fileInfo);
                HotSpotService.sendResultBroadcast(HotSpotService.ACTION_INSTRUCTION_RET, HotSpotService.STATUS_SUCC, instruction, context);
                break;
            default:
                HotSpotService.sendResultBroadcast(HotSpotService.ACTION_INSTRUCTION_RET, HotSpotService.STATUS_FAIL, instruction, context);
        }
    }

    /**
     * Returns the DHCP gateway of the current Wi-Fi connection as dotted text.
     */
    public static String getGatewayAddress(Context context, String bssid) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wm.getDhcpInfo();

        return intToIp(dhcpInfo.gateway);
    }

    /**
     * Takes the lowest byte first, so 0x0100A8C0 gives 192.168.0.1.
     */
    public static String intToIp(int i) {
        final StringBuffer ipAddressStringBuffer = new StringBuffer();
        ipAddressStringBuffer.append(i & 0xFF).append(".");
        ipAddressStringBuffer.append((i >> 8) & 0xFF).append(".");
        ipAddressStringBuffer.append((i >> 16) & 0xFF).append(".");
        ipAddressStringBuffer.append((i >> 24) & 0xFF);
        return ipAddressStringBuffer.toString();
    }

    /**
     * Appends each entry and records its index under its FileInfo hash code. SendFileTask.run
     * waits for the growth of transports that this causes.
     */
    public void addTransports(List<FileTransportInfo> newRequests) {
        for (FileTransportInfo i : newRequests) {
            transports.add(i);
            hashToIndex.put(i.fileInfo.hashCode(), transports.size() - 1);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<FileTransportInfo> getTransports() {
        return transports;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Marks pending WAITING or TRANSPORTING entries CANCELED but broadcasts them as failed
     * results. It does not stop the HTTP server or clear the peer fields; disconnect and release
     * do that.
     */
    void destroy() {
        running = false;
        if (wifiLock != null) {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
            wifiLock = null;
        }

        if (heartBeatTimer != null) {
            heartBeatTimer.cancel();
            heartBeatTimer = null;
        }

        for (int i = 0; i < transports.size(); i++) {
            FileTransportInfo transportInfo = transports.get(i);
            if (transportInfo.getStatus().equals(Status.WAITING) || transportInfo.getStatus().equals(Status.TRANSPORTING)) {
                transportInfo.setStatus(Status.CANCELED);
                if (transportInfo.getType().equals(Type.RECEIVE)) {
                    HotSpotService.sendResultBroadcast(HotSpotService.ACTION_RECEIVE_FILE_RESULT, HotSpotService.STATUS_FAIL, transportInfo.fileInfo, context);
                } else {
                    HotSpotService.sendResultBroadcast(HotSpotService.ACTION_SEND_FILE_RESULT, HotSpotService.STATUS_FAIL, transportInfo.fileInfo, context);
                }
            }
        }// reset all pending tasks on the queue to cancelled
        HotSpotService.sendStatusBroadcast(HotSpotService.ACTION_DESTROY_START, HotSpotService.STATUS_SUCC, context);
    }

    /**
     * Adds SHARE_PORT, so starting from 0 the sequence is 7950, then 15900, then 23850.
     */
    private int nextPort(int p) {
        return p + SHARE_PORT;
    }

    /**
     * Posts the URL-encoded string to the given URL and parses the reply.
     *
     * @param urlString target URL
     * @param string    request body
     * @return parsed reply
     * @throws IOException on connection problems, timeouts or a response code other than 200
     */
    public HttpResult postRequest(String urlString, String string) throws IOException {
        HttpURLConnection conn = null;
        long time = System.currentTimeMillis();
        // Every request is logged with its URL, body and start time, and the same time tags the
        // done line.
        logger.logErrorDetail(this.getClass().getName(), "performPostCall", urlString, string + ", " + time);
        try {
            String result = "";
            // The body is URL-encoded as UTF-8. The byte count of that text sets both
            // Content-Length and the fixed-length streaming mode.
            String encodedData = URLEncoder.encode(string, CHARSET_NAME);
            byte[] data = encodedData.getBytes();

            URL url = new URL(urlString);

            conn = (HttpURLConnection) url.openConnection();
            // The shared timeout is read once here, so a change made by another thread takes
            // effect on that thread's next request.
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(connectTimeout);
            conn.setRequestMethod(POST_METHOD);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "keep-alive");
            conn.setRequestProperty("Charset", CHARSET_NAME);
            conn.setRequestProperty("Content-Type", "application/jsonrequest;charset=UTF-8");
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));

            conn.setFixedLengthStreamingMode(data.length);

            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.flush();
            os.close();

            int response;
            try {
                response = conn.getResponseCode();
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = rd.readLine()) != null) {
                    result += line;
                }
            } catch (SocketTimeoutException se) {
                // a timeout while waiting for the reply is reported as a read timeout
                toggleTimeout();
                // This ReadTimeOutException is itself a SocketTimeoutException thrown inside the
                // outer try. The outer handler therefore catches it too and calls toggleTimeout
                // again before rethrowing it, so SHORT goes to LONG and then to MEDIUM.
                throw new ReadTimeOutException(se.getMessage());
            }

            logger.logErrorDetail(this.getClass().getName(), "performPostCall", "done, " + time, result);

            // A non-200 code that still returned a readable body is logged and turned into a plain
            // IOException.
            if (response != HttpURLConnection.HTTP_OK) {
                logger.logErrorDetail(this.getClass().getName(), "performPostCall", urlString + ", " + time, encodedData);
                throw new IOException();
            }

            // A successful exchange switches later requests to the short 3 s timeout.
            connectTimeout = SHORT_TIMEOUT_MS;

            return ShareHttpServer.parseResponse(result);

        } catch (ConnectException se) {
            // A refused connection also steps the timeout.
            toggleTimeout();
            throw se;
        } catch (SocketTimeoutException se) {
            toggleTimeout();
            throw se;
        } finally {
            // The connection is closed on every path, whether the request succeeded or failed.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * LONG becomes MEDIUM, SHORT becomes LONG, and MEDIUM stays. After a success (3 s), one
     * timeout gives 15 s, a second gives 5 s, and 5 s holds until the next success.
     */
    private void toggleTimeout() {
        if (connectTimeout == LONG_TIMEOUT_MS) {
            connectTimeout = MEDIUM_TIMEOUT_MS;
        } else if (connectTimeout == SHORT_TIMEOUT_MS) {
            connectTimeout = LONG_TIMEOUT_MS;
        }
    }

    /**
     * The peer's bye clears all peer fields before the service is destroyed, so posts created
     * afterwards find no peer.
     */
    @Override
    public void onBye(String data) {
        peerHost = null;
        peerBssid = null;
        peerPort = 0;
        peerUserName = "";
        peerUserId = -1;
        HotSpotService.destroy(context);
    }

    /**
     * Answers a beat only once a peer port is known. A beat that arrives with no stored BSSID
     * adopts the sender's. A matching BSSID refreshes host, port, user name and id from the beat
     * and returns the tracker's query object; every other case returns null.
     */
    @Override
    public JSONObject onHeartBeat(String host, String data) {
        if (peerPort == 0) {
            return null;
        }
        TclHotSpot peer = TclHotSpot.createFromJson(data);
        if (peer == null) {
            logger.logErrorDetail(this.getClass().getName(), "heartRateFrom", data, "null spot");
            return null;
        }

        if (peerBssid == null) {
            peerBssid = peer.getBssid();
            logger.logErrorDetail(this.getClass().getName(), "heartRateFrom", data, "null peerBssid");
        }

        if (peerBssid.equals(peer.getBssid())) {
            peerHost = host;
            peerPort = peer.getPeerPort();
            peerUserName = peer.getUserName();
            peerUserId = peer.getUserId();

            logger.logErrorDetail(this.getClass().getName(), "heartRateFrom", data, "");
            return transportTracker.getQueryObject();
        } else {
            logger.logErrorDetail(this.getClass().getName(), "heartRateFrom", data, "");
        }

        return null;
    }


    /**
     * The first hello fixes the peer's BSSID and address and broadcasts the connection. Later
     * hellos succeed only with the same BSSID and do not update the stored address. On success the
     * heart beat starts toward the stored peer.
     */
    @Override
    public boolean acceptHello(String host, String data) {
        boolean isOk = false;

        TclHotSpot peer = TclHotSpot.createFromJson(data);
        if (peer == null) {
            logger.logErrorDetail(this.getClass().getName(), "helloFrom", data, "null spot");
            return isOk;
        }

        String them = peer.getBssid();

        if (peerBssid == null) {
            peerBssid = peer.getBssid();
            peerHost = host;
            peerPort = peer.getPeerPort();
            peerUserName = peer.getUserName();
            peerUserId = peer.getUserId();

            // A first hello without a port or user name still records the peer but returns false.
            isOk = (peerPort != 0 && peerUserName != null);

            HotSpotService.sendResultBroadcast(HotSpotService.ACTION_CONNECT_WIFI_RET, HotSpotService.STATUS_SUCC, peer, context);
        } else {
            isOk = peerBssid.equals(them); // check that bssid matches
        }

        if (isOk) {
            startHeartBeat(peerHost, peerPort);
        }

        if (!isOk) {
            logger.logErrorDetail(this.getClass().getName(), "helloFrom", peerBssid, them);
        }

        return isOk;
    }

    /**
     * Returns 0 when every file fits on its own, otherwise the free byte count; with 800 bytes
     * free and files of 500 and 900, it returns 800. The receive tasks are built on a new thread
     * in both cases, so building them does not hold up the reply.
     */
    @Override
    public long checkAndAddFiles(List<FileInfo> files) {

        TransferProgress storageProgress = FileUtils.getStorageInfo();
        // Free space is the total minus the used bytes from the storage summary.
        long availableSpace = storageProgress.getTotalBytes() - storageProgress.getUsedBytes();
        long size = 0;
        for (FileInfo i : files) {
            if (availableSpace < i.fileSize) {
                size = availableSpace;
                break;// returning the free space means there is not enough
            }
        }

        new Thread(new ReceiveFilesTask(files, availableSpace)).start();
        return size;
    }

    /**
     * Finds the entry by equals and send time and ignores it if CANCELED. A size of -1 marks it
     * FAILED; any other negative value is passed to the entry, and either way the handler gets
     * MSG_SEND_FAIL. Below fileSize gives MSG_PROGRESS, and reaching fileSize marks FINISHED, so
     * 400 of 1000 bytes reports progress and 1000 reports success.
     */
    @Override
    public void updateProgress(FileInfo fileInfo, long transferredSize) {

        FileTransportInfo t = null;

        for (int i = 0; i < transports.size(); i++) {
            FileTransportInfo candidate = transports.get(i);
            if (fileInfo.equals(candidate.fileInfo) && candidate.fileInfo.getSendTime() == fileInfo.getSendTime()) {
                if (candidate.getStatus().equals(Status.CANCELED)) {
                    return;
                }
                if (transferredSize == -1) {
                    candidate.setStatus(Status.FAILED);
                } else {
                    candidate.updateProgress(transferredSize);
                }
                t = candidate;
                break;
            }
        }

        if (t == null) {
            logger.logErrorDetail(this.getClass().getName(), "fileSendProgress", fileInfo.fullFileName, "" + transferredSize);
        } else if (0 > transferredSize) {
            sendMessage(HotSpotService.MSG_SEND_FAIL, fileInfo, t.getPercent());
        } else if (fileInfo.fileSize > transferredSize) {
            sendMessage(HotSpotService.MSG_PROGRESS, null, t.getPercent());
        } else {
            t.setStatus(Status.FINISHED);
            sendMessage(HotSpotService.MSG_SEND_SUCCESS, fileInfo, t.getPercent());
        }
    }

    /**
     * arg1 carries the entry's percent; obj is the FileInfo, or null for plain progress.
     */
    private void sendMessage(int type, Object obj, int percent) {
        Message msg = Message.obtain();
        msg.what = type;
        msg.arg1 = percent;
        msg.obj = obj;

        handler.sendMessage(msg);
    }

    /**
     * With a known peer, posts a bye with the 3 s timeout on the calling thread and ignores any
     * failure. It then stops the server on a separate thread and clears the peer fields. Without a
     * peer, only the server is stopped.
     */
    protected void disconnect() {
        if (peerHost != null && peerPort != 0) {
            String url = String.format("http://%1$s:%3$s/%2$s", peerHost, ShareHttpServer.ACTION_BYE, peerPort);

            try {
                connectTimeout = SHORT_TIMEOUT_MS;

                this.postRequest(url, "Bye");

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        httpServer.stop();
                    }
                }).start();
                peerHost = null;
                peerBssid = null;
                peerPort = 0;
                peerUserName = "";
                peerUserId = -1;
            }
        } else {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    httpServer.stop();
                }
            }).start();
        }
    }

    /**
     * The local server port chosen in the constructor.
     */
    public int getPort() {
        return this.port;
    }

    /**
     * Marks a timeout while waiting for a reply rather than while connecting. Callers catch it
     * before IOException to handle it separately.
     */
    class ReadTimeOutException extends SocketTimeoutException {

        ReadTimeOutException(String string) {
            super(string);
        }
    }

    /**
     * Starts from the last byte of the range and XORs in the first four bytes of the whole array,
     * without using offset for them. For {1,2,3,4,5}, offset 0 and length 5, it starts at 5, then
     * 5^1=4, 4^2=6, 6^3=5 and 5^4=1, so the result is 1. The array needs at least four bytes.
     */
    public static byte xorChecksum(byte[] data, int offset, int length) {
        byte xor = data[offset + length - 1];

        for (int i = 0; i < 4; i++) {
            xor ^= data[i];
            xor = (byte) (xor & 0xff);
        }

        return xor;
    }

    /**
     * Replaces the running timer when the host differs, or when a non-zero port differs from the
     * scheduled one; a port of 0 keeps the old schedule. The first beat comes after 5 s and then
     * one every 5 s.
     */
    private void startHeartBeat(String host, int peerPort) {
        if (heartBeatScheduler != null
                && (!host.equals(heartBeatScheduler.getHost())
                || (peerPort != heartBeatScheduler.getPort() && peerPort != 0))) {
            heartBeatTimer.cancel();
            heartBeatTimer = null;
        }

        if (heartBeatTimer == null) {
            // The payload carries this device's MAC, user name, user id and local server port,
            // which the peer reads in onHeartBeat.
            TclHotSpot selfInfo = new TclHotSpot(SSID_PREFIX,
                    this.macAddress, this.localUserName, this.localUserId, this.port, null);

            heartBeatScheduler = new HeartBeatScheduler(host, peerPort, selfInfo.toString());
            heartBeatTimer = new Timer();
            heartBeatTimer.schedule(heartBeatScheduler, TIMER_PERIOD_MS, TIMER_PERIOD_MS);
        }
    }

    /**
     * Queues a hello only when none is pending and no peer port is known, so repeated calls while
     * connected do nothing.
     */
    protected void startHello(String host) {
        if (helloTask == null && peerPort == 0) {
            TclHotSpot selfInfo = new TclHotSpot(SSID_PREFIX,
                    this.macAddress, localUserName, localUserId, port, null);
            helloTask = new HelloTask(host, selfInfo.toString());
            sendExecutor.execute(helloTask);
        }
    }

    /**
     * ThreadPoolExecutor.getActiveCount is an approximate count, so a task that has only just
     * started or ended may be missed.
     */
    private boolean isIdle() {

        int workingThreads = 0;

        if (sendExecutor instanceof ThreadPoolExecutor) {
            workingThreads += ((ThreadPoolExecutor) sendExecutor).getActiveCount();
        }

        if (receiveExecutor instanceof ThreadPoolExecutor) {
            workingThreads += ((ThreadPoolExecutor) receiveExecutor).getActiveCount();
        }

        return workingThreads == 0;

    }

    /**
     * Stops the server on the calling thread and turns off the access point if it is enabled, then
     * calls WifiRestorer.restore.
     */
    public void release() {
        if (httpServer != null) {
            httpServer.stop();
        }
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (ApTransporter.getApState(wm) == ApTransporter.STATE_ENABLED) {
            ApTransporter.setApEnabled(null, wm, false);
        }
        WifiRestorer.restore();
    }

    /**
     * Looks up by hash code alone, so a different FileInfo with the same hash returns that entry's
     * index. -1 means no entry with that hash was added.
     */
    public int indexOf(FileInfo fileInfo) {
        Integer idx = hashToIndex.get(fileInfo.hashCode());
        return idx == null ? -1 : idx;
    }
}
