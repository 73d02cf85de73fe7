/*
 * Lays path segments out as a clickable horizontal row and reports the position of the tapped
 * segment. Each added child gets an id of 10000 plus its position, so the click callback and
 * removeView recover the position with id % 10000. nextId tracks the next position and is reset by
 * removeAllViews and truncateTo. truncateTo and removeView cut the row back to a given segment,
 * dropping every later one and hiding that segment's image.
 */
package com.zalvilor.android.airshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvilor.android.hishare.R;

import java.util.List;

/**
 * 路径选择管理器
 */
public class HorizontalListView4Rtl extends LinearLayout {

    private int nextId = 10000;
    private Context context;

    public HorizontalListView4Rtl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public HorizontalListView4Rtl(Context context) {
        this(context, null);
    }

    public HorizontalListView4Rtl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private OnItemClickListener listener;// 点击view监听事件

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View parent, View view, int position);
    }

    public void setData(List<String> data) {
        // Null or empty data returns early and leaves the current children in place rather than
        // clearing them.
        if (data == null || data.size() <= 0) {
            return;
        }
        this.removeAllViews();
        int length = data.size();
        for (int i = 0; i < length; i++) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.select_files_show_file_path_item, null);
            String file = data.get(i);
            ((TextView) view.findViewById(R.id.select_file_show_file_path_item_name_tv)).setText(file);
            // Goes through the overridden addView, which assigns the id and the click listener.
            this.addView(view);
        }
    }

    @Override
    public void addView(final View child) {
        super.addView(child);
        child.setId(nextId);
        child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(HorizontalListView4Rtl.this, child, child.getId() % 10000);
                }
            }
        });

        int id = child.getId() % 10000;
        // For three paths the ids are 10000, 10001 and 10002; adding the second and third makes
        // the image of the segment before each one visible.
        if (id > 0) {
            hiddenImage(getChildAt(id - 1), false);
        }

        nextId++;
    }

    @Override
    public void removeView(View view) {
        // Removes the views after the given one, not the view itself: for a view with id 10001,
        // children 2 onward go and child 1 stays.
        int id = view.getId() % 10000;
        truncateTo(id);
    }

    /**
     *
     * Truncate child views
     * 清空view上面的内容
     *
     * @param newLastChild position you want the last child views.
     *                     设置显示的最后一个View
     */
    public void truncateTo(int newLastChild) {
        int childCount = getChildCount();
        if (newLastChild == childCount - 1) {
            return;
        }

        // remove childview and images
        for (int i = childCount - 1; i > newLastChild; i--) {
            super.removeView(getChildAt(i));
        }
        // newLastChild must be a valid child index, since its view is looked up here to hide its
        // image.
        hiddenImage(getChildAt(newLastChild), true);

        // Example: truncateTo(0) on three children removes indices 2 and 1 and sets nextId to
        // 10001, so the next segment added gets position 1.
        nextId = 10000 + newLastChild + 1;
    }

    private void hiddenImage(View view, boolean hidden) {
        ImageView imageView = (ImageView) view.findViewById(R.id.select_file_show_file_path_item_img);
        if (hidden) {
            imageView.setVisibility(GONE);
        } else {
            imageView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        nextId = 10000;
    }
}
