/*
 * Shows a list of path entries, each with its name text and an image that every entry except the
 * last displays.
 */
package com.zalvilor.android.airshare.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.zalvilor.android.hishare.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示路径选择的Adapter
 */
public class FilePathAdapter extends InflatingAdapter<String> {

	/** 路径集合 */
	private List<String> paths;

	public FilePathAdapter(Context context, List<String> data) {
		super(context, data, R.layout.select_files_show_file_path_item);
		// A null list is replaced by an empty one so that paths.size() in bindView always has a
		// list to read; the superclass still receives the original argument.
		if (data == null) {
			data = new ArrayList<String>();
		}
		this.paths = data;
	}

	@Override
	public void bindView(ViewHolder holder, String item, int position) {
		ImageView directorImg = holder.findView(R.id.select_file_show_file_path_item_img);
		holder.setText(R.id.select_file_show_file_path_item_name_tv, item);
		if (position == paths.size() - 1) {
			directorImg.setVisibility(View.GONE);
		} else {
			directorImg.setVisibility(View.VISIBLE);
		}
	}

}
