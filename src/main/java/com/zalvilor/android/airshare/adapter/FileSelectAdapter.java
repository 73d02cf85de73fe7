/*
 * Abstract adapter that shows file records in the select-files row layout, with an icon chosen by
 * the adapter's category, the title and a formatted size. Only folder rows get a visible,
 * clickable checkbox, and its taps go to onItemChecked. File rows hide the checkbox and set their
 * entry in the parallel checkedStates list to false each time they are bound, so a file's entry is
 * false once its row has been shown.
 */
package com.zalvilor.android.airshare.adapter;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvilor.android.airshare.bean.FileListCategory;
import com.zalvilor.android.airshare.bean.FileRecord;
import com.zalvilor.android.airshare.utils.FileUtils;
import com.zalvilor.android.hishare.R;

import java.util.ArrayList;
import java.util.List;

public abstract class FileSelectAdapter extends InflatingAdapter<FileRecord> {

  private List<Boolean> checkedStates;
  private List<FileRecord> files;

  private FileListCategory category;

  private int titleColor;
  private int sizeColor;

  public FileSelectAdapter(final Context context, List<FileRecord> files,
                           List<Boolean> checkedStates, final FileListCategory category) {
    super(context, files, R.layout.select_files_list_item);
    if (files == null) {
      files = new ArrayList<FileRecord>();
    }
    if (checkedStates == null) {
      checkedStates = new ArrayList<Boolean>();
    }
    this.files = files;
    this.checkedStates = checkedStates;

    this.category = category;
    // Context.getColor exists only from API 23; older releases use the deprecated
    // Resources.getColor.
    if (Build.VERSION.SDK_INT < 23) {
      titleColor = context.getResources().getColor(R.color.receiver_qr_content_color);
      sizeColor = context.getResources().getColor(R.color.receiverd_history_file_size_color);
    } else {
      titleColor = context.getColor(R.color.receiver_qr_content_color);
      sizeColor = context.getColor(R.color.receiverd_history_file_size_color);
    }

  }

  @Override
  public void bindView(ViewHolder holder, FileRecord f, final int position) {
    TextView title = holder.findView(R.id.select_files_item_document_name_tv);
    TextView size = holder.findView(R.id.select_files_item_document_size_tv);
    CheckBox selectCB = holder.findView(R.id.select_files_item_document_select_cb);
    setCategoryIcon(holder.findView(R.id.select_files_item_document_img));
    title.setText(TextUtils.isEmpty(f.title) ? "" : f.title);
    size.setText(FileUtils.formatFileSize(f.size));

    // Folder rows show their stored check state with the title in titleColor. The listener is set
    // again on each bind because the checkbox may be recycled from another position.
    if (f.isFolder) {
      selectCB.setVisibility(View.VISIBLE);
      selectCB.setChecked(checkedStates.get(position));
      title.setTextColor(titleColor);
      selectCB.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          onItemChecked(position);
        }
      });
    } else {
      // File rows keep the checkbox's space but hide it and uncheck it, and the listener is
      // removed so a recycled view cannot report a stale position. The title uses the size colour.
      selectCB.setVisibility(View.INVISIBLE);
      selectCB.setChecked(false);
      selectCB.setOnClickListener(null);
      title.setTextColor(sizeColor);
      // Writes back into the caller's list, so checkedStates must be mutable and at least as long
      // as files.
      checkedStates.set(position, false);
    }
  }

  public abstract void onItemChecked(int position);

  /**
   * Categories without a case leave whatever drawable the view already had; a null category throws
   * NullPointerException in the switch.
   */
  private void setCategoryIcon(final ImageView iconImg) {
    switch (category) {
      case DOCUMENT:
        iconImg.setImageResource(R.drawable.select_files_documents);
        break;
      case ARCHIVES:
        iconImg.setImageResource(R.drawable.select_files_archives);
        break;
      case EBOOKS:
        iconImg.setImageResource(R.drawable.select_files_ebooks);
        break;
      case CONTACTS:
        iconImg.setImageResource(R.drawable.select_files_contacts);
        break;
      default:
        break;
    }
  }
}
