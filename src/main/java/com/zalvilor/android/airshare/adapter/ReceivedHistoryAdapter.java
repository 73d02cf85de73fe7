/*
 * Binds received-file records to list rows that show a name, a size, a type icon, an action label
 * and, where a row starts a new day, a date separator. bindView drives the work: bindFileIcon
 * picks the icon and label for each file type, getDayCategory and isSameDay decide the separator,
 * and selectMode switches the row between a checkbox and the action label. Checkbox state comes
 * from a parallel Boolean list indexed by position. Taps are reported through the abstract
 * onItemChecked, which a subclass implements to update that list. Separators assume the records
 * are ordered so that files from the same day are adjacent.
 */
package com.zalvilor.android.airshare.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvilor.android.airshare.bean.FileRecord;
import com.zalvilor.android.airshare.bean.FileType;
import com.zalvilor.android.airshare.utils.DensityUtils;
import com.zalvilor.android.airshare.utils.FileUtils;
import com.zalvilor.android.airshare.utils.Md5Util;
import com.zalvilor.android.airshare.utils.ThumbnailLoader;
import com.zalvilor.android.hishare.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 接收历史记录适配器
 */
public abstract class ReceivedHistoryAdapter extends InflatingAdapter<FileRecord> {

	/** 选中状态list */
	private List<Boolean> checkedStates;
	/** 是否为选择模式 */
	private boolean selectMode;
	/** universal-image-loader的图片加载器 */
	private com.nostra13.universalimageloader.core.ImageLoader imageLoader;
	/** 接收记录列表 */
	private List<FileRecord> files;
	/** 图标尺寸类型：固定48dp */
    private static final int TYPE_ONE = 1;
    /** 图标尺寸类型：自适应内容 */
    private static final int TYPE_TWO = 2;
    /** 应用包管理器 */
	private PackageManager packageManager;
    
	/**
	 * Null lists are replaced with empty ones, both for the checkbox states and for the copy kept
	 * in files; the image loader is the process-wide universal-image-loader singleton.
	 */
	public ReceivedHistoryAdapter(Context context, List<FileRecord> files,
			List<Boolean> checkeds, boolean selectMode) {
		super(context, files, R.layout.received_history_list_item);
		if (checkeds == null) {
			checkeds = new ArrayList<Boolean>();
		}
		if (files == null) {
			files = new ArrayList<FileRecord>();
		}
		imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		this.checkedStates = checkeds;
		this.selectMode = selectMode;
		this.files = files;
	}

