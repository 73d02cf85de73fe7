/*
 * Lists the files in the share directory, opens a tapped file in another app, and in edit mode
 * lets the user select files to delete or send. loadFiles scans the directory on a worker thread
 * and posts the results to the UI thread, where fileList and selectedStates are filled as parallel
 * lists that every selection method indexes together. selectedSize is a running byte total kept in
 * step with each toggle, and it is shown next to the selected count. Deletion runs DeleteFilesTask
 * on a thread and then trims both lists on the UI thread. Sending stores the selection on the
 * SmartShare instance and starts TransferActivity or ScanHotPotActivity, depending on
 * hotSpotService.
 */
package com.zalvilor.android.airshare.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvilor.android.airshare.SmartShare;
import com.zalvilor.android.airshare.adapter.ReceivedHistoryAdapter;
import com.zalvilor.android.airshare.bean.FileInfo;
import com.zalvilor.android.airshare.bean.FileRecord;
import com.zalvilor.android.airshare.biz.FileScanHelper;
import com.zalvilor.android.airshare.config.StoragePaths;
import com.zalvilor.android.airshare.dialog.DeleteFileDialog;
import com.zalvilor.android.airshare.utils.FileComparator;
import com.zalvilor.android.airshare.utils.LoadingDialogView;
import com.zalvilor.android.airshare.utils.ToastUtils;
import com.zalvilor.android.airshare.utils.FileUtils;
import com.zalvilor.android.airshare.utils.AnalyticsLogger;
import com.zalvilor.android.airshare.utils.PermissionUtils;
import com.zalvilor.android.hishare.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * hotSpotService and activity are not declared here, so they come from BaseServiceActivity.
 */
public class ReceivedHistoryActivity extends BaseServiceActivity {

    /**
     * Set in onCreate before initViews starts loadFiles, so the scan thread always sees a value.
     */
    private String directoryPath;
    /**
     * Kept index-aligned with selectedStates: entry i of selectedStates is the selection flag of
     * fileList entry i, and every method here assumes both lists have the same size.
     */
    private List<FileRecord> fileList = new ArrayList<>();
    private List<Boolean> selectedStates = new ArrayList<>();

    private ListView filesList;                 // 文件列表
    private TextView topFileCountView;          // 累计选中文件数量的TextView
    private TextView fileCountView;             // 选中文件数量的TextView
    private TextView fileSizeView;              // 选中文件占用总空间的TextView
    private ImageView backImg, editImg;         // 返回键与编辑键
    private RelativeLayout titleLayout;         // 顶部标题布局
    private View noFileHint; // 没有文件提示
    private LinearLayout fileInfoLayout;        // 选中文件信息布局

    private View editLayout;                    // 编辑文件布局
    private ImageView cancelImg;
    private CheckBox selectAllCheckBox;         // 全选框
    private ImageView deleteImg;
    private FloatingActionButton sendButton;    // 发送文件按钮

    /**
     * Read by onItemClick, the adapter's onItemChecked and the back key to decide between toggling
     * a selection and opening a file or leaving the page.
     */
    private boolean editMode;                   // 标志是否处于编辑模式
    private ReceivedHistoryAdapter adapter;
    private LoadingDialogView loadingView;      // 加载风火轮
    /**
     * Changed by toggleSelection and toggleSelectAll, and set back to 0 by exitEditMode and by the
     * delete callback.
     */
    private long selectedSize = 0;              // 表示选中文件占用的大小

