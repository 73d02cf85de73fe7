/*
 * Queries the media store for images, newest first, on a worker thread, keeps those whose file
 * still exists, groups them by capture day and shows them in a sticky-header grid. initAdapter
 * starts the loader when there is no adapter or it is empty, and only if storage permission is
 * granted. run posts MSG_LOADED with the list, or MSG_EMPTY, to the Handler, and handleMessage
 * shows either the grid or the empty state. Tapping a cell toggles it and reports the change
 * through dispatchFileCheck, and onFileChecked applies unchecks that come back.
 */
package com.zalvilor.android.airshare.fragment;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zalvilor.android.airshare.adapter.ImageGridAdapter;
import com.zalvilor.android.airshare.bean.FileInfo;
import com.zalvilor.android.airshare.bean.ImageInfo;
import com.zalvilor.android.airshare.utils.IoUtils;
import com.zalvilor.android.airshare.utils.TimeUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.zalvilor.android.hishare.R;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PictureSelectFragment extends BaseSelectFragment{

    /**
     * Only the file path (DATA), size, capture time and id columns are requested.
     */
    private static final String[] IMAGE_PROJECTION = { MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media._ID };
    private StickyGridHeadersGridView gridView;
    private ImageGridAdapter imageAdapter;
    /**
     * A day-only pattern used to reduce a capture time to its calendar day.
     */
    private String dateFormat = "yyyy-MM-dd";

    public static PictureSelectFragment newInstance(){
        PictureSelectFragment fragment = new PictureSelectFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_picture_select, container, false);
            initViews();
            initGridView();
        }
        initAdapter();
        // The listener is rebound each time because initAdapter may have created a new adapter
        // with its own image loader.
        gridView.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(imageAdapter.getImageLoader(), false, false));
        return rootView;
    }

    private void initGridView() {
        gridView = (StickyGridHeadersGridView) rootView.findViewById(R.id.stickGridImage);
        gridView.setSelector(android.R.color.transparent);
        gridView.setOnItemClickListener(this);

    }

    protected void initAdapter() {
        // A load starts only when there is no adapter or it is empty. The Handler is created even
        // without permission, but no thread is started then.
        if (imageAdapter == null || imageAdapter.getCount() == 0) {
            imageAdapter = new ImageGridAdapter(activity);
            gridView.setAdapter(imageAdapter);
            handler = new Handler(this);
            if (hasStoragePermission()) {
                thread = new Thread(this);
                thread.start();
            }
        }
    }


    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_EMPTY:
                gridView.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                loadEndView.setVisibility(View.VISIBLE);
                loadIcon.setImageResource(R.drawable.ic_photo_empty);
                loadDescText.setText(activity.getString(R.string.photo_empty));
                break;

            case MSG_LOADED:
                loadingLayout.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                List<ImageInfo> sorted = (List<ImageInfo>) msg.obj;
                imageAdapter.replaceItems(sorted);
                break;
            default:
                break;
        }

        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Negative positions are ignored.
        if (position >= 0) {
            ImageInfo info = (ImageInfo) imageAdapter.getItems().get(position);
            boolean isCheck = ((ImageInfo) imageAdapter.getItems().get(position)).isCheck();
            ((ImageInfo) imageAdapter.getItems().get(position)).setIsCheck(!isCheck);
            imageAdapter.notifyDataSetChanged();
            // The flag is the negation of the new state, so an image that has just become checked
            // is dispatched with false.
            dispatchFileCheck(!info.isCheck(),info);
        }
    }



    @Override
    public void onFileChecked(boolean isCheckAction, FileInfo fileInfo) {
        // A true flag only redraws. Otherwise the entry that indexOf matches through equals is
        // unchecked, and nothing happens if there is no match.
        if(isCheckAction && imageAdapter!=null){
            imageAdapter.notifyDataSetChanged();
        }
        else if(imageAdapter!=null && imageAdapter.getItems()!=null && imageAdapter.getItems().size()>0){
            int index = imageAdapter.getItems().indexOf(fileInfo);
            if(index!=-1){
                ((ImageInfo)imageAdapter.getItems().get(index)).setIsCheck(false);
                imageAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void run() {
        ContentResolver localContentResolver = activity.getApplicationContext().getContentResolver();
        List<ImageInfo> imageUrls = new ArrayList<ImageInfo>();
        Cursor cursor = localContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                IMAGE_PROJECTION, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        // A null or empty cursor leaves the list empty. Because moveToNext starts before the first
        // row, the first pass reads row one.
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String url = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                // Rows with an empty path, or whose file no longer exists on disk, are dropped.
                if (!TextUtils.isEmpty(url)) {
                    File file = new File(url);
                    if (file.exists()) {
                        long fileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                        ImageInfo info = new ImageInfo(url,fileSize);
                        info.setFilePath(url);
                        info.setCreateTime(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)));
                        info.setFileSize(fileSize);
                        // The capture time is formatted with the day pattern and parsed back, so
                        // every image taken on the same calendar day gets the same group id.
                        info.setGroupId(TimeUtils.parseDate(dateFormat,TimeUtils.formatDate(dateFormat,info.getCreateTime())));
                        imageUrls.add(info);
                    }
                }
            }
        }
        IoUtils.closeQuietly((Closeable) cursor);
        // Sorting happens only when there are at least two images. The comparator orders group ids
        // descending, and because Collections.sort is stable, images within a day keep the
        // newest-first query order.
        if (imageUrls != null && imageUrls.size() > 1) {
            Collections.sort(imageUrls, new Comparator<ImageInfo>() {
                @Override
                public int compare(ImageInfo lhs, ImageInfo rhs) {
                    return lhs.getGroupId() < rhs.getGroupId() ? 1 : (lhs.getGroupId() > rhs.getGroupId() ? -1 : 0);
                }
            });
        }
        // Each group id is then replaced by the index of the first image of its day. For example,
        // days D2, D2, D1, D1, D1 become 0, 0, 2, 2, 2.
        long curStartTime = 0;
        long lastStartTime = 0;
        for (int i=0; i<imageUrls.size(); i++) {
            ImageInfo image = imageUrls.get(i);
            long curImageGroupId = image.getGroupId();
            if (curImageGroupId != lastStartTime) {
                curStartTime = i;
                lastStartTime = curImageGroupId;
            }
            image.setGroupId(curStartTime);
        }
        // The message is obtained from the same Handler it is sent to, so handleMessage runs on
        // the thread that created the Handler.
        Message msg = handler.obtainMessage();
        if (imageUrls != null && imageUrls.size() > 0) {
            msg.obj = imageUrls;
            msg.what = MSG_LOADED;
            handler.sendMessage(msg);
        } else {
            msg.what = MSG_EMPTY;
            handler.sendMessage(msg);
        }
    }
}
