/*
 * Three-column image grid adapter with sticky headers that group photos by a group id and offer a
 * select-all box per group. Each cell loads a local file through ImageLoader, fades it in only the
 * first time that URI loads in the process, and greys the picture with a colour filter when the
 * photo is checked. Header logic depends on the group-id layout noted at isGroupChecked. A header
 * tap flips every photo in the group, redraws the grid and passes the changed photos to the
 * hosting SmartShareMainActivity.
 */
package com.zalvilor.android.airshare.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvilor.android.airshare.activity.SmartShareMainActivity;
import com.zalvilor.android.airshare.bean.FileInfo;
import com.zalvilor.android.airshare.bean.ImageInfo;
import com.zalvilor.android.airshare.utils.DensityUtils;
import com.zalvilor.android.airshare.utils.ScreenUtils;
import com.zalvilor.android.airshare.utils.TimeUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.zalvilor.android.hishare.R;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ImageGridAdapter extends BaseItemAdapter<ImageInfo> implements View.OnClickListener,
    StickyGridHeadersSimpleAdapter {
  private SmartShareMainActivity activity;
  private int itemSize;
  private ImageLoadListener imageListener;

  /**
   * The activity must be a SmartShareMainActivity, or the cast throws ClassCastException.
   */
  public ImageGridAdapter(Activity activity) {
    super(activity);
    this.activity = (SmartShareMainActivity) activity;
    // The cell side is the screen width minus 12dp, split three ways; a 1080px-wide screen at
    // density 3 gives (1080 - 36) / 3 = 348px.
    itemSize = (ScreenUtils.getScreenWidth(activity) - DensityUtils
        .dpToPx(activity, 12.0F)) / 3;
    imageListener = new ImageLoadListener();

    // The same placeholder shows while loading, for an empty URI and on failure. The options are
    // built once after these are added to the base builder.
    optionsBuilder.showImageOnLoading(R.drawable.ic_media_picture);
    optionsBuilder.showImageForEmptyUri(R.drawable.ic_media_picture);
    optionsBuilder.showImageOnFail(R.drawable.ic_media_picture);
    displayOptions = optionsBuilder.build();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup paramViewGroup) {
    ImageInfo photo = getItem(position);
    ImageHolder itemHolder;
    if (convertView == null) {
      itemHolder = new ImageHolder();
      convertView = View.inflate(context, R.layout.layout_stickimage_child,
          null);
      itemHolder.imageView = (ImageView) convertView.findViewById(R.id.image);
      itemHolder.checkedView = (ImageView) convertView
          .findViewById(R.id.imageChecked);
      convertView.setTag(itemHolder);
    } else {
      itemHolder = (ImageHolder) convertView.getTag();
    }

    // The size is applied on every bind so both new and recycled cells are square.
    ViewGroup.LayoutParams lp = itemHolder.imageView.getLayoutParams();
    lp.width = itemSize;
    lp.height = itemSize;
    itemHolder.imageView.setLayoutParams(lp);

    imageLoader.displayImage("file://" + photo.getFilePath(), itemHolder.imageView,
        displayOptions, imageListener);

    // Checked photos show the overlay and a gray MULTIPLY filter that darkens the image. Unchecked
    // ones clear the filter on a mutated drawable so the change does not spread to other drawables
    // sharing its state.
    if (photo.isCheck()) {
      itemHolder.checkedView.setVisibility(View.VISIBLE);
      Drawable drawable = itemHolder.imageView.getDrawable();
      if (drawable != null) {
        drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
      }
    } else {
      itemHolder.checkedView.setVisibility(View.GONE);
      Drawable drawable = itemHolder.imageView.getDrawable();
      if (drawable != null) {
        drawable.mutate().clearColorFilter();
      }
    }

    return convertView;
  }

  /**
   * Adjacent photos with equal group ids share one header.
   */
  @Override
  public long getHeaderId(int position) {
    return items.get(position).getGroupId();
  }

  @Override
  public View getHeaderView(int position, View convertView, ViewGroup parent) {
    GroupHeaderHolder groupHeaderHolder;
    if (convertView == null) {
      groupHeaderHolder = new GroupHeaderHolder();
      convertView = View.inflate(context, R.layout.layout_stickimage_header,
          null);
      groupHeaderHolder.titleView = (TextView) convertView
          .findViewById(R.id.grouptitle);
      groupHeaderHolder.selectAllBox = (CheckBox) convertView
          .findViewById(R.id.select_all_cb);
      groupHeaderHolder.selectAllBox.setOnClickListener(this);
      convertView.setTag(groupHeaderHolder);
    } else {
      groupHeaderHolder = (GroupHeaderHolder) convertView.getTag();
    }

    ImageInfo photo = getItem(position);
    groupHeaderHolder.titleView.setText(TimeUtils.formatRelativeDate(
        context, photo.getCreateTime()));

    // The box carries its group id (autoboxed as Long) so onClick knows which group to flip.
    groupHeaderHolder.selectAllBox.setTag(photo.getGroupId());
    // With group ids [0,0,0,3,3], a header at position 4 checks group 3 by scanning positions 3
    // and 4.
    boolean isAllChecked = isGroupChecked(photo.getGroupId());
    groupHeaderHolder.selectAllBox.setChecked(isAllChecked);

    return convertView;
  }

  // The group id doubles as the position of the group's first item.
  private boolean isGroupChecked(long groupId) {
    // The scan stops at the first photo of another group, at the end of the list, or once an
    // unchecked photo is found. A group id at or beyond getCount returns true without checking
    // anything.
    boolean isChecked = true;
    int total = getCount();
    int position = (int) groupId;
    while (position < total && isChecked) {
      ImageInfo photo = getItem(position++);
      if (photo.getGroupId() != groupId) {
        break;
      }
      isChecked = isChecked && photo.isCheck();
    }

    return isChecked;
  }

  @Override
  public void onClick(View v) {
    CheckBox box = (CheckBox) v;
    // The box has already toggled when this runs, so checked is the state the user asked for.
    boolean checked = box.isChecked();
    if (box.getTag() == null) {
      return;
    }
    long groupId = (Long) box.getTag();
    int position = (int) groupId;
    List<FileInfo> infos = new ArrayList<FileInfo>();
    // The do-while reads position groupId before any bounds check, so the tag must point inside
    // the list. The loop ends at the first photo of another group or at the end of the list.
    do {
      ImageInfo photo = getItem(position++);
      if (photo.getGroupId() != groupId) {
        break;
      }
      // Only photos whose state actually changes are collected; selecting a group of 3 with one
      // already checked passes 2 photos.
      if (photo.isCheck() != checked) {
        photo.setIsCheck(checked);
        infos.add(photo);
      }
    } while (position < getCount());
    notifyDataSetChanged();
    // Passes the inverse of the new state along with the changed photos. notifyDataSetChanged runs
    // first, so the grid already shows the new checks.
    activity.updateSelection(!checked, infos);
  }

  /**
   * Static, synchronized URI list shared by every adapter instance for the life of the process. It
   * grows by one entry per distinct URI, and contains is a linear scan.
   */
  private static class ImageLoadListener extends SimpleImageLoadingListener {
    static final List<String> shownUrls = Collections
        .synchronizedList(new LinkedList<String>());

    @Override
    public void onLoadingComplete(String imageUri, final View view, Bitmap loadedImage) {
      if (loadedImage != null) {
        ImageView imageView = (ImageView) view;
        boolean firstDisplay = !shownUrls.contains(imageUri);
        if (firstDisplay) {
          // The fade runs only on a URI's first completed load, so cached reloads during scrolling
          // appear without animation.
          FadeInBitmapDisplayer.animate(imageView, 1000);
          shownUrls.add(imageUri);
        }
      }
    }
  }

  class ImageHolder {
    ImageView imageView;
    ImageView checkedView;
  }

  class GroupHeaderHolder {
    TextView titleView;
    CheckBox selectAllBox;
  }
}