	@Override
	public void bindView(ViewHolder holder, FileRecord item, final int position) {
		CheckBox checkBox = holder.findView(R.id.received_history_select_file_cb);
		TextView daySeparator = holder.findView(R.id.received_history_date_tv);
		TextView operateTv = holder.findView(R.id.received_history_operate_files_tv);
		TextView time = holder.findView(R.id.received_history_file_time);
		TextView title = holder.findView(R.id.received_history_file_name);
		TextView size = holder.findView(R.id.received_history_file_size);
		ImageView icon = holder.findView(R.id.received_history_file_img);
		
		final long lastModified = item.lastModified;
		final long fileSize = item.size;
		final String fileTitle = item.title;
		final String filePath = item.path;
		title.setText(fileTitle);
		size.setText(FileUtils.formatFileSize(fileSize));
		// The icon and action label are chosen for the file type before the separator logic runs.
		bindFileIcon(item.type, icon, operateTv, filePath, position);
		
		// The separator starts hidden on every bind because rows are recycled; each branch below
		// can only turn it on.
		daySeparator.setVisibility(View.GONE);
		long dayType = getDayCategory(lastModified); 
		// Category 0 is today, 1 is yesterday and 2 is anything older.
		if (dayType < 2) {
			// A today header appears only on the first row, and today rows after position 0 never
			// get a separator of their own.
			if (dayType == 0) {
				if (position == 0) {
					daySeparator.setVisibility(View.VISIBLE);
					daySeparator.setText(R.string.received_history_delete_files_day_today);
				}
			} else if (dayType == 1) {
				if (position == 0) {
					daySeparator.setVisibility(View.VISIBLE);
					String s = formatDate(lastModified);
					daySeparator.setText(R.string.received_history_delete_files_day_yesterday);
				} else if (!isSameDay(lastModified, files.get(position - 1).lastModified)) {
					daySeparator.setVisibility(View.VISIBLE);
					daySeparator.setText(R.string.received_history_delete_files_day_yesterday);
				}
			}
		} else {
			// Older files are labelled with the locale's long date, shown at position 0 or
			// wherever the day changes from the previous record.
			String s = formatDate(lastModified);
			if (position != 0) {
				if (!isSameDay(lastModified, files.get(position - 1).lastModified)) {
					daySeparator.setVisibility(View.VISIBLE);
					daySeparator.setText(s);
				}
			} else {
				daySeparator.setVisibility(View.VISIBLE);
				daySeparator.setText(s);
			}
		}
		// The time view is always hidden. In select mode the checkbox replaces the action label,
		// and outside it the label replaces the checkbox.
		time.setVisibility(View.GONE);
		checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
		operateTv.setVisibility(!selectMode ? View.VISIBLE : View.GONE);
		// checkedStates.get(position) throws if the state list is shorter than the record list.
		checkBox.setChecked(checkedStates.get(position));
		// A new listener captures this row's position on each bind, so a recycled checkbox reports
		// the row it currently shows.
		checkBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onItemChecked(position);
			}
		});
	}

	/**
	 * Every case resets the icon's size first, because a recycled row may still have the other
	 * size from a previous file type; the default case leaves the row untouched.
	 */
	private void bindFileIcon(FileType type, ImageView icon, TextView operateTv, String path, int position) {
		switch (type) {
		case ARCHIVES:
			icon.setLayoutParams(createIconLayoutParams(icon, TYPE_TWO));
			icon.setImageResource(R.drawable.select_files_archives);
			operateTv.setText(R.string.received_history_open_files);
			break;
		case AUDIO:
			icon.setLayoutParams(createIconLayoutParams(icon, TYPE_TWO));
			icon.setImageResource(R.drawable.files_audio_icon);
			operateTv.setText(R.string.received_history_listen_files);
			break;
		case PICTURE:
			icon.setLayoutParams(createIconLayoutParams(icon, TYPE_ONE));
			// Pictures use the file itself as the thumbnail, loaded through
			// universal-image-loader.
			imageLoader.displayImage("file:///"+path, icon);
			operateTv.setText(R.string.received_history_open_files);
			break;
		case VIDEO:
			icon.setLayoutParams(createIconLayoutParams(icon, TYPE_ONE));
			icon.setImageResource(R.drawable.files_video_icon);
			// The thumbnail id adds the file's modification time to the path hash; for example,
			// time 1000 and hash 42 give 1042. A missing file reports lastModified 0, so the id is
			// then just the hash.
			File file = new File(path);
			long id = file.lastModified() + path.hashCode();
			ThumbnailLoader.showVideoThumbnail( (Activity)context, icon, id, path);
			operateTv.setText(R.string.received_history_watch_files);
			break;
		case TEXT:
			icon.setLayoutParams(createIconLayoutParams(icon, TYPE_TWO));
			icon.setImageResource(R.drawable.select_files_documents);
			operateTv.setText(R.string.received_history_read_files);
			break;
		case APK:
			icon.setLayoutParams(createIconLayoutParams(icon, TYPE_ONE));
			icon.setImageResource(R.drawable.select_files_default_file_ico);
			File file1 = new File(path);
			// The cache key joins the modification time and the MD5 of the file name, so an APK
			// replaced with a new time gets a fresh entry. On a cache miss the icon is parsed from
			// the archive and saved, then shown from the cached file.
			String cacheKey = file1.lastModified()+"_"+Md5Util.md5Hex(file1.getName());
			String cachePath = FileUtils.findCacheFile(cacheKey);
			if (TextUtils.isEmpty(cachePath)) {
				Drawable drawable = loadAppIcon(context, path);
				cachePath = FileUtils.saveDrawable(drawable, cacheKey);
			}
			imageLoader.displayImage("file:///" + cachePath, icon);
			operateTv.setText(R.string.received_history_install_files);
			break;
		case UNKNOWN:
			icon.setLayoutParams(createIconLayoutParams(icon, TYPE_TWO));
			icon.setImageResource(R.drawable.files_document_icon);
			operateTv.setText(R.string.received_history_open_files);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads the icon of an APK that is not installed: pointing sourceDir and publicSourceDir at
	 * the archive lets loadIcon resolve the icon from that file. It returns null when the archive
	 * cannot be parsed, and it fetches the package manager once and keeps it.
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

	/** 创建文件图标的LayoutParams的实现 */
	private ViewGroup.LayoutParams createIconLayoutParams(ImageView icon, int type) {
		// Changes the icon's current layout params in place and returns the same object. TYPE_ONE
		// fixes both sides at 48dp converted to pixels, TYPE_TWO wraps the content, and any other
		// value leaves them unchanged.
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
	
	/** 判断两个时间是否在同一天 */
	private boolean isSameDay(long lastModified1, long lastModified2) {
		// Compares calendar days in the default time zone by formatting both millisecond values as
		// yyyy-MM-dd strings.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String date1 = sdf.format(lastModified1);
		String date2 = sdf.format(lastModified2);
		return date1.equals(date2) ? true : false;
	}
	
	/** 格式化日期格式为指定格式 */
	private String formatDate(long time) {
		// Uses the system's long date format for the context's locale.
		return DateFormat.getLongDateFormat(context).format(new Date(time));
	}
	
	/**
	 * Called when a row's checkbox is tapped; the subclass is responsible for updating
	 * checkedStates and refreshing the list.
	 */
	public abstract void onItemChecked(int position);
	public abstract void onItemClicked(int position);
	
	/** 今天返回0，昨天返回1，其他返回2 */
	public long getDayCategory(long time) {
		// Defaults to 2, which is also the result if parsing fails.
		long category = 2;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			String today = sdf.format(new Date());
			String targetDay = sdf.format(new Date(time));
			if (today.equals(targetDay)) {
				category = 0;
			} else {
				// Formatting and then parsing today's date gives local midnight; subtracting 24
				// hours and formatting again gives yesterday's date string, so midnight of the
				// 10th minus 24h formats as the 9th.
				long t = sdf.parse(sdf.format(new Date())).getTime();
				long yesterdayLong = t - 24 * 60 * 60 * 1000;
				String yesterday = sdf.format(new Date(yesterdayLong));
				if (yesterday.equals(targetDay)) {
					category = 1;
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return category;
	}

    public boolean getSelectMode() {
    	return this.selectMode;
    }
    
	/**
	 * Only stores the flag; rows show the new mode when they are next bound.
	 */
	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
	}
}
