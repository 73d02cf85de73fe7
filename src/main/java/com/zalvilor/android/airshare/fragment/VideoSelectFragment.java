/*
 * Reads videos from the external media store on a worker thread, ordered by title, and shows them
 * in a plain list under a title bar that holds the count and a select-all box. onCreateView builds
 * the views and a fling-aware scroll listener once. initAdapter then starts the loader only when
 * there is no adapter or it is empty, and only if storage permission is granted. run builds a
 * local list and posts it, and handleMessage makes it the videoList field, which the select-all
 * box, row clicks and onFileChecked then work on.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvilor.android.airshare.adapter.VideoAdapter;
import com.zalvilor.android.airshare.bean.FileInfo;
import com.zalvilor.android.airshare.bean.VideoInfo;
import com.zalvilor.android.airshare.utils.MediaInfoUtils;
import com.zalvilor.android.hishare.R;

import java.util.ArrayList;
import java.util.List;

public class VideoSelectFragment extends BaseSelectFragment {

    private VideoAdapter videoAdapter;
    private ListView listView;
    private TextView fileCountText;
    private ImageView allCheckBox;
    private RelativeLayout titleLayout;

    /**
     * Starts as an empty list so the select-all box, updateAllCheckState and onFileChecked can run
     * before loading. handleMessage replaces it with the loaded list.
     */
    private List<VideoInfo> videoList = new ArrayList<VideoInfo>();
    private boolean allChecked = false;

    public static VideoSelectFragment newInstance(){
        VideoSelectFragment fragment = new VideoSelectFragment();
        return fragment;
    }

    @Override
    public void onFileChecked(boolean isCheckAction, FileInfo fileInfo) {
        // A true flag resets the box icon and redraws, leaving allChecked and the items unchanged.
        // A false flag unchecks the matching video, if any, and recomputes the box.
        if (isCheckAction) {
            allCheckBox.setImageResource(R.drawable.ic_file_unchecked);
            videoAdapter.notifyDataSetChanged();
        } else if (videoList.size() > 0) {
            int index = videoList.indexOf(fileInfo);
            if (index != -1) {
                VideoInfo videoInfo = videoList.get(index);
                videoInfo.setChecked(false);
                videoAdapter.notifyDataSetChanged();
                updateAllCheckState();
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept when the view is recreated, so the loaded list stays on it.
        if (rootView == null) {
            initView(inflater, container);
            initViews();
            initScrollListener();
        }
        initAdapter();

        return rootView;
    }

    private void initAdapter() {
        if (videoAdapter == null || videoAdapter.getCount() == 0) {
            videoAdapter = new VideoAdapter(activity);
            // Thumbnails start enabled. The scroll listener turns them off only while the list is
            // flinging.
            videoAdapter.setShowThumbnails(true);
            listView.setAdapter(videoAdapter);
            handler = new Handler(this);
            if (hasStoragePermission()) {
                thread = new Thread(this);
                thread.start();
            }
        }
    }

    @Override
    public void run() {
        Uri localUri = MediaStore.Video.Media.getContentUri("external");
        Context localContext = activity.getApplicationContext();
        ContentResolver localContentResolver = localContext.getContentResolver();
        // This local list shadows the field, so the loader never writes to the field. The list
        // reaches the UI thread only through msg.obj.
        List<VideoInfo> videoList = new ArrayList<VideoInfo>();
        String sortOrder = MediaStore.Video.VideoColumns.TITLE;
        Cursor cursor = localContentResolver.query(localUri, null, null, null, sortOrder);
        // If moveToFirst fails there are no rows. Otherwise one row is read per pass until the
        // cursor is closed or has no next row, and rows for which buildVideoInfo returns null are
        // skipped.
        if ((cursor!= null)&&(cursor.moveToFirst())){
            while (!cursor.isClosed()) {
                VideoInfo videoInfo = MediaInfoUtils.buildVideoInfo(cursor);
                if(videoInfo!=null){
                    videoList.add(videoInfo);
                }
                if (cursor.isClosed() || !cursor.moveToNext()) {
                    break;
                }
            }
        }
        // The cursor is closed before the result is posted, whether or not any row was read.
        if (cursor != null) {
            cursor.close();
        }
        Message msg = handler.obtainMessage();
        if (videoList.size()<1){
            msg.what = MSG_EMPTY;
            handler.sendMessage(msg);
        }else{
            msg.what = MSG_LOADED;
            msg.obj = videoList;
            handler.sendMessage(msg);
        }
    }

    private void initScrollListener() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any state other than a fling, whether idle or a touch scroll, turns thumbnails
                // back on.
                if (scrollState == SCROLL_STATE_FLING) {
                    videoAdapter.setShowThumbnails(false);
                } else {
                    videoAdapter.setShowThumbnails(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        switch (id){
            case R.id.all_file_check:
                // Only videos whose state changes are updated and dispatched. Clearing sends true
                // for each video that was checked, and selecting sends false for each video that
                // was not.
                if(allChecked){
                    allCheckBox.setImageResource(R.drawable.ic_file_unchecked);
                    allChecked = !allChecked;
                    for (int i=0;i<videoList.size();i++){
                        if(videoList.get(i).isChecked()){
                            videoList.get(i).setChecked(allChecked);
                            dispatchFileCheck(!allChecked,videoList.get(i));
                        }
                    }
                }else{
                    allCheckBox.setImageResource(R.drawable.checkbox_select);
                    allChecked = !allChecked;
                    for (int i=0;i<videoList.size();i++){
                        VideoInfo info = videoList.get(i);
                        if(!info.isChecked()){
                            videoList.get(i).setChecked(allChecked);
                            dispatchFileCheck(!allChecked,videoList.get(i));
                        }
                    }
                }
                videoAdapter.notifyDataSetChanged();
                break;
        }
    }

    private void initView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_video_select,container,false);

        listView = (ListView) rootView.findViewById(R.id.video_list);
        fileCountText = (TextView)rootView.findViewById(R.id.file_count);
        listView.setOnItemClickListener(this);
        allCheckBox = (ImageView)rootView.findViewById(R.id.all_file_check);
        allCheckBox.setOnClickListener(this);
        titleLayout = (RelativeLayout)rootView.findViewById(R.id.title_layout);
        titleLayout.setVisibility(View.GONE);
        ViewParent viewParent = rootView.getParent();
        if (viewParent != null) {
            ViewGroup parent = (ViewGroup)viewParent;
            parent.removeAllViewsInLayout();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        // The flag passed on is the negation of the new state, so a row that has just become
        // checked is dispatched with false.
        VideoInfo info = (VideoInfo)parent.getItemAtPosition(position);
        info.setChecked(!info.isChecked());
        videoAdapter.notifyDataSetChanged();
        dispatchFileCheck(!info.isChecked(),info);
        updateAllCheckState();
    }

    private void updateAllCheckState(){
        // The loop stops at the first unchecked video. An empty list falls through, so allChecked
        // becomes true and the checked icon is shown.
        for (int i=0;i<videoList.size();i++){
            VideoInfo info = videoList.get(i);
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
    public boolean handleMessage(Message msg) {
        // For every message the list is first shown and the loading layout hidden. MSG_EMPTY then
        // reverses both.
        listView.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        switch (msg.what) {
            case MSG_EMPTY:
                listView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                loadEndView.setVisibility(View.VISIBLE);
                loadIcon.setImageResource(R.drawable.ic_video_empty);
                loadDescText.setText(activity.getString(R.string.video_empty));
                titleLayout.setVisibility(View.GONE);
                break;

            case MSG_LOADED:
                // From this point the field holds the loader's list, the same list passed to the
                // adapter below, so later check changes act on those objects.
                videoList = (List<VideoInfo>) msg.obj;
                titleLayout.setVisibility(View.VISIBLE);
                // The count is the size of the loaded list, formatted into the video_count string.
                fileCountText.setText(String.format(getResources().getString(R.string.video_count), videoList.size()));
                videoAdapter.replaceItems(videoList);
                break;
            default:
                break;
        }
        return false;
    }
}
