/*
 * Reads audio from the external media store on a worker thread, sorts it by pinyin and shows it in
 * a sticky-header list under a title bar that holds a count and a select-all box. onCreateView
 * builds the views once, and initAudioList then creates the adapter, a scroll listener that
 * requests thumbnails when scrolling stops, the Handler and, if storage permission is granted, the
 * loader thread. run fills the audioList field and posts MSG_EMPTY or MSG_LOADED, after which
 * handleMessage replaces the loading layout with either the list and its count or an empty state.
 * Row clicks, the select-all box and onFileChecked keep each item's flag, the box icon and
 * allChecked in step.
 */
package com.zalvilor.android.airshare.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvilor.android.airshare.adapter.AudioListAdapter;
import com.zalvilor.android.airshare.bean.AudioInfo;
import com.zalvilor.android.airshare.bean.FileInfo;
import com.zalvilor.android.airshare.utils.MediaInfoUtils;
import com.zalvilor.android.airshare.utils.ThumbnailLoader;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import com.zalvilor.android.hishare.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioSelectFragment extends BaseSelectFragment {

    private AudioListAdapter audioAdapter;
    /**
     * run assigns this on the loader thread, and the UI thread reads it later. It stays null until
     * run starts.
     */
    private List<AudioInfo> audioList;
    private StickyListHeadersListView listView;
    private ImageView allCheckBox;
    private RelativeLayout titleLayout;
    private TextView fileCountText;
    /**
     * Set true only when updateAllCheckState finds every item checked or the select-all box has
     * just checked them all. It decides which way the next tap on the box goes.
     */
    private boolean allChecked = false;

    public static AudioSelectFragment newInstance(){
        AudioSelectFragment fragment = new AudioSelectFragment();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // As in the grid fragments, the inflated view is kept when the view is recreated, so the
        // loaded list stays on its list view.
        if (rootView == null) {
            initView(inflater, container);
            initViews();
        }
        initAudioList();
        return rootView;
    }

    private void initAudioList() {
        // A load starts only when there is no adapter or it is empty, so a view that comes back
        // keeps its rows.
        if (audioAdapter == null || audioAdapter.getCount() == 0) {
            audioAdapter = new AudioListAdapter(activity);
            listView.setAdapter(audioAdapter);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                // onScroll keeps these as a half-open range of positions: a first position of 5
                // with 4 rows visible gives 5 up to but not including 9.
                int firstVisible, lastVisible;


                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    audioAdapter.setScrolling(true);
                    if (scrollState == SCROLL_STATE_IDLE) {
                        // Thumbnails are requested only once scrolling settles. For each visible
                        // position, the row's image view is found by its position tag.
                        for (int i = firstVisible; i < lastVisible; i++) {

                            ImageView imageView = ((ImageView) listView.findViewWithTag(i));
                            AudioInfo info = (AudioInfo) audioAdapter.getItem(i);
                            ThumbnailLoader.showAudioThumbnail(activity, info.getFileUrl(), imageView,
                                    info.getAlbumId(),null);
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
                    firstVisible = first;
                    lastVisible = first + visibleCount;
                }
            });

            // Without storage permission no load starts, so the loading layout stays as
            // initViews() left it.
            // The Handler is created on the UI thread, so results posted by run() are handled
            // there. It exists before the loader starts, which posts to it.
            handler = new Handler(this);
            if (hasStoragePermission()) {
                thread = new Thread(this);
                thread.start();
            }
        }
    }
    private void initView(LayoutInflater inflater, ViewGroup container){
        rootView = inflater.inflate(R.layout.fragment_audio_select,container,false);

        listView = (StickyListHeadersListView) rootView.findViewById(R.id.stickListViewAudio);
        listView.setSelector(android.R.color.transparent);
        listView.setDivider(null);
        listView.setOnItemClickListener(this);
        titleLayout = (RelativeLayout)rootView.findViewById(R.id.title_layout);
        // The title bar with the count and the select-all box stays hidden until a non-empty
        // result arrives.
        titleLayout.setVisibility(View.GONE);
        allCheckBox = (ImageView)rootView.findViewById(R.id.all_file_check);
        allCheckBox.setOnClickListener(this);
        fileCountText = (TextView)rootView.findViewById(R.id.file_count);

        ViewParent viewParent = rootView.getParent();
        if (viewParent != null) {
            ViewGroup parent = (ViewGroup)viewParent;
            parent.removeAllViewsInLayout();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The base implementation does nothing.
        super.onItemClick(parent,view,position,id);

        AudioInfo info = (AudioInfo)parent.getItemAtPosition(position);
        // The flag passed on is the negation of the new state, so a row that has just become
        // checked is dispatched with false.
        info.setChecked(!info.isChecked());
        audioAdapter.notifyDataSetChanged();
        dispatchFileCheck(!info.isChecked(),info);

        updateAllCheckState();
    }

    private void updateAllCheckState(){
        // The loop stops at the first unchecked item. For example, with three items and the second
        // unchecked, it ends at index 1 and shows the unchecked icon. An empty list falls through
        // and counts as all checked.
        for (int i=0;i<audioList.size();i++){
            AudioInfo info = audioList.get(i);
            if(!info.isChecked()){
                allChecked = false;
                allCheckBox.setImageResource(R.drawable.ic_file_unchecked);
                return;
            }
        }
        allChecked = true;
        allCheckBox.setImageResource(R.drawable.checkbox_select);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        switch (id){
            case R.id.all_file_check:
                // Only items whose state actually changes are updated and dispatched. Clearing
                // sends true for each item that was checked, and selecting sends false for each
                // item that was not.
                if(allChecked){
                    allCheckBox.setImageResource(R.drawable.ic_file_unchecked);
                    allChecked = !allChecked;
                    for (int i=0;i<audioList.size();i++){
                        if(audioList.get(i).isChecked()){
                            audioList.get(i).setChecked(allChecked);
                            dispatchFileCheck(!allChecked,audioList.get(i));
                        }
                    }
                }else{
                    allCheckBox.setImageResource(R.drawable.checkbox_select);
                    allChecked = !allChecked;
                    for (int i=0;i<audioList.size();i++){
                        if(!audioList.get(i).isChecked()){
                            audioList.get(i).setChecked(allChecked);
                            dispatchFileCheck(!allChecked,audioList.get(i));
                        }
                    }
                }
                audioAdapter.notifyDataSetChanged();
                break;
        }
    }


    @Override
    public void onFileChecked(boolean isCheckAction, FileInfo fileInfo) {
        // A true flag resets the box icon to unchecked and redraws, leaving allChecked and the
        // items unchanged. A false flag unchecks the matching item, if there is one, and
        // recomputes the box.
        if(isCheckAction){
            allCheckBox.setImageResource(R.drawable.ic_file_unchecked);
            audioAdapter.notifyDataSetChanged();
        }
        else if(audioList!=null&&audioList.size()>0){
            int index = audioList.indexOf(fileInfo);
            if(index!=-1){
                AudioInfo info = audioList.get(index);
                info.setChecked(false);
                audioAdapter.notifyDataSetChanged();
                updateAllCheckState();
            }
        }
    }


    @Override
    public void run() {
        Uri localUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Context localContext = activity.getApplicationContext();
        ContentResolver localContentResolver = localContext.getContentResolver();
        List<String> paths =new ArrayList<String>();
        // A new list is assigned before the query, so the field refers to the list while it is
        // being filled.
        audioList = new ArrayList<AudioInfo>();
        String sortOrder = MediaStore.Audio.AudioColumns.TITLE_KEY;
        // Rows come back in TITLE_KEY order.
        Cursor cursor = localContentResolver.query(localUri, null, null,
                null, sortOrder);
        // If moveToFirst fails there are no rows. Otherwise the loop reads one row per pass and
        // stops when the cursor is closed or has no next row. Rows for which buildAudioInfo
        // returns null are skipped.
        if ((cursor!= null)&&(cursor.moveToFirst())){
            while (!cursor.isClosed()) {
                AudioInfo audioInfo = MediaInfoUtils.buildAudioInfo(cursor);
                if(audioInfo!=null){
                    // paths collects each item's pinyin in query order and is what the UI receives
                    // in msg.obj. It is not re-sorted along with audioList.
                    paths.add(audioInfo.getPinyin());
                    audioList.add(audioInfo);
                }
                if (cursor.isClosed() || !cursor.moveToNext()) {
                    break;
                }
            }
        }
        Message msg = handler.obtainMessage();
        if (audioList.size()<1) {
            msg.what = msg.what = MSG_EMPTY;
            handler.sendMessage(msg);
        }else {
            // Only audioList is reordered here. msg.obj carries the paths list.
            Collections.sort(audioList, new AudioInfo.PinyinComparator());
            msg.obj = paths;
            msg.what = MSG_LOADED;
            handler.sendMessage(msg);
        }

    }


    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_EMPTY:
                // The message is ignored once the fragment is no longer added, because the loader
                // can finish after the fragment is detached and getResources() needs an attached
                // host.
                if (isAdded()) {
                    listView.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                    loadEndView.setVisibility(View.VISIBLE);
                    loadIcon.setImageResource(R.drawable.ic_music_empty);
                    loadDescText.setText(activity.getString(R.string.audio_empty));
                    titleLayout.setVisibility(View.GONE);
                }
                break;

            case MSG_LOADED:
                if (isAdded()) {
                    titleLayout.setVisibility(View.VISIBLE);
                    // The count is audioList's size, read on the UI thread after run has finished
                    // filling the list.
                    fileCountText.setText(String.format(getResources().getString(R.string.music_count), audioList.size()));
                    loadingLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    // The adapter receives the pinyin list that run sent in msg.obj.
                    audioAdapter.setSelectedPaths((List) msg.obj);
                    if (audioList != null && audioList.size() > 0) {
                        audioAdapter.replaceItems(audioList);
                    }
                }

                break;

            default:
                break;
        }
        // Returns false in every case, including after handling one of these messages.
        return false;
    }
}
