/*
 * Sticky-header list adapter for audio entries. Each row shows a name, a formatted size, a
 * thumbnail and a check mark, and rows are grouped under headers by the first character of the
 * entry's pinyin. The owner toggles setScrolling while the list moves, so thumbnail loading is
 * skipped during scrolling and those rows keep the default music icon until they are bound again.
 * Check state is read from each AudioInfo.
 */
package com.zalvilor.android.airshare.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvilor.android.airshare.bean.AudioInfo;
import com.zalvilor.android.airshare.utils.ThumbnailLoader;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import com.zalvilor.android.hishare.R;

import java.util.ArrayList;
import java.util.List;

public class AudioListAdapter extends BaseItemAdapter<AudioInfo> implements
        StickyListHeadersAdapter {
    private List<String> selectedPaths;

    /**
     * While true, getView skips thumbnail loading, so rows bound during a scroll show only the
     * default icon until the list redraws them after this is set back to false.
     */
    private boolean scrolling;


    public AudioListAdapter(Context context) {
        super(context);
        selectedPaths = new ArrayList<String>();
    }

    public void setSelectedPaths(List<String> selectedPaths) {
        this.selectedPaths = selectedPaths;
    }


    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup paramViewGroup) {
        AudioInfo app = getItem(position);
        ItemHolder itemHolder;
        if (convertView == null) {
            itemHolder = new ItemHolder();
            convertView = View.inflate(context, R.layout.layout_audio_item,
                    null);
            itemHolder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
            itemHolder.nameView = (TextView) convertView.findViewById(R.id.app_name);
            itemHolder.sizeView = (TextView) convertView.findViewById(R.id.app_size);
            itemHolder.checkView = (ImageView) convertView.findViewById(R.id.app_check);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (ItemHolder) convertView.getTag();
        }

        // Reset to the default icon first so a recycled row does not keep the previous entry's
        // thumbnail while the new one loads or when loading is skipped.
        itemHolder.icon.setImageResource(R.drawable.ic_media_music);
        itemHolder.nameView.setText(app.getDisplayName());
        // Formats the byte count with the platform's localized units, for example 3.5 MB.
        itemHolder.sizeView.setText(Formatter.formatFileSize(itemHolder.sizeView.getContext(), app.getSize()));
        itemHolder.icon.setTag(position);
        if (!scrolling) {
            ThumbnailLoader.showAudioThumbnail((Activity) context, app.getFileUrl(),
                    itemHolder.icon, app.getAlbumId(), null);
        }
        // The check icon is set on both branches because a recycled row may still carry the other
        // state.
        if (app.isChecked()) {
            itemHolder.checkView.setImageResource(R.drawable.checkbox_select);
        } else {
            itemHolder.checkView.setImageResource(R.drawable.ic_file_unchecked);
        }

        return convertView;
    }

    /**
     * The header id is the UTF-16 code of the pinyin's first character, so "zhou" gives 122.
     * Adjacent items with equal ids share one header, which means the list is expected to be
     * sorted by pinyin. An empty pinyin makes charAt throw.
     */
    @Override
    public long getHeaderId(int position) {
        return getItem(position).getPinyin().charAt(0);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder headerHolder;
        if (convertView == null) {
            headerHolder = new HeaderHolder();
            convertView = View.inflate(context,
                    R.layout.layout_stickmusic_item_header, null);
            headerHolder.titleView = (TextView) convertView
                    .findViewById(R.id.header_title);
            convertView.setTag(headerHolder);
        } else {
            headerHolder = (HeaderHolder) convertView.getTag();
        }

        // Turns the id back into its character, so 122 becomes the title "z".
        headerHolder.titleView
                .setText("" + (char) (int) getHeaderId(position));
        return convertView;
    }

    class HeaderHolder {
        TextView titleView;
    }

    private static class ItemHolder {
        ImageView icon;
        TextView nameView;
        TextView sizeView;
        ImageView checkView;
    }

}
