/*
 * Lists videos as selectable rows with name, size, duration, a check mark and an optional
 * thumbnail. getView reuses the holder stored in a recycled view's tag. setShowThumbnails switches
 * between a fixed movie icon and thumbnails loaded by ThumbnailLoader.
 */
package com.zalvilor.android.airshare.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvilor.android.airshare.bean.VideoInfo;
import com.zalvilor.android.airshare.utils.MediaInfoUtils;
import com.zalvilor.android.airshare.utils.ThumbnailLoader;
import com.zalvilor.android.hishare.R;

public class VideoAdapter extends BaseItemAdapter<VideoInfo> {


    /**
     * False until setShowThumbnails(true) is called; while it is false, every row shows only the
     * placeholder icon.
     */
    private boolean showThumbnails;

    public VideoAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VideoInfo videoInfo = getItem(position);
        VideoHolder holder;
        if (convertView == null) {
            holder = new VideoHolder();
            convertView = View.inflate(context, R.layout.layout_video_item, null);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.app_icon);
            holder.titleText = (TextView) convertView.findViewById(R.id.app_name);
            holder.sizeText = (TextView) convertView.findViewById(R.id.app_size);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.app_check);

            holder.durationText = (TextView) convertView.findViewById(R.id.media_duration);
            convertView.setTag(holder);
        } else {
            holder = (VideoHolder) convertView.getTag();
        }

        // Reset to the placeholder first, because a recycled row still shows the previous video's
        // image until the loader sets the new one.
        holder.thumbnail.setImageResource(R.drawable.ic_media_movies);
        holder.titleText.setText(videoInfo.getDisplayName());
        holder.sizeText.setText(Formatter.formatFileSize(holder.sizeText.getContext(), videoInfo.getSize()));
        if (showThumbnails) {
            // context must be an Activity, since it is cast here.
            ThumbnailLoader.showVideoThumbnail((Activity)context, holder.thumbnail, videoInfo.getId(), videoInfo.getFileUrl());
        }
        holder.durationText.setText(MediaInfoUtils.formatDuration(videoInfo.getDuration()));

        // Both states are set because a recycled row may carry the other one.
        if (videoInfo.isChecked()) {
            holder.checkIcon.setImageResource(R.drawable.checkbox_select);
        } else {
            holder.checkIcon.setImageResource(R.drawable.ic_file_unchecked);
        }
        return convertView;
    }

    public void setShowThumbnails(boolean showThumbnails) {
        this.showThumbnails = showThumbnails;
        // Only turning thumbnails on redraws the list; turning them off leaves loaded thumbnails
        // on screen until the rows are next bound.
        if(showThumbnails) {
            notifyDataSetChanged();
        }
    }

    private static class VideoHolder {
        ImageView thumbnail;
        TextView titleText;
        TextView sizeText;
        ImageView checkIcon;
        TextView durationText;
    }
}