    private DeleteFileDialog messageDialog;     // 显示删除文件的提示信息框
    private AnalyticsLogger logger;
    /**
     * A single instance is reused, and each confirmed delete starts a new Thread on it; run
     * reassigns its list fields on every call.
     */
    private DeleteFilesTask deleteTask;         // 删除文件的任务，放在单独的线程里面去处理，避免阻塞UI线程

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_received_history);
        directoryPath = StoragePaths.getShareDir();

        // 日志上报
        logger = new AnalyticsLogger(this);
        messageDialog = new DeleteFileDialog(this);
        // Created before initViews, because the delete confirmation listener starts this instance.
        deleteTask = new DeleteFilesTask();
        initViews();
        initData();
    }

    @Override
    public void onResume(){
        super.onResume();
        // 读写文件的存储权限被回收时关闭页面
        if(!PermissionUtils.hasPermission(this, PermissionUtils.PERMISSIONS)){
            finish();
        }
    }

    @Override
    protected void initWindowFeatures() {
        // requestWindowFeature only takes effect before a content view is set, so this hook needs
        // to run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onServiceReady() {
        // Do nothing!
    }

    @Override
    protected void initViews() {
        titleLayout = (RelativeLayout) findViewById(R.id.received_history_title_layout);
        editLayout = (View) findViewById(R.id.received_history_edit_layout);
        backImg = (ImageView) findViewById(R.id.received_history_back_img);
        editImg = (ImageView) findViewById(R.id.received_history_edit_img);
        cancelImg = (ImageView)findViewById(R.id.received_history_cancel_img);
        selectAllCheckBox = (CheckBox) findViewById(R.id.received_history_select_all_cb);
        filesList = (ListView) findViewById(R.id.received_history_files_list);
        deleteImg = (ImageView) findViewById(R.id.received_history_delete_files_img);
        noFileHint = (View)findViewById(R.id.received_history_no_file_hint_tv);
        fileInfoLayout = (LinearLayout) findViewById(R.id.received_history_file_info_layout);
        fileCountView = (TextView) findViewById(R.id.received_history_file_count);
        fileSizeView = (TextView) findViewById(R.id.received_history_file_size);
        topFileCountView = (TextView) findViewById(R.id.received_history_top_file_count_tv);
        sendButton = (FloatingActionButton) findViewById(R.id.received_history_send_btn);
        loadingView = (LoadingDialogView) findViewById(R.id.received_history_loading_view);

        // 设置成不可见
        sendButton.setVisibility(View.GONE);
        // The file info layout starts hidden with a count of 0 and a size of formatFileSize(0L),
        // and it is shown only in edit mode.
        fileInfoLayout.setVisibility(View.GONE);
        String fileCountFormat = getString(R.string.select_file_count);
        fileCountView.setText(String.format(fileCountFormat, 0));
        String fileSizeFormat = getString(R.string.select_file_total_size);
        fileSizeView.setText(String.format(fileSizeFormat, FileUtils.formatFileSize(0L)));

        // loadFiles returns at once because the scan runs on its own thread; both of its UI
        // callbacks hide this loading view again.
        loadingView.show();
        loadFiles();

        loadingView.setBackground(R.color.media_count_color);
        loadingView.setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    protected void initData() {
        // The activity itself is the listener for every control, and onClick dispatches by view
        // id.
        backImg.setOnClickListener(this);
        editImg.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        cancelImg.setOnClickListener(this);
        selectAllCheckBox.setOnClickListener(this);
        deleteImg.setOnClickListener(this);
        filesList.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.received_history_back_img:
                finish();
                break;
            // bindHotSpotService is what switches the page into edit mode.
            case R.id.received_history_edit_img:
                bindHotSpotService();
                break;
            case R.id.received_history_cancel_img:
                exitEditMode();
                break;
            case R.id.received_history_delete_files_img:
                deleteSelectedFiles();
                break;
            case R.id.received_history_select_all_cb:
                toggleSelectAll();
                break;
            case R.id.received_history_send_btn:
                sendSelectedFiles();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In edit mode a row tap toggles its selection; otherwise it opens the file.
        if (editMode) { // 编辑模式下
            toggleSelection(position);
        } else {
            openFileAt(position);
        }
    }

    /**
     * The adapter is only non-null after a non-empty scan, and editImg is made visible only after
     * the adapter has been assigned, so adapter is set whenever this runs from the edit button.
     */
    private void bindHotSpotService() {
        // 更新adapter的数据，并标识adapter进入编辑模式
        editMode = true;
        switchTitleBar(false);
        adapter.setSelectMode(true);
        adapter.notifyDataSetChanged();

        // 设置"发送"按钮与"选中信息"按钮可见
        sendButton.setVisibility(View.VISIBLE);
        fileInfoLayout.setVisibility(View.VISIBLE);

        logger.logUserEvent("RF_EDIT");
    }

    private void exitEditMode() {
        // 重置布局中相关控件状态
        selectedSize = 0;
        topFileCountView.setText(String.valueOf(0));
        fileCountView.setText(String.format(getString(R.string.select_file_count), 0));
        fileSizeView.setText(String.format(getString(R.string.select_file_total_size),
                FileUtils.formatFileSize(selectedSize)));
        selectAllCheckBox.setChecked(false);

        // 重置所有状态
        setAllSelected(false);
        editMode = false;
        switchTitleBar(true);
        resetSelection();
        adapter.setSelectMode(false);
        adapter.notifyDataSetChanged();

        // 隐藏发送按钮
        sendButton.setVisibility(View.GONE);
        fileInfoLayout.setVisibility(View.GONE);
    }

    private void deleteSelectedFiles() {
        // With nothing selected only a toast is shown, and no dialog or thread is started.
        if (isNoneSelected()) {
            ToastUtils.showLongToastRes(activity, R.string.received_history_delete_files_toast_text);
        } else {
            String content;
            int selectedCount = countSelected();
            // The message depends on the count: with 3 selected the plural format gets 3; with
            // exactly 1, findFirstSelected gives its index and the single-file format gets that
            // record's title.
            if (selectedCount > 1) {
                content = String.format(getString(R.string.dialog_delete_file_content), selectedCount);
            } else {
                int index = findFirstSelected();
                String fileTitle = fileList.get(index).title;
                content = String.format(getString(R.string.dialog_delete_single_file_content), fileTitle);
            }
            messageDialog.setContent(content);
            messageDialog.show(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs only when the user confirms in the dialog; the loading view stays up
                    // until DeleteFilesTask's UI callback hides it.
                    logger.logUserEvent("RF_DEL");
                    loadingView.setShowText(getString(R.string.received_history_delete_file_dialog_text));
                    loadingView.show();

                    new Thread(deleteTask).start();
                    messageDialog.initView();
                }
            });
        }

    }

    private void sendSelectedFiles() {
        // 获取要发送的文件信息对象的集合
        ArrayList<FileInfo> fileInfos = getSelectedFileInfos();

        // 判断获取到的集合对象是否包含文件信息对象,若存在则进入热点列表页面选择接收方
        if (fileInfos != null && fileInfos.size() > 0) {
            // 日志上报
            logger.logUserEvent("RF_SEND");

            // 设置发送的文件,进行界面跳转
            Intent intent = new Intent();
            // The selection travels through the SmartShare instance, not through intent extras.
            SmartShare.getInstance().setSelectedFiles(fileInfos);
            // REORDER_TO_FRONT brings an existing instance of the target activity forward instead
            // of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // 如果服务已经连接到热点,跳转到发送列表界面
            if (hotSpotService != null && hotSpotService.isReady()) {
                intent.setClass(ReceivedHistoryActivity.this, TransferActivity.class);
            } else { // 否则,先跳转到选择要连接的热点界面
                intent.setClass(ReceivedHistoryActivity.this, ScanHotPotActivity.class);
            }

            startActivity(intent);
        } else {
            ToastUtils.showLongToastRes(activity, R.string.received_history_select_files);
        }
    }

    /**
     * 获得已选中的文件信息对象的集合对象
     *
     * @return 返回被选中的文件信息对象集合对象
     */
    private ArrayList<FileInfo> getSelectedFileInfos() {
        // Walks both lists by index and reads each size from disk at call time. Directories are
        // skipped even when checked: for [a.jpg checked, photos/ checked, b.txt unchecked] only
        // a.jpg is returned.
        ArrayList<FileInfo> selectedFileInfos = new ArrayList<>();
        String filePath;
        File file;
        for (int i = 0; i < fileList.size(); i++) {
            filePath = fileList.get(i).path;
            Boolean isChecked = selectedStates.get(i);
            file = new File(filePath);
            FileInfo fileInfo = new FileInfo(filePath, file.length());
            if (!file.isDirectory()) { //如果是文件夹就不处理
                if (isChecked)
                    selectedFileInfos.add(fileInfo);
            }
        }

        return selectedFileInfos;
    }
    /**
     * 从文件目录下加载文件并显示
     */
    private void loadFiles() {
        // 利用多线程扫描指定目录的文件
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(directoryPath);
                // listFiles returns null when the path is missing, is not a directory or cannot be
                // read, and that case is handled the same as an empty directory.
                final File[] files = file.listFiles();
                if (files == null || files.length <= 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNoFiles();
                            loadingView.hide();
                        }
                    });
                } else {
                    //  根据从目录扫描到的文件File构造文件记录信息
                    final List<FileRecord> records = new ArrayList<>();
                    for (int i = 0; i < files.length; i++) {
                        File f = files[i];
                        FileRecord record = new FileRecord();
                        record.title = f.getName();
                        record.path = f.getAbsolutePath();
                        record.lastModified = f.lastModified();
                        record.size = f.length();
                        record.summary = FileScanHelper.getMimeType(f);
                        record.type = FileScanHelper.getFileType(f);
                        records.add(record);
                    }

                    // 为records内每一条记录创建未选中的状态
                    final List<Boolean> selections = buildSelectionList(records);

                    // 对于records内已有数据进行排序
                    Collections.sort(records, new FileComparator());

                    /**更新列表视图*/
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // 向集合对象中添加从文件目录扫描到的文件信息记录
                            fileList.clear();
                            selectedStates.clear();
                            fileList.addAll(records);
                            selectedStates.addAll(selections);

                            // 根据原来的adapter是否为空，分情况更新文件记录列表
                            if (adapter == null) {
                                // The adapter is created once. A checkbox callback toggles only in
                                // edit mode, and a row click callback opens the file in either
                                // mode.
                                adapter = new ReceivedHistoryAdapter(ReceivedHistoryActivity.this,
                                        fileList, selectedStates, editMode) {
                                    @Override
                                    public void onItemChecked(int position) {
                                        if (editMode)
                                            toggleSelection(position);
                                    }

                                    @Override
                                    public void onItemClicked(int position) {
                                        openFileAt(position);
                                    }
                                };
                                filesList.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                            // The edit button appears only here, after the adapter exists, which
                            // keeps edit mode unreachable for an empty directory.
                            editImg.setVisibility(View.VISIBLE);
                            loadingView.hide();
                        }
                    });
                }
            }
        }).start();
    }

    private void showNoFiles() {
        // Hides the list and every edit or send control, so no selection action can be triggered
        // with empty lists.
        filesList.setVisibility(View.GONE);
        noFileHint.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.GONE);
        fileInfoLayout.setVisibility(View.GONE);
        deleteImg.setVisibility(View.GONE);
        selectAllCheckBox.setVisibility(View.GONE);
        editImg.setVisibility(View.GONE);
    }

    /**
     * 打开指定位置的文件
     *
     * @param position 待打开的文件的列表位置
     */
    private void openFileAt(int position) {
        // The position is an index into fileList, so it must come from the current list contents.
        FileRecord record = fileList.get(position);
        openFile(record.path, this);
    }

    /**
     * 打开指定路径的文件
     *
     * @param filePath 文件路径
     * @param context  上下文
     */
    public static void openFile(String filePath, Context context) {
        // Builds a VIEW intent whose data URI depends on the MIME type: MediaStore URIs for media
        // and FileProvider or file URIs for everything else.
        File file = new File(filePath);
        String mimeType = FileScanHelper.getMimeType(file);
        Intent intent = new Intent("android.intent.action.VIEW");
        // 如果该mimetype没有被其他应用程序注册
        if ("*/*".equals(mimeType)) {
            ToastUtils.showLongToastRes(context, R.string.received_history_toast_no_app_to_open);
        } else {
            // The checks use contains in the order image, video, audio, so for example "video/mp4"
            // reaches the video branch.
            if (mimeType.contains("image")) { // 图片文件处理
                Uri imageUri = findImageUri(SmartShare.getInstance().getApplicationContext(), file);
                attachMediaUri(mimeType, intent, imageUri, file);
            } else if (mimeType.contains("video")) { // 视频文件处理
                Uri videoUri = findVideoUri(SmartShare.getInstance().getApplicationContext(), file);
                attachMediaUri(mimeType, intent, videoUri, file);
            } else if (mimeType.contains("audio")) { // 音频文件处理
                Uri audioUri = findAudioUri(SmartShare.getInstance().getApplicationContext(), file);
                attachMediaUri(mimeType, intent, audioUri, file);
            } else {
                if (Build.VERSION.SDK_INT < 24) { // 其他文件处理
                    intent.setDataAndType(Uri.fromFile(file), mimeType);
                } else {
                    Uri uri = FileProvider.getUriForFile(SmartShare.getInstance().getApplicationContext(), "com.zalvilor.android.hishare.shareProvider", file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setDataAndType(uri, mimeType);
                }
            }

            // resolveActivity returning null means no app handles the intent, and a toast is shown
            // instead of letting startActivity throw ActivityNotFoundException.
            if (intent.resolveActivity(context.getPackageManager()) != null)
                context.startActivity(intent);
            else
                ToastUtils.showLongToastRes(context, R.string.received_history_toast_text_files);
        }
    }

    /**
     * Prefers the MediaStore URI; when the lookup gave null it falls back to a FileProvider URI
     * with the same authority, and both paths set the read and write grant flags.
     */
    private static void attachMediaUri(String mimeType, Intent intent, Uri uri, File file) {
        if (uri != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setDataAndType(uri, mimeType);
        } else {
            uri = FileProvider.getUriForFile(SmartShare.getInstance().getApplicationContext(), "com.zalvilor.android.hishare.shareProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setDataAndType(uri, mimeType);
        }
    }

    /**
     * 根据给定文件返回图片uri
     *
     * @param context 上下文
     * @param file    给定文件
     * @return 图片uri
     */
    public static Uri findImageUri(Context context, File file) {
        // Looks up the image row whose DATA column equals the file's absolute path; for _ID 42 the
        // result is EXTERNAL_CONTENT_URI with "42" appended. If there is no row and the file
        // exists, a row holding only the path is inserted and its URI is returned; a missing file
        // gives null.
        Uri mediaUri = null;
        String path = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[]{path}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, path);
                mediaUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        return mediaUri;
    }

    /**
     * 根据给定文件返回视频uri
     *
     * @param context 上下文
     * @param file    给定文件
     * @return 视频uri
     */
    public static Uri findVideoUri(Context context, File file) {
        // Same lookup-or-insert steps as findImageUri, against the video table.
        Uri mediaUri = null;
        String path = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=? ",
                new String[]{path}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            mediaUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, path);
                mediaUri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        return mediaUri;
    }

    /**
     * 根据给定文件返回音频uri
     *
     * @param context 上下文
     * @param file    给定文件
     * @return 音频uri
     */
    public static Uri findAudioUri(Context context, File file) {
        // Same lookup-or-insert steps as findImageUri, against the audio table.
        Uri mediaUri = null;
        String path = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=? ",
                new String[]{path}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            mediaUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.DATA, path);
                mediaUri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        return mediaUri;
    }

    /**
     * 切换指定位置的文件记录的选择状态
     *
     * @param position 需要切换选择状态的文件记录位置
     */
    private void toggleSelection(int position) {
        // The old flag decides how selectedSize changes: a 2048-byte file going from unselected to
        // selected adds 2048, and toggling it back subtracts 2048.
        boolean selected = selectedStates.get(position);
        selectedStates.set(position, !selected); // 更新点击位置的item的状态

        // 判断是否能够选中“全选”按钮
        boolean isSelectedAll = isAllSelected();
        // The select-all box mirrors whether every entry is now selected.
        selectAllCheckBox.setChecked(isSelectedAll);
        adapter.notifyDataSetChanged();

        long selectedFileSize = fileList.get(position).size;
        if (selected) {
            selectedSize -= selectedFileSize;
        } else {
            selectedSize += selectedFileSize;
        }

        // The count is recomputed with a full scan, not adjusted by one.
        int selectedCount = countSelected();
        topFileCountView.setText(String.valueOf(selectedCount));

        String countFormat = getString(R.string.select_file_count);
        fileCountView.setText(String.format(countFormat, selectedCount));

        String sizeFormat = getString(R.string.select_file_total_size);
        fileSizeView.setText(String.format(sizeFormat, FileUtils.formatFileSize(selectedSize)));
    }

    /**
     * 统计选中的文件记录的数量
     */
    private int countSelected() {
        // Linear scan over selectedStates; an empty list gives 0.
        int selectedCount = 0;
        for (int i = 0; i < selectedStates.size(); i++) {
            if (selectedStates.get(i)) {
                selectedCount++;
            }
        }
        return selectedCount;
    }

    /**
     * 统计第一条被选中的文件记录的索引
     *
     * @return 如果至少存在一项记录被选中，
     * 这个返回时第一条被选中记录的索引；
     * 否则，返回0
     */
    private int findFirstSelected() {
        // Returns 0 both when entry 0 is the first selected and when nothing is selected, so
        // callers need at least one selection first, as deleteSelectedFiles ensures.
        for (int i = 0; i < selectedStates.size(); i++) {
            if (selectedStates.get(i)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 判断是否全部记录都被选中
     *
     * @return 如果全部记录都被选中，返回true；否则，返回false
     */
    private boolean isAllSelected() {
        // An empty list counts as all selected.
        boolean allSelected = true;
        for (boolean selected : selectedStates) {
            if (!selected) {
                allSelected = false;
                break;
            }
        }
        return allSelected;
    }

    /**
     * 判断是否没有记录被选中
     *
     * @return 如果没有记录选中，返回true；否则为false
     */
    private boolean isNoneSelected() {
        // An empty list counts as none selected.
        boolean noneSelected = true;
        for (boolean selected : selectedStates) {
            if (selected) {
                noneSelected = false;
                break;
            }
        }
        return noneSelected;
    }

    /**
     * 切换全选的状态，如果原来是选中，将所有的记录都设为false
     * 否则，设为true
     */
    private void toggleSelectAll() {
        // The checkbox has already changed state by the time this click handler runs, so its value
        // is the new target state. Sizes of entries that were unselected are added before each
        // flag is overwritten: sizes 100, 200, 300 with only 200 selected go from 200 to 600 when
        // checked; unchecking resets the total to 0.
        boolean selectAllStatus = selectAllCheckBox.isChecked();
        for (int i = 0; i < selectedStates.size(); i++) {
            boolean selected = selectedStates.get(i);
            long fileSize = fileList.get(i).size;
            if (!selected) {
                selectedSize += fileSize;
            }
            selectedStates.set(i, selectAllStatus);
        }

        int selectedCount = 0;
        if (selectAllStatus) {
            selectedCount = selectedStates.size();
        } else {
            selectedSize = 0;
        }
        topFileCountView.setText(String.valueOf(selectedCount));
        String fileCountFormat = getString(R.string.select_file_count);
        fileCountView.setText(String.format(fileCountFormat, selectedCount));

        String fileSizeFormat = getString(R.string.select_file_total_size);
        fileSizeView.setText(String.format(fileSizeFormat, FileUtils.formatFileSize(selectedSize)));
        adapter.notifyDataSetChanged();
    }

    /**
     * 清除item中的选择状态的数据
     */
    private void resetSelection() {
        // The adapter may still be null when no files were loaded, so notifying is guarded.
        setAllSelected(false);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 将所有的记录的选择状态设为isSelected
     *
     * @param isSelected 是否选中
     */
    private void setAllSelected(boolean isSelected) {
        // Overwrites flags in place, so the list keeps its length and stays aligned with fileList.
        for (int i = 0; i < selectedStates.size(); i++) {
            selectedStates.set(i, isSelected);
        }
    }

    /**
     * 切换标题布局，根据isShow确定
     * 是显示标题布局，还是显示编辑模式对应的titlebar
     *
     * @param isShow 是否显示标题布局
     */
    private void switchTitleBar(boolean isShow) {
        // Exactly one of the normal title bar and the edit bar is visible at a time.
        if (isShow) {
            titleLayout.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.GONE);
        } else {
            titleLayout.setVisibility(View.GONE);
            editLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 根据给定的文件记录列表创建被选状态列表，全部状态设为false
     *
     * @param fileRecords 给定的文件记录列表
     * @return 一个被选状态列表
     */
    private List<Boolean> buildSelectionList(List<FileRecord> fileRecords) {
        // One false per record, so the result has the same length as fileRecords; a null input
        // gives an empty list.
        List<Boolean> selections = new ArrayList<>();
        if (fileRecords != null) {
            for (FileRecord record : fileRecords) {
                selections.add(false);
            }
        }
        return selections;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue;
        switch (keyCode) {
            // In edit mode Back only leaves edit mode, and a second Back closes the page; the key
            // is reported as handled in both cases.
            case KeyEvent.KEYCODE_BACK:
                if (editMode) {
                    exitEditMode();
                } else {
                    finish();
                }
                retValue = true;
                break;
            default:
                retValue = super.onKeyDown(keyCode, event);
        }
        return retValue;
    }

    /**
     * Deletes the selected files off the UI thread and then removes the deleted entries from both
     * lists on the UI thread.
     */
    private class DeleteFilesTask implements Runnable {
        private List<FileRecord> files;
        private List<Boolean> selected;

        @Override
        public void run() {
            // These are the same list objects held by the activity fields, not copies, so removals
            // change fileList and selectedStates directly; they are made on the UI thread, which
            // the adapter reads them on.
            files = fileList;
            selected = selectedStates;
            boolean result;
            final List<Integer> deleted = new ArrayList<Integer>();
            // Walking from the last index down records the deleted indices in descending order,
            // which the removal loop relies on.
            for (int i = files.size() - 1; i >= 0; i--) {
                if (selected.get(i)) {
                    FileRecord record = files.get(i);
                    String filePath = record.path;
                    File f = new File(filePath);
                    // Directories go through FileUtils.deleteDirectory and plain files through
                    // File.delete; an entry whose delete fails is not recorded, so it stays in
                    // both lists with its flag still set.
                    if (f.isDirectory()) {
                        result = FileUtils.deleteDirectory(f);
                    } else {
                        result = f.delete();
                    }
                    if (result) {
                        FileScanHelper.scanPath(ReceivedHistoryActivity.this, f.getAbsolutePath());
                        deleted.add(i);
                    }
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Indices arrive in descending order, for example [5, 2], so removing 5 first
                    // leaves index 2 pointing at the same entry; the int loop variable selects the
                    // remove(int index) overload, not remove(Object).
                    for (int i : deleted) {
                        files.remove(i);
                        selected.remove(i);
                    }
                    loadingView.hide();
                    // When everything was removed, edit mode ends and the empty hint is shown;
                    // otherwise the select-all box is recomputed from the remaining flags.
                    if (fileList.size() <= 0) {
                        exitEditMode();
                        showNoFiles();
                    } else {
                        boolean allSelected = isAllSelected();
                        selectAllCheckBox.setChecked(allSelected);
                    }

                    // The displayed count and size are set back to zero after each delete.
                    selectedSize = 0;
                    topFileCountView.setText(String.valueOf(0));
                    String fileCountFormat = getString(R.string.select_file_count);
                    fileCountView.setText(String.format(fileCountFormat, 0));

                    String fileSizeFormat = getString(R.string.select_file_total_size);
                    fileSizeView.setText(String.format(fileSizeFormat, FileUtils.formatFileSize(0L)));

                    // 更新adapter中的 文件记录列表和被选状态列表，并通知更新适配器
                    fileList = files;
                    selectedStates = selected;
                    // The adapter is notified only after both lists have been trimmed, so it
                    // redraws from aligned data.
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
}
