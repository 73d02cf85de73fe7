/*
 * Collects the user's picks from the tab fragments into one list and keeps the count and total
 * size shown at the bottom up to date. Fragments call onFileChecked, onContactsFileChecked,
 * updateSelectedFiles or updateSelection; each call edits selectedFiles and then redraws the
 * summary. Send copies the list into SmartShare, then opens the transfer screen if the hotspot
 * service is ready, else the hotspot scan screen, and closes this screen. The toolbar confirm
 * button shows a search icon and opens SearchFileActivity.
 */
package com.zalvilor.android.airshare.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.zalvilor.android.airshare.SmartShare;
import com.zalvilor.android.airshare.adapter.TabPagerAdapter;
import com.zalvilor.android.airshare.bean.ContactsFileInfo;
import com.zalvilor.android.airshare.bean.FileInfo;
import com.zalvilor.android.airshare.fragment.FileSelectFragment;
import com.zalvilor.android.airshare.utils.FileUtils;
import com.zalvilor.android.airshare.utils.ToastUtils;
import com.zalvilor.android.hishare.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks the files to send: apps, pictures, videos, music and files in tabs. The fragments report
 * each change of the selection here; a true flag means files were removed from it.
 */
public class SmartShareMainActivity extends BaseServiceActivity {

    /**
     * Index of the FileSelectFragment tab in TabPagerAdapter; onRequestPermissionsResult casts the
     * page at this index, so it must match the adapter's order.
     */
    private static final int FILE_TAB = 4;

    /**
     * The current selection, in the order picked; contains and remove go by equals, and
     * updateSelection and onContactsFileChecked keep it free of duplicates.
     */
    private final ArrayList<FileInfo> selectedFiles = new ArrayList<FileInfo>();
    private TabPagerAdapter pagerAdapter;
    private TextView countText;
    private TextView sizeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_share_main);
        initViews();
    }

    @Override
    protected void initViews() {
        ViewPager pager = (ViewPager) findViewById(R.id.smart_share_pager);
        pagerAdapter = new TabPagerAdapter(this, getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Keeps every tab's page within the offscreen limit, so no tab's fragment is torn down
        // when the user switches tabs.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        ((TabLayout) findViewById(R.id.smart_share_tabs)).setupWithViewPager(pager);
        countText = (TextView) findViewById(R.id.smart_share_selected_count);
        sizeText = (TextView) findViewById(R.id.smart_share_selected_size);
        findViewById(R.id.smart_share_send).setOnClickListener(this);
        // confirmButton is inherited; here it shows a search icon, and onClick opens the search
        // screen from it.
        confirmButton.setImageResource(R.drawable.ic_search);
        confirmButton.setVisibility(View.VISIBLE);
        // Draws a count of 0 and a zero size before any fragment reports a pick.
        updateSummary();
    }

    /**
     * Nothing to do when the service connects; send reads hotSpotService's state at tap time
     * instead.
     */
    @Override
    public void onServiceReady() {
    }

    public void onFileChecked(boolean isCheckAction, FileInfo fileInfo) {
        // Passes isCheckAction straight through as the remove flag, so true drops the file from
        // the selection and false adds it.
        updateSelection(isCheckAction, Collections.singletonList(fileInfo));
    }

    /**
     * The one contacts entry leaves the selection when it holds no contacts, else it is in it.
     */
    public void onContactsFileChecked(ContactsFileInfo contactsFileInfo) {
        // Removing first and then re-adding moves the entry to the end and keeps at most one copy,
        // even if the same entry is reported twice.
        selectedFiles.remove(contactsFileInfo);
        if (!contactsFileInfo.isEmpty()) {
            selectedFiles.add(contactsFileInfo);
        }
        updateSummary();
    }

    /**
     * Delegates to updateSelection; the size shown is always summed afresh from selectedFiles by
     * updateSummary.
     */
    public void updateSelectedFiles(boolean remove, List files, long totalBytes) {
        updateSelection(remove, files);
    }

    /**
     * Applies one batch: with remove true each entry is taken out, otherwise each entry not yet
     * present is appended. For example, adding [a, b] while a is already picked appends only b.
     * The list is raw, so an entry that is not a FileInfo fails the cast on add.
     */
    public void updateSelection(boolean remove, List files) {
        for (Object file : files) {
            if (remove) {
                selectedFiles.remove(file);
            } else if (!selectedFiles.contains(file)) {
                selectedFiles.add((FileInfo) file);
            }
        }
        updateSummary();
    }

    private void updateSummary() {
        long total = 0;
        for (FileInfo file : selectedFiles) {
            // Contacts entries report their size through getFileSize rather than the field; e.g. a
            // 1,048,576-byte file plus a contacts entry of 2,048 gives 1,050,624 bytes before
            // formatting.
            total += file instanceof ContactsFileInfo ? ((ContactsFileInfo) file).getFileSize() : file.fileSize;
        }
        // Both strings must hold a matching format placeholder, an integer for the count and a
        // string for the size, or String.format throws.
        countText.setText(String.format(getString(R.string.select_file_count), selectedFiles.size()));
        sizeText.setText(String.format(getString(R.string.select_file_total_size), FileUtils.formatFileSize(total)));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == confirmButton) {
            startActivity(new Intent(this, SearchFileActivity.class));
        } else if (v.getId() == R.id.smart_share_send) {
            send();
        }
    }

    private void send() {
        // With nothing picked, a toast asks for files and the screen stays open.
        if (selectedFiles.isEmpty()) {
            ToastUtils.showLongToastRes(this, R.string.received_history_select_files);
            return;
        }
        // Hands over a copy, so later edits to this activity's list do not change what SmartShare
        // holds.
        SmartShare.getInstance().setSelectedFiles(new ArrayList<FileInfo>(selectedFiles));
        Intent intent = new Intent();
        // Brings an existing instance of the target screen to the front instead of stacking a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // hotSpotService may be null; a null or not-ready service sends the user to
        // ScanHotPotActivity first.
        if (hotSpotService != null && hotSpotService.isReady()) {
            intent.setClass(this, TransferActivity.class);
        } else {
            intent.setClass(this, ScanHotPotActivity.class);
        }
        startActivity(intent);
        // finish takes this screen off the back stack, so pressing back on the next screen does
        // not return here.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the contacts permission result is forwarded, to the fragment at FILE_TAB; every
        // result still reaches the superclass first.
        if (requestCode == FileSelectFragment.REQUEST_CODE_READ_CONTACTS) {
            ((FileSelectFragment) pagerAdapter.getItem(FILE_TAB)).handlePermissionResult(permissions, grantResults, requestCode);
        }
    }
}
