/*
 * Shows the sending side of a hotspot transfer. It collects files from share intents or from the
 * SmartShare selection and hands them to HotSpotService in pages of 24 on one background thread.
 * It mirrors the service's transfer list in a ListView, with a time figure derived from the bytes
 * still to send. Once the bound service reports ready, onServiceReady installs a TransferListener;
 * its callbacks recompute the remaining bytes on a one-thread update executor and post text and
 * list refreshes back to the UI thread, so transferredBytes and transportInfos are shared between
 * those threads. The back key and close button go through a dialog that can destroy the service
 * and return to MainActivity.
 */
package com.zalvilor.android.airshare.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvilor.android.airshare.SmartShare;
import com.zalvilor.android.airshare.adapter.TransferAdapter;
import com.zalvilor.android.airshare.bean.FileInfo;
import com.zalvilor.android.airshare.bean.StringFileInfo;
import com.zalvilor.android.airshare.bean.UriFileInfo;
import com.zalvilor.android.airshare.biz.FileScanHelper;
import com.zalvilor.android.airshare.config.StoragePaths;
import com.zalvilor.android.airshare.service.FileTransportInfo;
import com.zalvilor.android.airshare.service.HotSpotService;
import com.zalvilor.android.airshare.service.ShareHttpServer;
import com.zalvilor.android.airshare.utils.AnalyticsLogger;
import com.zalvilor.android.airshare.utils.HotspotNotifier;
import com.zalvilor.android.airshare.utils.PermissionUtils;
import com.zalvilor.android.airshare.utils.TimeUtils;
import com.zalvilor.android.airshare.utils.ToastUtils;
import com.zalvilor.android.airshare.view.SmartDialog;
import com.zalvilor.android.hishare.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TransferActivity extends BaseServiceActivity {

    /**
     * Bundle key for the title text saved in onSaveInstanceState and read back into originalTitle
     * in onCreate.
     */
    private static final String TITLE_KEY = "BEFORE_TRIM_TITLE";
    /**
     * A single thread, so sendInBatches calls run one after another and their one-second pauses
     * between pages never block the UI thread.
     */
    private ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
    private TransferAdapter transferAdapter;
    /**
     * Filled by sendInBatches from the drained SmartShare selection; statisticsFileType reads it.
     */
    private ArrayList<FileInfo> fileInfos;
    /**
     * The service's transfer list, taken from getTransferList in onServiceReady; listener
     * callbacks index it with the position they receive.
     */
    private List<FileTransportInfo> transportInfos;
    private TextView timeView, titleView;
    private ImageView timerIcon;
    private SmartDialog dialog;
    private ListView listView;
    private FloatingActionButton sendButton;
    private String originalTitle;  //标题适配用

    /**
     * Remaining-byte figure behind the time text; written both on the UI thread and by
     * updateExecutor tasks.
     */
    private long transferredBytes = 0L;

    /**
     * Divisor in bytes * 1000 / MB, so 3 MB remaining becomes 3000 passed to formatDuration.
     */
    private static final long MB = 1024 * 1024;
    private static final String SPEED_UNIT = "KB/S";
    public static final int KB = 1024;

    /**
     * One worker, so byte recomputations and time updates queued by the listener run in submission
     * order off the UI thread.
     */
    ExecutorService updateExecutor = Executors.newFixedThreadPool(1);
    private AnalyticsLogger tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);
        // Must run before handleIntent, which writes titleView and calls tracker, both set up in
        // initViews.
        initViews();
        // Only a fresh start acts on the launching intent; after recreation the saved title is
        // kept instead of sending the same files again.
        if (savedInstanceState == null) {
            handleIntent(null);
        } else {
            originalTitle = savedInstanceState.getString(TITLE_KEY);
        }
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume; EnterCallback then issues a second request with code 1.
        PermissionUtils.requestPermissions(0, this, new EnterCallback(), PermissionUtils.PERMISSIONS);

    }

    @Override
    public void initData() {
        sendButton.setOnClickListener(this);
    }

    /**
     * A null argument means the activity's current intent; onNewIntent passes the new one after
     * setIntent.
     */
    private void handleIntent(Intent intent) {
        if (null == intent) {
            intent = getIntent();
        }
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            ArrayList<FileInfo> selectFiles = new ArrayList<>();
            // A text extra wins over a stream: when both are present only a StringFileInfo is
            // made.
            String content = intent.getStringExtra(Intent.EXTRA_TEXT);
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (null != content) {
                selectFiles.add(StringFileInfo.createdByString(content));
            } else if (null != uri) {
                selectFiles.add(UriFileInfo.createdFromUri(uri, type, getApplicationContext()));
            }
            // startSend finishes the activity when neither extra produced a file.
            startSend(selectFiles);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            ArrayList<FileInfo> selectFiles = new ArrayList<>();
            // A null stream list still reaches startSend as an empty list, which finishes the
            // activity.
            ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (fileUris != null) {
                for (Uri it : fileUris) {
                    selectFiles.add(UriFileInfo.createdFromUri(it, type, getApplicationContext()));
                }
            }
            startSend(selectFiles);
        } else {
            // Any other action, including a plain launch, sends whatever selection SmartShare
            // already holds; the title takes the transfer_name extra, and its absence is only
            // logged.
            if (intent.getStringExtra("transfer_name") != null)
                titleView.setText(String.format(getString(R.string.transfer_title), intent.getStringExtra("transfer_name")));
            else {
                tracker.logErrorDetail(getClass().getName(), "parserSendInfo", "Null TransferName", "");
            }
            sendExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    sendInBatches();
                }
            });
        }
    }

    /**
     * The files go into the SmartShare selection before either branch; sendInBatches later drains
     * them from there.
     */
    private void startSend(ArrayList<FileInfo> selectFiles) {
        if (selectFiles.size() > 0) {
            SmartShare.getInstance().setSelectedFiles(selectFiles);
            // A missing or not-ready service sends the user to ScanHotPotActivity and closes this
            // screen, leaving the selection stored.
            if (hotSpotService != null && hotSpotService.isReady()) {
                sendExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        sendInBatches();
                    }
                });
            } else {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setClass(this, ScanHotPotActivity.class);
                startActivity(intent);
                TransferActivity.this.finish();
            }
        } else {
            TransferActivity.this.finish();
        }
    }


    /**
     * Logs the distinct extensions and the file count of fileInfos; nothing is logged for a null
     * or empty list.
     */
    private void statisticsFileType() {
        if (fileInfos != null && fileInfos.size() != 0) {
            tracker.logErrorDetail(getClass().getName(), "statisticsFileType", "empty send file list", "");
            List<String> fileTypes = new ArrayList<>();
            String fileType;
            for (int i = 0; i < fileInfos.size(); i++) {
                fileType = fileInfos.get(i).getFileName();
                // The extension is the text after the last dot; a name with no dot gives
                // lastIndexOf -1, so "README" is kept whole.
                fileType = fileType.substring(fileType.lastIndexOf(".") + 1);
                // Duplicates are dropped with a linear contains check: ["a.jpg", "b.jpg", "c.png"]
                // yields [jpg, png] with a count of 3.
                if (!fileTypes.contains(fileType)) {
                    fileTypes.add(fileType);
                }
            }

            String[] type = {"group_id", "TR_FILE_TYPE", "TR_FILE_NUMBER"};
            String[] value = {"TR_FILE", fileTypes.toString(), String.valueOf(fileInfos.size())};
            tracker.logKeyValueEvent(type, value, "TR_FILE_EVENT_TYPE");
            HashMap<String, String> option = new HashMap<>();
            option.put("TR_FILE_TYPE", fileTypes.toString());
            option.put("TR_FILE_NUMBER", String.valueOf(fileInfos.size()));
            tracker.logEventWithParams("TR_FILE", option);
        }
    }

    /**
     * Takes the time in milliseconds and the length in KB. This is skipped when time is 0 or
     * less, which keeps the division away from zero. The division is integer, so 5 KB in 2000 ms
     * is reported as "2KB/S".
     */
    private void reportSpeed(long time, long length) {
        if (time > 0) {
            long speed = length * 1000 / time;
            String speedString = speed + SPEED_UNIT;
            tracker.logSingleParam("TR_SPEED", speedString, "TR_SPEED_EVENT_TYPE");
            HashMap<String, String> option = new HashMap<>();
            option.put("TR_SPEED", speedString);
            tracker.logEventWithParams("TR_SPEED_ID", option);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step, so later reads see the newest share request.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void initViews() {
        super.initViews();
        getWindow().getDecorView().setFitsSystemWindows(true);
        ImageView backButton = (ImageView) findViewById(R.id.title_back);
        backButton.setImageResource(R.drawable.ic_close);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title_content);
        sendButton = (FloatingActionButton) findViewById(R.id.transfer_send_file);
        dialog = (SmartDialog) findViewById(R.id.transfer_smart_dialog);
        timeView = (TextView) findViewById(R.id.transfer_time);
        // Written before any tag is set on timeView, so this text always shows.
        setTimeText("00:00");
        listView = (ListView) findViewById(R.id.transfer_list);
        transferAdapter = new TransferAdapter(this);
        listView.setAdapter(transferAdapter);
        tracker = new AnalyticsLogger(this);
        timerIcon = (ImageView) findViewById(R.id.timer_icon);
        // Long names are cut in the middle, so both ends of the title stay visible.
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    }

    /**
     * Number of files per sendFiles call in sendInBatches.
     */
    private final static int PAGE_SIZE = 24;

    /**
     * Runs on sendExecutor: drains the selection, splits it into pages and hands each page to
     * HotSpotService with a one-second sleep after it.
     */
    private void sendInBatches() {
        fileInfos = SmartShare.getInstance().drainSelectedFiles();
        statisticsFileType();
        if (!fileInfos.isEmpty()) {
            if (transportInfos == null) {
                transportInfos = new ArrayList<>();
            }
            tracker.logErrorDetail(this.getClass().getName(), "initData", "", "");
            int count = fileInfos.size();
            // Integer division plus one: 50 files give 3 pages, [0,24), [24,48) and [48,50); 24
            // files give 2 pages, and the second has begin and end both 24, so an empty list is
            // passed.
            int pageCount = (count / PAGE_SIZE) + 1;
            for (int page = 0; page < pageCount; page++) {
                // stop sending once a bound service is no longer ready
                if (hotSpotService == null || hotSpotService.isReady()) {
                    int beginIndex = page * PAGE_SIZE;
                    int endIndex = (page + 1) * PAGE_SIZE;
                    if (count < endIndex) {
                        endIndex = count;
                    }
                    ArrayList<FileInfo> pageList = new ArrayList<>();
                    // Copied into a new list, so sendFiles gets a list apart from the subList view
                    // of fileInfos.
                    pageList.addAll(fileInfos.subList(beginIndex, endIndex));
                    HotSpotService.sendFiles(this, pageList);
                    try {
                        // Blocks only the sendExecutor thread, so each page is queued at least a
                        // second after the one before.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt is printed and the loop goes on with the next page.
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
        }
    }

    /**
     * The view's tag acts as a latch: once onStart sets it, this method no longer changes the
     * text, though direct setText calls still do.
     */
    private void setTimeText(String timeText) {
        if (null == timeView.getTag()) {
            timeView.setText(timeText);
        }
    }

    @Override
    public void onServiceReady() {
        if (!hotSpotService.isReady()) {
            timeView.setText(getApplication().getString(R.string.transfer_client_disconnect));
            titleView.setText(originalTitle);
            transportInfos = hotSpotService.getTransferList();
            transferAdapter.replaceItems(transportInfos);
        } else {
            sendButton.setVisibility(View.VISIBLE);
            // A null transport name becomes an empty string in the formatted title, not "null".
            String title = String.format(getString(R.string.transfer_title), hotSpotService.getTransportName() == null ? "" : hotSpotService.getTransportName());
            HotspotNotifier.getInstance().setTitle(title);
            titleView.setText(String.format(getString(R.string.transfer_title), hotSpotService.getTransportName() == null ? "" : hotSpotService.getTransportName()));
            transportInfos = hotSpotService.getTransferList();
            // Seeds the figure from the list before any callback arrives.
            transferredBytes = computeTotalBytes();
            setTimeText(TimeUtils.formatDuration(transferredBytes * 1000 / MB));
            transferAdapter.replaceItems(transportInfos);

            hotSpotService.setTransferListener(new HotSpotService.TransferListener() {
                @Override
                public void onSendResult(final int pos, boolean addedList) {
                    // Recomputes the remaining bytes, then adds this entry's whole size again when
                    // it is still waiting or transporting.
                    transferredBytes = computeTotalBytes();
                    // ALWAYS_SCROLL around notifyDataSetChanged scrolls to the newest row for this
                    // refresh only; it is reset to NORMAL at the end.
                    listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    FileTransportInfo fileTransportInfo = transportInfos.get(pos);

                    // The retry count is compared with the server's no-space status; a match shows
                    // the storage-full toast.
                    if (fileTransportInfo.getRetryCount() == ShareHttpServer.STATUS_NO_SPACE) {
                        ToastUtils.showLongToastRes(TransferActivity.this, R.string.connect_receiver_failed_space_tip);
                    }

                    if (fileTransportInfo.getStatus() == FileTransportInfo.Status.TRANSPORTING
                            || fileTransportInfo.getStatus() == FileTransportInfo.Status.WAITING) {
                        transferredBytes += ((FileInfo) fileTransportInfo.fileInfo).fileSize;
                    }

                    showTimer();

                    setTimeText(TimeUtils.formatDuration(transferredBytes * 1000 / MB));
                    transferAdapter.notifyDataSetChanged();
                    listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                }

                @Override
                public void onTransferProgress(int pos, int percent) {
                    // Zero makes updateTime recompute the remaining bytes itself.
                    updateTime(0);
                }

                @Override
                public void onFileResult(int pos, boolean finished) {
                    FileTransportInfo fileTransportInfo = transportInfos.get(pos);
                    long time = fileTransportInfo.getElapsedMillis();
                    // Bytes to KB by integer division, as reportSpeed expects; a file under 1024
                    // bytes reports 0.
                    long length = ((FileInfo) fileTransportInfo.fileInfo).fileSize / KB;//kb
                    reportSpeed(time, length);

                    // The recompute runs on updateExecutor and the text is posted back through
                    // runOnUiThread, because views may only be touched on the UI thread.
                    updateExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            transferredBytes = computeTotalBytes();
                            // A nonzero value is used as given, and it can only lower
                            // transferredBytes.
                            updateTime(transferredBytes);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setTimeText(TimeUtils.formatDuration(transferredBytes * 1000 / MB));
                                }
                            });
                        }
                    });
                }

                @Override
                public void onFileStarted(int pos) {
                    updateExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            transferredBytes = computeTotalBytes();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setTimeText(TimeUtils.formatDuration(transferredBytes * 1000 / MB));
                                    transferAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
                }

                @Override
                public void onFileDone(int pos) {
                    listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    showTimer();
                    // Adds the finished file's full size to the current figure, with no recompute.
                    transferredBytes += ((FileInfo) transportInfos.get(pos).fileInfo).fileSize;
                    setTimeText(TimeUtils.formatDuration(transferredBytes * 1000 / MB));
                    transferAdapter.notifyDataSetChanged();
                    listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                }

                @Override
                public void onProgressUpdate(int pos, int percent) {
                    updateTime(0);
                }

                @Override
                public void onFileFinished(final int pos, boolean finished) {
                    updateExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            transferredBytes = computeTotalBytes();
                            updateTime(transferredBytes);

                            FileTransportInfo fileTransportInfo = transportInfos.get(pos);
                            long time = fileTransportInfo.getElapsedMillis();
                            long length = ((FileInfo) transportInfos.get(pos).fileInfo).fileSize / KB;//需要转化成kb
                            reportSpeed(time, length);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setTimeText(TimeUtils.formatDuration(transferredBytes * 1000 / MB));
                                }
                            });
                        }
                    });

                    // Scans the file's path under the share directory right away on the callback
                    // thread, without waiting for the queued recompute.
                    FileScanHelper.scanPath(TransferActivity.this, StoragePaths.getShareDir() + "/" + transportInfos.get(pos).fileInfo.getFileName());

                    transferAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFileCancelled(int pos) {
                    updateExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            transferredBytes = computeTotalBytes();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setTimeText(TimeUtils.formatDuration(transferredBytes * 1000 / MB));
                                    transferAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
                }

                @Override
                public void onStopped() {
                    // Detaches this listener, so no further callbacks reach the activity.
                    hotSpotService.setTransferListener(null);
                }

                @Override
                public void onStart() {
                    // Hides the timer, writes the disconnect text and only then sets the tag;
                    // after the tag is set, setTimeText ignores every call.
                    timerIcon.setVisibility(View.GONE);
                    setTimeText(getString(R.string.transfer_client_disconnect));
                    timeView.setTag("");
                    sendButton.setVisibility(View.GONE);
                }

                @Override
                public void onTransferListChanged(List<FileTransportInfo> transportList) {
                    // The passed list is not read; the refresh relies on transportInfos and a
                    // recompute.
                    updateTime(0);
                    transferAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Called from onSendResult and onFileDone; onStart hides the icon again.
     */
    private void showTimer() {
        if (timerIcon.getVisibility() == View.GONE) {
            timerIcon.setVisibility(View.VISIBLE);
        }
    }

    // remaining bytes of waiting and running transfers, plus a fixed overhead per file
    private long computeTotalBytes() {
        // A null or empty list gives 0; null entries and statuses other than WAITING and
        // TRANSPORTING add nothing.
        long bytes = 0L;
        if (transportInfos != null && transportInfos.size() > 0) {
            for (int i = 0; i < transportInfos.size(); i++) {
                FileTransportInfo info = transportInfos.get(i);
                if (info != null) {
                    if (info.getStatus() == FileTransportInfo.Status.WAITING) {
                        // 1024 + 8 bytes are added per file, so a waiting 10000-byte file adds
                        // 11032.
                        bytes += (((FileInfo) info.fileInfo).fileSize + 1024 + 8);
                    } else if (info.getStatus() == FileTransportInfo.Status.TRANSPORTING) {
                        // getPercent is treated as 0 to 100: a 2000-byte file at 25 percent adds
                        // 2000 * 0.75 = 1500, truncated to a long, plus 1032.
                        float percent = 1.0f - info.getPercent() / 100.0f;
                        bytes = (long) (((FileInfo) info.fileInfo).fileSize * percent + bytes) + 1024 + 8;
                    }
                }
            }
        }
        return bytes;
    }

    /**
     * Queues a recompute on updateExecutor; zero means derive the figure from the list, and any
     * other value is used as given.
     */
    private void updateTime(final long bytes) {
        updateExecutor.execute(new Runnable() {
            @Override
            public void run() {
                long realBytes = 0;
                if (bytes == 0) {
                    realBytes = computeTotalBytes();
                } else {
                    realBytes = bytes;
                }

                // The figure only moves down: with transferredBytes at 10 MB, a result of 8 MB
                // replaces it, while 12 MB leaves it at 10 MB.
                if (realBytes < transferredBytes) {
                    transferredBytes = realBytes;
                }

                // Formatted on the worker, then applied on the UI thread together with a list
                // refresh.
                final String transferTime = TimeUtils.formatDuration(transferredBytes * 1000 / MB);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setTimeText(transferTime);
                        transferAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is taken over only while the service is ready; otherwise the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && hotSpotService != null && hotSpotService.isReady()) {
            // A visible dialog is closed first, so a second Back press is needed to bring up the
            // disconnect prompt.
            if (dialog != null && (dialog.getVisibility() == View.VISIBLE)) {
                dialog.setVisibility(View.GONE);
            } else {
                showDisconnectDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showDisconnectDialog() {
        boolean isTransMission = false;
        // Looks for any entry still waiting or transporting; only then does the dialog carry the
        // warning text.
        for (int i = 0; i < transportInfos.size(); i++) {
            FileTransportInfo fileTransportInfo = transportInfos.get(i);
            if (fileTransportInfo.getStatus() == FileTransportInfo.Status.WAITING
                    || fileTransportInfo.getStatus() == FileTransportInfo.Status.TRANSPORTING) {
                isTransMission = true;
                break;
            }
        }


        SmartDialog.Builder builder = dialog.getBuilder();

        builder.setTitle(getString(R.string.transfer_disconnect));

        if (isTransMission) {
            builder.setContentText(getString(R.string.transfer_disconnect_content));
        }

        builder.setNegativeText(getString(R.string.transfer_disconnect_cancel));
        builder.setPositiveText(getString(R.string.transfer_disconnect_verify));

        builder.showCheckItem(false);

        // The first listener passed ends the session through disconnect; the second only dismisses
        // the dialog.
        builder.setButtonListeners(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           disconnect();
                                       }
                                   },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * MainActivity is started before the service is destroyed and this screen finishes.
     */
    private void disconnect() {
        startActivity(new Intent(TransferActivity.this, MainActivity.class));
        HotSpotService.destroy(TransferActivity.this);
        tracker.logUserEvent("TR_CLOSE");
        TransferActivity.this.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.transfer_send_file:
                // Only a ready service leads on to SmartShareMainActivity; a lost link shows the
                // disconnect toast instead.
                if (hotSpotService.isReady()) {
                    Intent intent = new Intent(activity, SmartShareMainActivity.class);
                    intent.putExtra("is_startscan", false);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                } else {
                    ToastUtils.showLongToast(this, (getString(R.string.transfer_disconnect_show)));
                }
                break;
            case R.id.title_back:
                // While connected, closing asks for confirmation; otherwise the screen just
                // finishes.
                if (hotSpotService.isReady()) {
                    showDisconnectDialog();
                } else {
                    this.finish();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int
                                                    requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only request code 100 is handled here; other codes are ignored.
            case 100:
                handlePermissionResult(permissions, grantResults);
                break;
        }
    }

    /**
     * For each granted entry, openVcard runs if the first entry was granted, so two granted
     * results call it twice.
     */
    private void handlePermissionResult(String permissions[], int[] grantResults) {
        String result = "";
        if (grantResults.length > 0) {
            int i = 0;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    result = "" + result;
                } else {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        transferAdapter.openVcard();
                    }
                }
                i++;
            }
        } else {
            result += "";
            result += "";
        }
        if (result.length() > 0)
            ToastUtils.showLongToast(activity, result);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The visible title is saved, so onCreate can restore it into originalTitle, which
        // onServiceReady shows when the service is not ready.
        outState.putString(TITLE_KEY, titleView.getText().toString());

    }

    /**
     * When the first request from onResume reports entry, a second request with code 1 follows,
     * with no explicit permission list.
     */
    class EnterCallback extends PermissionUtils.ActivityEnterCallbackBase {

        @Override
        public void onActivityEnter(Activity a) {
            super.onActivityEnter(a);
            PermissionUtils.requestPermissions(1, TransferActivity.this, new CallbackImpl());
        }
    }

    /**
     * Adds nothing to its base beyond calling super.
     */
    class CallbackImpl extends PermissionUtils.ActivityCallback {
        @Override
        public void onActivityEnter(Activity a) {
            super.onActivityEnter(a);
        }
    }

}
