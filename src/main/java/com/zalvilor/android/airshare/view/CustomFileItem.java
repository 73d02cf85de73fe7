/*
 * Displays one horizontal, vertically centered file-category row made of an icon, a count line and
 * a description, whose starting values come from XML attributes. Callers later replace the count
 * text and toggle the description's visibility through the public setters.
 */
package com.zalvilor.android.airshare.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvilor.android.airshare.StyleConstants;
import com.zalvilor.android.hishare.R;

public class CustomFileItem extends LinearLayout {

    private Context context;

    private ImageView icon;
    private TextView countText;
    private TextView descText;

    public CustomFileItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomFileItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        // 默认垂直居中
        this.setGravity(Gravity.CENTER_VERTICAL);
        // 默认横向排列
        this.setOrientation(LinearLayout.HORIZONTAL);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleConstants.Styleable.FileSelectItem);
        // Inflation must come before the findViewById calls below, since the child views exist
        // only once the layout is attached to this row.
        View layout = View.inflate(this.context, R.layout.layout_custom_file_select_item, CustomFileItem.this);

        icon = (ImageView)layout.findViewById(R.id.itemIcon);
        countText = (TextView)layout.findViewById(R.id.itemCount);
        descText = (TextView)layout.findViewById(R.id.itemDesc);

        // Attribute indices are 0 for the icon resource, 1 for the initial count text and 2 for
        // the description; missing strings come back null and the icon falls back to a fixed
        // drawable.
        int iconId = typedArray.getResourceId(0, R.drawable.select_files_archives);
        String countStr = typedArray.getString(1);
        String descStr = typedArray.getString(2);

        icon.setImageResource(iconId);
        countText.setText(countStr);
        descText.setText(descStr);

        typedArray.recycle();
    }

    public void setItemCountText(String content) {
        countText.setText(content);
    }

    public void setItemCountText(int ResId) {
        countText.setText(ResId);
    }

    /**
     * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE; GONE also frees the
     * description's space in the row.
     */
    public void setItemDescVisible(int visibility) {
        descText.setVisibility(visibility);
    }
}
