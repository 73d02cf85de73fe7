/*
 * Builds a clickable about-screen row from an icon and a label read from XML attributes, inflating
 * its layout into itself in the constructor. The inner clickable view takes this view's id, and
 * the click listener reports that same id, so one handler can tell rows apart by the ids given in
 * layout XML.
 */
package com.zalvilor.android.airshare.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvilor.android.airshare.StyleConstants;
import com.zalvilor.android.hishare.R;

public class CustomAboutItem extends FrameLayout {

    private Context context;

    private ImageView icon;
    private TextView nameText;

    private View aboutItem;

    public CustomAboutItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomAboutItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;

        TypedArray array = context.obtainStyledAttributes(attrs, StyleConstants.Styleable.AboutItem);
        // Attribute index 1 is the label, null if unset, and index 0 the icon resource, with a
        // fixed drawable as fallback.
        String name = array.getString(1);
        int id = array.getResourceId(0, R.drawable.ic_about_facebook);

        View view = View.inflate(this.context, R.layout.layout_about_item, this);
        aboutItem = view.findViewById(R.id.about_item);
        icon = (ImageView) view.findViewById(R.id.aboutIcon);
        nameText = (TextView) view.findViewById(R.id.aboutName);

        // getId() here returns the id the super constructor read from the XML attributes, so the
        // inner row shares it.
        aboutItem.setId(this.getId());
        icon.setImageResource(id);
        nameText.setText(name);

        array.recycle();
    }

    public void setAboutItemListener(final OnAboutItemClickListener listener) {
        aboutItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(getId());
            }
        });
    }
    public interface OnAboutItemClickListener {
        public void onItemClick(int viewId);
    }
}
