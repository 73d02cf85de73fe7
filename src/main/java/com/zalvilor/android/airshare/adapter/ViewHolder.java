/*
 * Inflates one item layout, tags the root view with the holder itself and caches child lookups by
 * id, so a recycled row finds its children without searching again. get creates a holder for a
 * null convertView and otherwise takes the one from its tag. The setters return the holder, so
 * calls can be chained.
 */
package com.zalvilor.android.airshare.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
    private final SparseArray<View> views;
    private int viewType;
    private View rootView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId,int viewType) {
        this.viewType = viewType;
        this.views = new SparseArray<View>();
        // Inflated against parent so its layout params apply, but not attached, since the list
        // adds the row itself.
        rootView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        rootView.setTag(this);
    }

    public static ViewHolder get(Context context, View convertView, ViewGroup parent,
                                 int layoutId,int viewType) {
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId,viewType);
        }
        // Expects convertView to have been inflated here, where the constructor stored the holder
        // as its tag; viewType is not compared, so the caller must pass a view of the same layout.
        return (ViewHolder) convertView.getTag();
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Each id is searched once and then served from the cache; an id that is not found is stored
     * as null and searched again on the next call. The cast is unchecked, so a wrong target type
     * fails with ClassCastException where the result is assigned.
     */
    public <T extends View> T findView(int viewId) {
        View v = views.get(viewId);
        if (v == null) {
            v = rootView.findViewById(viewId);
            views.put(viewId, v);
        }
        return (T) v;
    }

    public ViewHolder setText(int viewId, String text) {
        TextView view = findView(viewId);
        view.setText(text);
        return this;
    }

    public ViewHolder setImageRes(int viewId, int resId) {
        ImageView view = findView(viewId);
        view.setImageResource(resId);
        return this;
    }

    public ViewHolder setImageBitmap(int viewId, Bitmap bitmap) {
        ImageView view = findView(viewId);
        view.setImageBitmap(bitmap);
        return this;
    }

    public int getViewType() {
        return viewType;
    }
}
