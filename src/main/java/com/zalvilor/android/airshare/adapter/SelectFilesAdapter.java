/*
 * Binds the entries of one directory to list rows, where each item is a name resolved against
 * currentDir. Directories show a folder layout with only their name. Files show a document layout
 * with a type icon from bindFileIcon, the name, the formatted size and a checkbox read from a
 * parallel Boolean list. Checkbox taps go to the abstract onItemChecked, which a subclass
 * implements to update that list.
 */
package com.zalvilor.android.airshare.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvilor.android.airshare.bean.FileType;
import com.zalvilor.android.airshare.biz.FileScanHelper;
import com.zalvilor.android.airshare.utils.DensityUtils;
import com.zalvilor.android.airshare.utils.FileUtils;
import com.zalvilor.android.airshare.utils.ImageLoader;
import com.zalvilor.android.airshare.utils.ThumbnailLoader;
import com.zalvilor.android.hishare.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 选择发送组件中的文件列表适配器
 */
public abstract class SelectFilesAdapter extends InflatingAdapter<String> {
	
	/** 上下文对象 */
	/** 当前目录 */
	private String currentDir;
	/** 选中状态list */
	private List<Boolean> checkedStates;
	/** 应用包管理器 */
	private PackageManager packageManager;
	/** 图片缓存 */
	private HashMap<String, Bitmap> thumbnailCache;
	/** 图标尺寸类型：固定48dp */
	private static final int TYPE_ONE = 1;
	/** 图标尺寸类型：自适应内容 */
	private static final int TYPE_TWO = 2;
	/** 文件管理器，用于查询文件信息 */
	private FileScanHelper fileManager;

	/**
	 * A null state list becomes an empty one; currentDir is kept as given and is the parent of
	 * every item name.
	 */
	public SelectFilesAdapter(Context context, List<String> data,
			List<Boolean> checkeds, String dir) {
		super(context, data, R.layout.select_files_list_item);
		if (checkeds == null) {
			checkeds = new ArrayList<Boolean>();
		}
		currentDir = dir;
		checkedStates = checkeds;
		fileManager = new FileScanHelper(context);
		thumbnailCache = new HashMap<String, Bitmap>();
	}

	@Override
	public void bindView(ViewHolder holder, String item, final int position){
		ImageView documentIcon = holder.findView(R.id.select_files_item_document_img);
		ImageView fileIcon = holder.findView(R.id.select_files_item_file_img);
		TextView documentName = holder.findView(R.id.select_files_item_document_name_tv);
		TextView fileName = holder.findView(R.id.select_files_item_file_name_tv);
		TextView documentSize = holder.findView(R.id.select_files_item_document_size_tv);
		CheckBox checkBox = holder.findView(R.id.select_files_item_document_select_cb);
		LinearLayout fileLayout = holder.findView(R.id.select_files_item_file_layout);
		LinearLayout documentLayout = holder.findView(R.id.select_files_item_document_layout);
		// The item is a bare name, so "a.jpg" in "/sdcard/DCIM" resolves to "/sdcard/DCIM/a.jpg".
		File file = new File(currentDir, item);
		if (item != null) {
			// Only one of the two layouts is visible per row, and both visibilities are set on
			// each bind because the row may be recycled from the other kind.
			if (file.isDirectory()) {
				fileLayout.setVisibility(View.VISIBLE);
				documentLayout.setVisibility(View.GONE);
				fileIcon.setImageResource(R.drawable.select_files_file_icon);
				fileName.setText(item);
			} else {
				fileLayout.setVisibility(View.GONE);
				documentLayout.setVisibility(View.VISIBLE);
				// The type comes from FileScanHelper.getFileType, and the icon is bound with the
				// absolute path.
				FileType type = FileScanHelper.getFileType(file);
				bindFileIcon(type, documentIcon, file.getAbsolutePath(), position);
				documentName.setText(item);
				documentSize.setText(FileUtils.formatFileSize(file.length()));
				// A state list shorter than the item list makes get throw; the exception is caught
				// and logged, leaving the checkbox as it was.
				try {
					checkBox.setChecked(checkedStates.get(position));
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		}
		// The listener is attached for directory rows too, and it captures this bind's position so
		// a recycled row reports the item it currently shows.
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onItemChecked(position);
			}
		});
	}

	/**
	 * Every case resets the icon size first because recycled rows keep the last size; the default
	 * case changes nothing.
	 */
	private void bindFileIcon(FileType type, ImageView icon, String path, int position ) {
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
			// Here the row position is passed as the thumbnail id.
			ThumbnailLoader.showVideoThumbnail( (Activity)context, icon,position, path);
			break;
		case TEXT:
			icon.setLayoutParams(createIconLayoutParams(icon, TYPE_TWO));
			icon.setImageResource(R.drawable.select_files_documents);
			break;
		case APK:
			// APK icons use wrap-content sizing here and are parsed from the archive while
			// binding; the default icon stays when no icon can be read.
			icon.setLayoutParams(createIconLayoutParams(icon, TYPE_TWO));
			icon.setImageResource(R.drawable.select_files_default_file_ico);
			Drawable appIcon = loadAppIcon(context, path);
			if (appIcon != null) {
				icon.setImageDrawable(appIcon);
			}
			break;
		case UNKNOWN:
			icon.setLayoutParams(createIconLayoutParams(icon, TYPE_TWO));
			icon.setImageResource(R.drawable.files_document_icon);
			break;
		default:
			break;
		}
	}
	
	/** 创建文件图标的LayoutParams的实现 */
	private ViewGroup.LayoutParams createIconLayoutParams(ImageView icon, int type) {
		// Changes the icon's existing layout params in place: TYPE_ONE sets 48dp converted to
		// pixels on both sides, and TYPE_TWO wraps the content.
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
	 * Sets the archive path as the source directory so loadIcon reads the icon from an uninstalled
	 * APK, and returns null when the file cannot be parsed. The package manager is looked up once
	 * and cached.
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
	
	/** 子项被选择或取消选择时触发该方法，重写该方法定义回调接口 */
	public abstract void onItemChecked(int position);
}
