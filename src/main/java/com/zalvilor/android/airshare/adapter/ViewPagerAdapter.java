/*
 * Pager adapter over a list of prebuilt views, where each page's view also serves as its key
 * object.
 */
package com.zalvilor.android.airshare.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
  private List<View> views;

  public ViewPagerAdapter() {
    views = new ArrayList<View>();
  }

  /**
   * Neither add method calls notifyDataSetChanged, so the pager sees new pages only after the
   * caller notifies it.
   */
  public void addViews(List<View> views) {
    this.views.addAll(views);
  }

  public void addView(View view) {
    views.add(view);
  }

  @Override
  public int getCount() {
    return views == null ? 0 : views.size();
  }

  @Override
  public boolean isViewFromObject(final View view, final Object object) {
    // Identity works because instantiateItem returns the page's view itself as the key.
    return view == object;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // Removes the view stored for that position, which is the same view that was passed as object.
    container.removeView(views.get(position));
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    container.addView(views.get(position), 0);
    return views.get(position);
  }
}
