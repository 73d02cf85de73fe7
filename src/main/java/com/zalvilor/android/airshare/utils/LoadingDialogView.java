/*
 * A FrameLayout that inflates a loading layout into itself and shows or hides it; callers can
 * change its background, description text and text color.
 */
package com.zalvilor.android.airshare.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvilor.android.hishare.R;

public class LoadingDialogView extends FrameLayout {
    private View contentView;
    private LinearLayout loadingLayout;
    private TextView descView;

    public LoadingDialogView(Context context){
        this(context, null);
    }

    public LoadingDialogView(Context context, AttributeSet attrs){
        super(context, attrs);
        // With this as the root, the inflated layout is attached and inflate returns this view, so
        // contentView is the view itself and show and hide toggle the whole widget.
        contentView = inflate(context, R.layout.layout_load_data, this);
        contentView.findViewById(R.id.rl_load_parent).setVisibility(View.VISIBLE);
        loadingLayout = (LinearLayout) contentView.findViewById(R.id.loading);
        descView = (TextView) contentView.findViewById(R.id.loadingdesc);
    }

    public void show(){
        contentView.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        // bringToFront moves this view above its siblings in the parent.
        contentView.bringToFront();
    }

    public void setBackground(int drawable) {
        contentView.setBackgroundResource(drawable);
    }

    public void setTextColor(int resID) {
        descView.setTextColor(resID);
    }


    public void setShowText(String text) {
        // Null or empty text is ignored, so the previous text stays.
        if (!TextUtils.isEmpty(text)) {
            descView.setText(text);
        }
    }

    public void hide(){
        // hide and dismiss both only set GONE; show makes the view visible again.
        contentView.setVisibility(View.GONE);
    }

    public void dismiss() {
        contentView.setVisibility(View.GONE);
    }
}
