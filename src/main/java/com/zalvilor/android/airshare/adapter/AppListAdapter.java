/*
 * Binds app entries to grid cells that show an icon, name, size and a checked overlay, and
 * supplies sticky section headers keyed on each app's system-app value. Icons load asynchronously
 * through the inherited image loader, using the options built in the constructor. A listener
 * shared by all instances fades each icon in only the first time its URI finishes loading. Headers
 * take their text from sectionTitles, so setSectionTitles must be called before the grid asks for
 * a header view.
 */
package com.zalvilor.android.airshare.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.zalvilor.android.airshare.bean.AppInfo;
import com.zalvilor.android.hishare.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 选择分享app时的适配器
 */
public class AppListAdapter extends BaseItemAdapter<AppInfo> implements StickyGridHeadersSimpleAdapter {

	/** 图片展示监听器 */
	private AppFadeInListener displayListener;
	/** 分区Title */
	private String[] sectionTitles;

	/**
	 * The three placeholders are set on the inherited builder before build(), so displayOptions
	 * carries them; an icon that is loading, has an empty URI or fails to decode shows the same
	 * picture drawable.
	 */
	public AppListAdapter(Context context) {
		super(context);
		displayListener = new AppFadeInListener();
		optionsBuilder.showImageOnLoading(R.drawable.ic_media_picture);
		optionsBuilder.showImageForEmptyUri(R.drawable.ic_media_picture);
		optionsBuilder.showImageOnFail(R.drawable.ic_media_picture);
		displayOptions = optionsBuilder.build();
	}

	@Deprecated
	public void setSectionTitles(String[] sectionTitles) {
		this.sectionTitles = sectionTitles;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppViewHolder viewholder;
		AppInfo app = getItem(position);

		// A null convertView means no recycled cell is available, so one is inflated and its child
		// views are cached in a holder on the tag; later binds then skip findViewById.
		if (null == convertView) {
			viewholder = new AppViewHolder();
			convertView = View.inflate(context, R.layout.layout_stickapp_item_child, null);
			viewholder.icon = (ImageView) convertView.findViewById(R.id.appicon);
			viewholder.nameView = (TextView) convertView.findViewById(R.id.appname);
			viewholder.sizeView = (TextView) convertView.findViewById(R.id.appsize);
			viewholder.maskLayer = convertView.findViewById(R.id.masklayer);
			viewholder.checkedView = (ImageView) convertView.findViewById(R.id.appchecked);
			convertView.setTag(viewholder);
		} else {
			viewholder = (AppViewHolder) convertView.getTag();
		}
		viewholder.nameView.setText(app.getAppName());
		viewholder.sizeView.setText(app.getAppSize());
		// The stored icon path is prefixed with the file scheme so the loader reads it from local
		// storage, and the fade-in listener sees the result.
		imageLoader.displayImage("file:///"+app.getAppIconPath(), viewholder.icon, displayOptions, displayListener);
		// Both branches set the check mark and the mask background because the cell may be
		// recycled from a row in the opposite state; resource 0 clears the highlight.
		if (app.isChecked()) {
			viewholder.checkedView.setVisibility(View.VISIBLE);
			viewholder.maskLayer.setBackgroundResource(R.drawable.shape_app_select_bg);
		} else {
			viewholder.checkedView.setVisibility(View.GONE);
			viewholder.maskLayer.setBackgroundResource(0);
		}
		return convertView;
	}

	class AppViewHolder {
		ImageView icon;
		TextView nameView;
		TextView sizeView;
		ImageView checkedView;
		View maskLayer;
	}

	/**
	 * The app's system-app value doubles as the header id, so consecutive items with equal values
	 * share one sticky header.
	 */
	@Deprecated
	public long getHeaderId(int position) {
		return items.get(position).getIsSystemApp();
	}

	@Deprecated
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new HeaderViewHolder();
			convertView = View.inflate(context, R.layout.layout_stickapp_item_header, null);
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.header_title);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (HeaderViewHolder) convertView.getTag();
		}
		// The header id is used directly as an array index, so sectionTitles needs an entry for
		// every value getIsSystemApp can return; for example, values 0 and 1 need a two-element
		// array.
		viewHolder.titleView.setText(sectionTitles[(int) getHeaderId(position)]);
		return convertView;
	}

	class HeaderViewHolder {
		TextView titleView;
	}

	/**
	 * The URI list is static, so it is shared by every AppListAdapter and an icon fades in only
	 * once while the class stays loaded; the synchronized wrapper guards each contains and add
	 * call.
	 */
	private static class AppFadeInListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

		static final List<String> shownUris = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Null bitmaps are skipped above. A new URI animates over 1000 ms and is then
				// recorded, so a later load of the same URI appears without animation.
				boolean firstDisplay = !shownUris.contains(imageUri);
				if (firstDisplay) {
					com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 1000);
					shownUris.add(imageUri);
				}
			}
		}
	}
}
