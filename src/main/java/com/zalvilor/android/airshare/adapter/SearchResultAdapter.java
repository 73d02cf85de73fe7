/*
 * Binds search hits to list rows that show a type icon, a description, a checkbox and a path
 * heading where a run of hits from one path begins. bindView compares each item's path with the
 * previous one to place the heading, then bindFileIcon chooses the icon for each type. Pictures
 * use the project's image loader, APK icon files use universal-image-loader with fade-in options,
 * and APK archives use the package manager. Checkbox state comes from a parallel Boolean list, and
 * taps go to the abstract onItemChecked.
 */
package com.zalvilor.android.airshare.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvilor.android.airshare.bean.FileItem;
import com.zalvilor.android.airshare.bean.FileType;
import com.zalvilor.android.airshare.utils.DensityUtils;
import com.zalvilor.android.airshare.utils.ImageLoader;
import com.zalvilor.android.airshare.utils.ThumbnailLoader;
import com.zalvilor.android.hishare.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 搜索结果列表的adapter
 */
public abstract class SearchResultAdapter extends InflatingAdapter<FileItem> {

	/** 选中状态list */
	private List<Boolean> checkedStates;
	/** 搜索结果列表 */
	private List<FileItem> searchResults;
	/** 图标尺寸类型：固定48dp */
    private static final int TYPE_ONE = 1;
    /** 图标尺寸类型：自适应内容 */
    private static final int TYPE_TWO = 2;
	/** 应用包管理器 */
	private PackageManager packageManager;
	/** universal-image-loader图片显示配置 */
	private DisplayImageOptions.Builder optionsBuilder;
	/** universal-image-loader图片显示配置 */
	private DisplayImageOptions displayOptions;
	/** 图片首次显示时的淡入监听器 */
	private SearchFadeInListener fadeListener;

	/**
	 * The options set before build() use RGB_565 bitmaps, memory and disk caching, and the default
	 * file icon as the placeholder while loading, for an empty URI and on failure. Only the state
	 * list gets a null substitute; searchResults keeps the data argument as given.
	 */
	public SearchResultAdapter(Context context, List<FileItem> data,
			List<Boolean> results) {
		super(context, data, R.layout.search_result_list_item);
		if (results == null) {
			results = new ArrayList<Boolean>();
		}
		this.checkedStates = results;
		searchResults = data;
		fadeListener = new SearchFadeInListener();
		optionsBuilder = new DisplayImageOptions.Builder();
		optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
		optionsBuilder.cacheInMemory(true);
		optionsBuilder.cacheOnDisk(true);
		optionsBuilder.showImageOnLoading(R.drawable.select_files_default_file_ico);
		optionsBuilder.showImageForEmptyUri(R.drawable.select_files_default_file_ico);
		optionsBuilder.showImageOnFail(R.drawable.select_files_default_file_ico);
		displayOptions = optionsBuilder.build();
	}

