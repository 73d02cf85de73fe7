/*
 * Common base for list adapters that keep their rows in an internal list and load images through
 * the shared ImageLoader. Subclasses get a preconfigured DisplayImageOptions.Builder (RGB_565,
 * memory and disk cache), may add options to it and build displayOptions themselves, and only
 * implement getView. The list-changing methods copy into the adapter's own list and notify the
 * view.
 */
package com.zalvilor.android.airshare.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseItemAdapter<T> extends BaseAdapter {
    protected ImageLoader imageLoader;
    protected Context context;
    protected List<T> items;
    protected DisplayImageOptions displayOptions;
    protected DisplayImageOptions.Builder optionsBuilder;

    public BaseItemAdapter(Context context) {
        this.context = context;
        items = new ArrayList<T>();

        imageLoader = ImageLoader.getInstance();
        optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
    }

    /**
     * Null or empty input is ignored and the current rows stay, so this cannot empty the adapter;
     * clearItems does that.
     */
    public void replaceItems(List<T> items) {
        if (items != null && items.size() > 0) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    public void addItem(T item) {
        if (this.items != null) {
            this.items.add(item);
            notifyDataSetChanged();
        }
    }

    /**
     * Appends after the current rows; null or empty input is a no-op and sends no notification.
     */
    public void appendItems(List<T> items) {
        if (items != null && items.size() > 0) {
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    /**
     * With isRefresh false the list is emptied but the view is not told, so it can show stale rows
     * until the next notification.
     */
    public void clearItems(boolean isRefresh) {
        this.items.clear();
        if (isRefresh) {
            notifyDataSetChanged();
        }
    }

    public List<T> getItems() {
        return items;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * Ids are plain positions, so they do not stay with an item when the data changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);
}
