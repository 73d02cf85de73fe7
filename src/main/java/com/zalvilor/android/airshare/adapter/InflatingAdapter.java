/*
 * Generic adapter that hands row creation to ViewHolder.get with a fixed layout id and leaves
 * filling the row to the subclass's bindView. A null list becomes an empty one. A non-null list is
 * used as given, so changes the caller makes to it show up after notifyDataSetChanged.
 */
package com.zalvilor.android.airshare.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class InflatingAdapter<T> extends BaseAdapter {
  protected Context context;
  protected LayoutInflater inflater;
  protected List<T> items;
  protected final int layoutId;

  public InflatingAdapter(Context context, List<T> items, final int layoutId) {
    this.context = context;
    inflater = LayoutInflater.from(context);
    this.items = (items == null ? new ArrayList<T>() : items);
    this.layoutId = layoutId;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(final int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(final int position) {
    return position;
  }

  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent) {

    ViewHolder holder = createHolder(position, convertView, parent);
    // Unchecked cast: items must hold only T values.
    bindView(holder, (T) getItem(position), position);
    return holder.getRootView();
  }

  private ViewHolder createHolder(final int position, final View convertView, final ViewGroup parent) {
    return ViewHolder.get(context, convertView, parent, layoutId, position);
  }

  public abstract void bindView(ViewHolder holder, T item, int position);
}
