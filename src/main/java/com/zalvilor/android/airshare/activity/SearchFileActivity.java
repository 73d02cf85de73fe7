/*
 * Searches device files, contacts and installed apps for typed text, lists the matches and lets
 * the user pick some to send. Each edit starts a thread running the shared SearchRunnable, which
 * waits out any running search and then calls searchFiles with the latest text. searchFiles
 * queries fileScanner for every FileType, adds app matches and posts the whole set to uiHandler.
 * The handler refills results and selectedStates in place, two index-aligned lists shared with the
 * adapter. Taps flip entries in selectedStates; the send button turns selected items into FileInfo
 * objects, stores them in SmartShare and opens the next screen depending on the hotspot service.
 */
package com.zalvilor.android.airshare.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvilor.android.airshare.SmartShare;
import com.zalvilor.android.airshare.adapter.SearchResultAdapter;
import com.zalvilor.android.airshare.bean.AppInfo;
import com.zalvilor.android.airshare.bean.ContactsInfo;
import com.zalvilor.android.airshare.bean.FileInfo;
import com.zalvilor.android.airshare.bean.FileItem;
import com.zalvilor.android.airshare.bean.FileType;
import com.zalvilor.android.airshare.biz.FileScanHelper;
import com.zalvilor.android.airshare.config.StoragePaths;
import com.zalvilor.android.airshare.utils.ApkIconUtils;
import com.zalvilor.android.airshare.utils.FileUtils;
import com.zalvilor.android.airshare.utils.ToastUtils;
import com.zalvilor.android.hishare.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SearchFileActivity extends BaseServiceActivity {

    private ImageView backImg;
    private EditText searchEditText;
    /**
     * Latest typed text, written on the UI thread and read by search threads, hence volatile;
     * threads read it when they wake, so a burst of edits ends in searches for the newest text.
     */
    private volatile String searchText;
    private ListView resultList;
    /**
     * True while searchFiles builds a result set; search threads poll it, item taps are ignored
     * and uiHandler drops results while it is set.
     */
    private volatile boolean isSearching;
    private TextView noResultText;
    /**
     * Used only to look a contact up again when it is selected; fileScanner does the queries and
     * storage scans.
     */
    private FileScanHelper fileSearcher;
    private FileScanHelper fileScanner;
    private SearchRunnable searchRunnable;
    private FloatingActionButton sendButton;
    private LinearLayout fileInfoLayout;
    private TextView selectedCountText;
    private TextView selectedSizeText;
    private ScrollView hintScrollView;
    private static final String SEARCH_TEXT_KEY = "searchText";
    private static final String SEARCH_RESULT_LIST_KEY = "searchResultListText";
    /**
     * Type of the query in progress; searchFiles sets it before each query and
     * buildResultsFromCursor reads it to label and parse rows, so the two must run in that order
     * on one thread.
     */
    private FileType currentFileType;
    private SearchResultAdapter resultAdapter;
    private String tempDirPath;
    private File tempDir;
    private final int defaultCode = 1;
    private ImageView clearSearchImg;
    private String lastSearchText;
    private boolean hasSearchedBefore = false;

    private boolean allUnselected = true;
    /**
     * Index i of selectedStates is the flag for index i of results; uiHandler refills both in
     * place so the adapter keeps the same instances.
     */
    private List<FileItem> results = new ArrayList<>();
    private List<Boolean> selectedStates = new ArrayList<>();
    private boolean pendingSearch = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_file);
        fileSearcher = new FileScanHelper(this);
        this.searchRunnable = new SearchRunnable();
        this.fileScanner = new FileScanHelper(this);

        bindHotSpotService();
        initViews();
        setListeners();
    }

    @Override
    protected void initWindowFeatures() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Clears the contacts cache directory through FileUtils when it exists, otherwise creates it,
     * before the views are set up.
     */
    private void bindHotSpotService() {
        tempDirPath = StoragePaths.getContactsCacheDir();
        tempDir = new File(tempDirPath);
        if (tempDir.exists()) {
            FileUtils.deleteDirectory(tempDir, false);
        } else {
            tempDir.mkdirs();
        }
    }

    @Override
    protected void initViews() {
        this.backImg = (ImageView) findViewById(R.id.search_title_back_img);
        this.searchEditText = (EditText) findViewById(R.id.search_text_et);
        this.resultList = (ListView) findViewById(R.id.search_result_list);
        this.noResultText = (TextView) findViewById(R.id.search_no_result_text);
        this.sendButton = (FloatingActionButton) findViewById(R.id.search_file_send_btn);
        this.fileInfoLayout = (LinearLayout) findViewById(R.id.search_file_info_layout);
        this.clearSearchImg = (ImageView) findViewById(R.id.search_delete_search_text_img);
        this.hintScrollView = (ScrollView) findViewById(R.id.search_file_hint_scroll_view);

        this.selectedCountText = (TextView) findViewById(R.id.search_file_count);
        this.selectedSizeText = (TextView) findViewById(R.id.search_file_size);

        // Hint, selection summary and send button stay hidden until a search completes or an item
        // is selected.
        hintScrollView.setVisibility(View.GONE);
        fileInfoLayout.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
    }

    private void updateCountText(int count) {
        // Fills the count into the select_file_count format string, e.g. a count of 3.
        selectedCountText.setText(String.format(getString(R.string
                .select_file_count), count));
    }
    private void updateSizeText(String totalSize) {
        selectedSizeText.setText(String.format(getString(R.string
                .select_file_total_size), totalSize));
    }


    private void setListeners() {
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchFileActivity.this.finish();
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each non-empty edit starts its own thread; the shared runnable reads searchText
                // only after any running search ends, so fast typing can leave several threads
                // searching for the same newest text.
                searchText = s.toString();
                if (!TextUtils.isEmpty(searchText)) {
                    new Thread(searchRunnable).start();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the box removes the no-result message left from the last search.
                if (noResultText.getVisibility() == View.VISIBLE) {
                    if (TextUtils.isEmpty(s.toString())) {
                        noResultText.setText("");
                    }
                }

                // No search is started for empty text, so the old matches are dropped here
                // directly when the list is showing.
                if (hintScrollView.getVisibility() == View.GONE) {
                    if (TextUtils.isEmpty(s.toString())) {
                        if (results != null && results.size() > 0 && resultAdapter != null) {
                            results.clear();
                            resultAdapter.notifyDataSetChanged();
                        }
                    }
                }
                hasSearchedBefore = pendingSearch;
            }
        });
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
                // Ignored during a search because results and selectedStates are about to be
                // replaced.
                if (!isSearching) {
                    toggleSelection(position, selectedStates, results);
                }
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items are resolved to files at send time, so sizes reflect the files on disk
                // now.
                ArrayList<FileInfo> files = getSelectedFiles();
                if (files.size() == 0) {
                    ToastUtils.showLongToastRes(activity, R.string
                            .received_history_select_files);
                } else {
                    Intent intent = new Intent();
                    SmartShare.getInstance().setSelectedFiles(files);
                    // REORDER_TO_FRONT brings an existing instance of the target activity forward
                    // instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // With a ready hotspot service the files go straight to TransferActivity;
                    // otherwise, including when the service is null, ScanHotPotActivity opens
                    // first.
                    if (hotSpotService != null && hotSpotService.isReady()) {
                        intent.setClass(SearchFileActivity.this, TransferActivity.class);
                    } else {
                        intent.setClass(SearchFileActivity.this, ScanHotPotActivity.class);
                    }

                    startActivity(intent);
                }
            }
        });

        clearSearchImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the watcher, which clears the list and the message.
                searchEditText.setText("");
            }
        });
    }

    private void hideKeyboard() {
        //隐藏键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context
                .INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    /**
     * One FileInfo per selected index, using the item's id as the file path and its description as
     * display name; for contacts toggleSelection sets the id to the found contact's file name.
     * File.length gives 0 for a missing file.
     */
    private ArrayList<FileInfo> getSelectedFiles() {
        ArrayList<FileInfo> files = new ArrayList<>();
        for (int i = 0; i < results.size(); i++) {
            if (selectedStates.get(i)) {
                FileItem fileItem = results.get(i);
                File file = new File(fileItem.getId());
                FileInfo fileInfo = new FileInfo(file.getAbsolutePath(), file.length());
                fileInfo.setDisplayName(fileItem.getDescription());
                files.add(fileInfo);
            }
        }
        return files;
    }

    private void toggleSelection(int position, List<Boolean> selectedStates, List<FileItem>
            contentList) {
        if (selectedStates.size() >= position && contentList.size() >= position) {
            // Flipped first, then restored below if a newly selected contact can no longer be
            // found.
            boolean isSelected = selectedStates.get(position);
            selectedStates.set(position, !isSelected);

            String searchStr = searchEditText.getText().toString();
            // Only a newly selected contact needs work, since its id must name a file before it
            // can be sent.
            if (!isSelected) {
                FileItem fileItem = contentList.get(position);
                if (fileItem.getType() == FileType.CONTACTS) {
                    String fileName = fileItem.getDescription();
                    // Looks the contact up by the number stored in description and the raw contact
                    // id stored in extension; fullFileName then becomes the id that
                    // getSelectedFiles treats as a path.
                    ContactsInfo contactsInfo = fileSearcher.findContact(fileName, fileItem
                            .getExtension());
                    if (contactsInfo != null) {
                        fileItem.setId(contactsInfo.fullFileName);
                        contentList.set(position, fileItem);
                    } else {
                        // Contact not found: restore the old flag, warn, and rerun the search on
                        // this thread so the list is rebuilt from current contacts through
                        // uiHandler.
                        selectedStates.set(position, isSelected);
                        ToastUtils.showLongToastRes(this, R.string
                                .search_file_contact_info_change_hint);
                        if (!TextUtils.isEmpty(searchStr)) {
                            searchFiles(searchStr);
                        }
                        return;
                    }
                }
            }
            // Summary and send button show only while something is selected; count and size are
            // recomputed from scratch on each toggle.
            if (isNoneSelected()) {
                fileInfoLayout.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);
            } else {
                fileInfoLayout.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                updateCountText(countSelected());
                updateSizeText(getSelectedTotalSize());
            }
            // Both callers pass the field lists themselves, so these assignments keep the fields
            // on the instances the adapter shows.
            this.selectedStates = selectedStates;
            this.results = contentList;
            resultAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sums the selected files' byte sizes and formats the total, e.g. 1024 and 2048 bytes are
     * formatted as 3072.
     */
    private String getSelectedTotalSize() {
        ArrayList<FileInfo> files = getSelectedFiles();
        long size = 0L;
        for (int i = 0; i < files.size(); i++) {
            size += files.get(i).fileSize;
        }
        return FileUtils.formatFileSize(size);
    }

    private int countSelected() {
        int count = 0;
        for (boolean selected : selectedStates) {
            if (selected) {
                count++;
            }
        }
        return count;
    }

    private boolean isNoneSelected() {
        for (boolean selected : selectedStates) {
            if (selected) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onServiceReady() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both scans run on every resume, ahead of any query typed afterwards.
        fileScanner.scanExternalStorage(this);
        fileScanner.scanSavedDirectory(this);
    }

    private class SearchRunnable implements Runnable {
        @Override
        public void run() {
            // Polls every 200 ms until no search is running, so the thread reads the newest
            // searchText only when it wakes.
            while (isSearching) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The text may have been cleared while waiting; nothing is searched then.
            if(!TextUtils.isEmpty(searchText)) {
                searchFiles(searchText);
            }
        }
    }

    private synchronized void searchFiles(String searchText) {
        // isSearching is cleared only after the bundle is built. While it is true, the handler
        // drops result messages, so results arriving during another search are discarded.
        // Searches that wake together run one at a time, since they share currentFileType.
        isSearching = true;
        ArrayList<FileItem> resultDatas = new ArrayList<>();
        // App matches are fetched first but appended after all file types, so they come last in
        // the list.
        List<AppInfo> apps = ApkIconUtils.searchApps(this, searchText);
        FileType[] allFileType = FileType.getAllType();
        Cursor cursor = null;

        for (int i = 0; i < allFileType.length; i++) {
            currentFileType = allFileType[i];

            if (currentFileType == FileType.CONTACTS) {
                // Contacts are skipped entirely without READ_CONTACTS rather than queried.
                if(!ApkIconUtils.hasPermission(activity, Manifest.permission.READ_CONTACTS)) {
                    continue;
                }
            }

            // buildResultsFromCursor also closes the cursor it is given.
            cursor = fileScanner.queryFiles(currentFileType, searchText);

            List<FileItem> appendList = buildResultsFromCursor(cursor);
            if (appendList.size() > 0) {
                resultDatas.addAll(appendList);
            }

            if(cursor != null) {
                cursor.close();
            }
        }

        List<FileItem> appendList = buildAppResults(apps);
        if (appendList.size() > 0) {
            resultDatas.addAll(appendList);
        }

        Bundle bundle = new Bundle();
        bundle.putString(SEARCH_TEXT_KEY, searchText);
        bundle.putSerializable(SEARCH_RESULT_LIST_KEY, resultDatas);

        isSearching = false;
        Message msg = Message.obtain();
        // 1 is the only message code uiHandler handles.
        msg.what = 1;
        msg.setData(bundle);
        uiHandler.sendMessage(msg);
    }

    /**
     * Turns query rows into FileItems for currentFileType and stores a localized category label in
     * path. Contacts read the number from column 0, name from column 1 and the raw id from _id;
     * other types read modified time from column 0, path from 1 and size from 2.
     */
    private List<FileItem> buildResultsFromCursor(Cursor cursor) {
        List<FileItem> results = new ArrayList<>();

        String path = null;
        // A type not listed here leaves the label null.
        switch (currentFileType) {
            case PICTURE:
                path = getString(R.string.search_result_picture_text);
                break;
            case AUDIO:
                path = getString(R.string.search_result_audio_text);
                break;
            case VIDEO:
                path = getString(R.string.search_result_video_text);
                break;
            case TEXT:
                path = getString(R.string.search_result_text_text);
                break;
            case ARCHIVES:
                path = getString(R.string.search_result_archives_text);
                break;
            case APK:
                path = getString(R.string.search_result_apk_text);
                break;
            case CONTACTS:
                path = getString(R.string.search_result_contacts_text);
                break;
        }
        if (cursor != null && cursor.getCount() > 0) {

            while (cursor.moveToNext()) {
                FileItem fileItem = new FileItem();
                fileItem.setPath(path);
                fileItem.setType(currentFileType);
                if (currentFileType == FileType.CONTACTS) {
                    // description holds the number and extension the raw contact id;
                    // toggleSelection later uses both to find the contact again.
                    String number = cursor.getString(0);
                    String name = cursor.getString(1);
                    String rawContactId = cursor.getString(cursor.getColumnIndex("_id"));
                    fileItem.setDescription(number);
                    fileItem.setName(name);
                    fileItem.setExtension(rawContactId);

                } else if (currentFileType == FileType.TEXT || currentFileType == FileType
                        .ARCHIVES) {

                    String fullPath = cursor.getString(1);
                    // Keeps the part after the last slash, e.g. /sdcard/docs/report.txt gives
                    // report.txt; a path without a slash stays whole since lastIndexOf returns -1.
                    String fileName = fullPath.substring(fullPath.lastIndexOf("/") + 1);

                    fileItem.setId(cursor.getString(1));
                    fileItem.setDescription(fileName);
                    fileItem.setSize(cursor.getLong(2));
                    fileItem.setModified(cursor.getLong(0));
                    // Kept only if the file name itself contains the text, case-sensitively, and
                    // no equal item by FileItem.equals was collected; this reads the searchText
                    // field, the latest typed text, not the searchFiles argument.
                    if (!fileName.contains(searchText) || results.contains(fileItem)) {
                        continue;
                    }

                } else {
                    fileItem.setId(cursor.getString(1));
                    // Column 4 supplies the description for the remaining types.
                    fileItem.setDescription(cursor.getString(4));
                    fileItem.setSize(cursor.getLong(2));
                    fileItem.setModified(cursor.getLong(0));

                }

                results.add(fileItem);
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return results;
    }

    /**
     * Wraps each matching app as an APK item whose id is its package file path and size that
     * file's length; mimeType carries the icon path rather than a MIME type.
     */
    private List<FileItem> buildAppResults(List<AppInfo> apps) {
        List<FileItem> results = new ArrayList<>();

        if (apps != null) {
            for (int i = 0; i < apps.size(); i++) {

                FileItem fileItem = new FileItem();
                fileItem.setPath(getString(R.string.search_result_apk_text));
                AppInfo appInfo = apps.get(i);
                String filePath = appInfo.getFilePath();
                File file = new File(filePath);
                fileItem.setType(FileType.APK);
                fileItem.setId(filePath);
                fileItem.setDescription(appInfo.getAppName());
                fileItem.setSize(file.length());
                fileItem.setMimeType(appInfo.getAppIconPath());

                results.add(fileItem);
            }
        }

        return results;
    }

    /**
     * One false per result, so each new result set starts unselected; a null list gives an empty
     * one.
     */
    private List<Boolean> createSelectionStates(List<FileItem> results) {
        List<Boolean> selectStatus = new ArrayList<>();
        if (results != null) {
            for (int i = 0; i < results.size(); i++) {
                selectStatus.add(false);
            }
        }

        return selectStatus;
    }

    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // A result arriving while another search runs is dropped; that search posts
                    // its own set afterwards.
                    if (!isSearching) {
                        Bundle data = msg.getData();
                        List<FileItem> results = (List<FileItem>) data.getSerializable
                                (SEARCH_RESULT_LIST_KEY);
                        List<Boolean> selectStatus = createSelectionStates(results);

                        selectedStates.clear();

                        SearchFileActivity.this.results.clear();
                        // If the box was emptied since the search began, the lists stay empty
                        // instead of showing the old matches.
                        if(!TextUtils.isEmpty(searchEditText.getText().toString())) {
                            selectedStates.addAll(selectStatus);
                            SearchFileActivity.this.results.addAll(results);
                        }

                        // The adapter is created once over the two field lists, which is why they
                        // are refilled in place rather than replaced.
                        if (resultAdapter == null) {
                            resultAdapter = new SearchResultAdapter(SearchFileActivity.this,
                                    SearchFileActivity.this.results, selectedStates) {
                                @Override
                                public void onItemChecked(int position) {
                                    hideKeyboard();
                                    if (!isSearching) {
                                        toggleSelection(position, SearchFileActivity.this.selectedStates, SearchFileActivity.this.results);
                                    }
                                }
                            };
                            resultList.setAdapter(resultAdapter);
                        } else {
                            resultAdapter.notifyDataSetChanged();
                        }

                        // The list shows when there are matches or the box is empty; otherwise the
                        // hint names the text that was searched.
                        if (SearchFileActivity.this.results.size() > 0 || TextUtils.isEmpty
                                (searchEditText.getText().toString())) {
                            resultList.setVisibility(View.VISIBLE);
                            hintScrollView.setVisibility(View.GONE);
                        } else {
                            resultList.setVisibility(View.GONE);
                            hintScrollView.setVisibility(View.VISIBLE);
                            String searchText = data.getString(SEARCH_TEXT_KEY);
                            noResultText.setText(String.format(getString(R.string
                                    .search_result_no_data_text), searchText));
                        }
                        // A new result set has nothing selected, so the summary and send button
                        // are hidden.
                        fileInfoLayout.setVisibility(View.GONE);
                        sendButton.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

}