	@Override
	public void bindView(ViewHolder holder, FileItem item, final int position) {
		ImageView icon = holder.findView(R.id.search_result_item_file_img);
		CheckBox checkBox = holder.findView(R.id.search_result_item_file_cb);
		TextView title = holder.findView(R.id.search_result_item_file_type_tv);
		FileType type = item.getType();
		String path = item.getPath();

		// The path heading shows on the first row and wherever the path differs from the previous
		// row's, so paths A, A, B show headings on rows 0 and 2 only; it is hidden otherwise
		// because rows are recycled.
		if (position == 0) {
			title.setVisibility(View.VISIBLE);
			title.setText(path);
		} else {
			String t = searchResults.get(position - 1).getPath();
			if (path.equals(t)) {
				title.setVisibility(View.GONE);
			} else {
				title.setVisibility(View.VISIBLE);
				title.setText(path);
			}
		}
		holder.setText(R.id.search_result_item_file_name_tv, item.getDescription());
		// Arguments map by position: the item's id fills the path parameter, its modified value
		// fills the thumbnail id, and its mime type field becomes the icon file path used for
		// APKs.
		String localPath = item.getMimeType();
		bindFileIcon(type, icon, item.getId(), item.getModified(), localPath);
		// checkedStates must have an entry for each position, and a fresh listener on each bind
		// carries this row's position to onItemChecked.
		checkBox.setChecked(checkedStates.get(position));
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onItemChecked(position);
			}
		});
	}

    /**
     * Each case sets the icon size before the image because recycled rows keep the size of their
     * last file type; types without a case, and the default, leave the row as it was.
     */
    private void bindFileIcon(FileType type, ImageView icon, String path,long id,String mimetype) {
		switch (type) {
		case ARCHIVES:
			icon.setLayoutParams(createIconLayoutParams(icon, TYPE_TWO));
			icon.setImageResource(R.drawable.select_files_archives);
			break;
		case AUDIO:
			icon.setLayoutParams(createIconLayoutParams(icon, TYPE_TWO));
			icon.setImageResource(R.drawable.files_audio_icon);
			break;
		case PICTURE:
			icon.setLayoutParams(createIconLayoutParams(icon, TYPE_ONE));
	        ImageLoader.getInstance().loadImage(path, icon);
			break;
		case VIDEO:
			icon.setLayoutParams(createIconLayoutParams(icon, TYPE_ONE));
			icon.setImageResource(R.drawable.files_video_icon);
			ThumbnailLoader.showVideoThumbnail((Activity) context, icon, id, path);
			break;
		case TEXT:
			icon.setLayoutParams(createIconLayoutParams(icon, TYPE_TWO));
			icon.setImageResource(R.drawable.select_files_documents);
			break;
		case APK:
			icon.setLayoutParams(createIconLayoutParams(icon, TYPE_ONE));
			icon.setImageResource(R.drawable.select_files_default_file_ico);
			// A non-empty icon path is shown as a file URI with the fade-in options. Otherwise the
			// icon is parsed from the archive on this thread, and the default icon stays if that
			// returns null.
			if(!TextUtils.isEmpty(mimetype)) {
				com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("file:///"+mimetype, icon, displayOptions, fadeListener);
			} else {
				Drawable appIcon = loadAppIcon(context, path);
				if (appIcon != null) {
					icon.setImageDrawable(appIcon);
				}
			}
			break;
		case CONTACTS:
			icon.setLayoutParams(createIconLayoutParams(icon, TYPE_TWO));
			icon.setImageResource(R.drawable.select_files_contacts);
			break;
		case UNKNOWN:
			icon.setLayoutParams(createIconLayoutParams(icon, TYPE_TWO));
			icon.setImageResource(R.drawable.select_files_documents);
			break;
		default:
			break;
		}
	}
	/**
	 * The URI list is static and shared by all instances. The first completed load of a URI fades
	 * in over 1000 ms and is recorded, later loads of it appear without animation, and null
	 * bitmaps are ignored.
	 */
	private static class SearchFadeInListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

		static final List<String> shownUris = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !shownUris.contains(imageUri);
				if (firstDisplay) {
					com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 1000);
					shownUris.add(imageUri);
				}
			}
		}
	}
	
	/** 创建文件图标的LayoutParams的实现 */
	private ViewGroup.LayoutParams createIconLayoutParams(ImageView icon, int type) {
		// Mutates and returns the icon's existing layout params: a 48dp square for TYPE_ONE, wrap
		// content for TYPE_TWO.
		ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
		if (type == TYPE_ONE) {
			layoutParams.height = DensityUtils.dpToPx(context, 48);
			layoutParams.width = DensityUtils.dpToPx(context, 48);
		} else if (type == TYPE_TWO) {
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		return layoutParams;
	}

	/**
	 * Points the archive's source paths at the APK file so loadIcon can read its resources without
	 * installing it; returns null when the archive cannot be parsed.
	 */
	private Drawable loadAppIcon(Context context, String apkLocalPath) {
		if (packageManager == null) {
			packageManager = context.getPackageManager();
		}
		PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(apkLocalPath, PackageManager.GET_ACTIVITIES);

		Drawable parceIcon = null;
		if (packageArchiveInfo != null){
			ApplicationInfo appInfo = packageArchiveInfo.applicationInfo;
			appInfo.sourceDir = apkLocalPath;
			appInfo.publicSourceDir = apkLocalPath;
			parceIcon =appInfo.loadIcon(packageManager);
		}
		return parceIcon;
	}

	/**
	 * 子项被选择或取消选择时触发该方法，重写该方法定义回调接口
	 * @param position	位置
	 */
	public abstract void onItemChecked(int position);
}
