/*
 * Shows a dialog as an overlay view inside the screen's layout: it starts hidden, inflates its
 * content into a full-size root, and becomes visible only through Builder.show. getBuilder resets
 * the parts to an empty state and returns a Builder whose setters write straight into this view,
 * so one instance is reused for every dialog. Each text setter hides its view when given empty
 * text, and the listener setters skip a button that is GONE, so a button's text must be set before
 * its listener. Tapping the root dismisses the dialog when outside cancel is on, which getBuilder
 * turns on by default.
 */
package com.zalvilor.android.airshare.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvilor.android.hishare.R;

public class SmartDialog extends RelativeLayout implements View.OnClickListener {
    private View rootView;
    private TextView titleView;
    private TextView contentView;
    private RelativeLayout checkItemView;
    private CheckBox checkBox;
    private TextView negativeButton;
    private TextView positiveButton;
    private TextView checkContentView;
    private boolean cancelOnOutside = false;

    public SmartDialog(Context context) {
        super(context);
        initViews(context);
    }

    public SmartDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SmartDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @Override
    public void setBackgroundResource(int resid) {
        rootView.setBackgroundResource(resid);
    }

    private void initViews(Context context) {
        // The view is hidden from the start; only Builder.show reveals it.
        setVisibility(GONE);
        rootView = View.inflate(context, R.layout.layout_smart_dialog, null);
        // The root fills the container, so its click listener catches every tap that misses the
        // controls inside.
        LayoutParams aRootParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(rootView, aRootParams);
        titleView = (TextView) rootView.findViewById(R.id.dialog_title);
        contentView = (TextView) rootView.findViewById(R.id.dialog_content);
        checkItemView = (RelativeLayout) rootView.findViewById(R.id.dialog_check_item);
        checkBox = (CheckBox) rootView.findViewById(R.id.dialog_checkbox);
        negativeButton = (TextView) rootView.findViewById(R.id.dialog_negative);
        positiveButton = (TextView) rootView.findViewById(R.id.dialog_positive);
        checkContentView = (TextView) rootView.findViewById(R.id.dialog_check_content);
        bindListeners();
    }

    private void bindListeners() {
        rootView.setOnClickListener(this);
    }


    private void show() {
        SmartDialog.this.setVisibility(VISIBLE);
    }

    public void dismiss() {
        SmartDialog.this.setVisibility(GONE);
    }

    private void setSmartCheckContent(String content) {
        // Content is set only while the check item is shown, so showCheckItem(true) has to come
        // before setCheckContent.
        if (checkItemView != null && checkItemView.getVisibility() == VISIBLE) {
            if (checkContentView != null && content != null) {
                checkContentView.setText(content);
            }
        }

    }

    private void setSmartCheckBoxListener(CompoundButton.OnCheckedChangeListener listener) {
        checkBox.setOnCheckedChangeListener(listener);
    }

    private void setCheckItemVisible(boolean visible) {
        if (visible) {
            checkItemView.setVisibility(VISIBLE);
        } else {
            checkItemView.setVisibility(GONE);
        }
    }

    private void setSmartTitle(String titleText) {
        // Empty or null text hides the title so it leaves no gap; the text is still set, which
        // clears any earlier title.
        if (TextUtils.isEmpty(titleText)) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);
        }
        titleView.setText(titleText);
    }

    private void setSmartNegativeText(String text) {
        if (TextUtils.isEmpty(text)) {
            negativeButton.setVisibility(GONE);
        } else {
            negativeButton.setVisibility(VISIBLE);
        }
        negativeButton.setText(text);
    }

    private void setSmartPositiveText(String text) {
        if (TextUtils.isEmpty(text)) {
            positiveButton.setVisibility(GONE);
        } else {
            positiveButton.setVisibility(VISIBLE);
        }
        positiveButton.setText(text);
    }

    private void setSmartContentText(String contentText) {
        if (TextUtils.isEmpty(contentText)) {
            contentView.setVisibility(GONE);
        } else {
            contentView.setVisibility(VISIBLE);
        }
        contentView.setText(contentText);
    }

    private void setButtonListeners(View.OnClickListener positiveListener, OnClickListener negativeListener) {
        // A button hidden by empty text gets no listener, so calling this before the button texts
        // attaches nothing; the VISIBLE call only changes INVISIBLE buttons.
        if (negativeButton != null && negativeButton.getVisibility() != GONE && negativeListener != null) {
            negativeButton.setVisibility(VISIBLE);
            negativeButton.setOnClickListener(negativeListener);
        }
        if (positiveButton != null && positiveButton.getVisibility() != GONE && positiveListener != null) {
            positiveButton.setVisibility(VISIBLE);
            positiveButton.setOnClickListener(positiveListener);
        }
    }

    private void setSmartNegativeListener(OnClickListener listener) {
        // The same rule as setButtonListeners applies: the negative text must be set first.
        if (negativeButton != null && negativeButton.getVisibility() != GONE && listener != null) {
            negativeButton.setVisibility(VISIBLE);
            negativeButton.setOnClickListener(listener);
        }
    }

    private void setSmartPositiveListener(OnClickListener listener) {
        if (positiveButton != null && positiveButton.getVisibility() != GONE && listener != null) {
            positiveButton.setVisibility(VISIBLE);
            positiveButton.setOnClickListener(listener);
        }
    }

    /**
     * The root takes taps either way, so none falls through to the screen below; onClick
     * dismisses the dialog only when cancelOnOutside is set.
     */
    private void setSmartOutsideCancel(boolean cancel) {
        cancelOnOutside = cancel;
        rootView.setClickable(true);
    }


    @Override
    public void onClick(View v) {
        // Only the root's own taps count; clicks on the buttons go to their own listeners.
        if (v == rootView) {
            if (cancelOnOutside) {
                SmartDialog.this.setVisibility(GONE);
            }
        }
    }

    /**
     * Resets to an empty state: the check item is hidden, the checkbox listener cleared, the
     * title, content and both buttons hidden, and outside cancel turned on. Null listeners are
     * skipped by the listener setters, so click listeners from an earlier dialog stay on the
     * buttons until replaced.
     */
    public Builder getBuilder() {
        setCheckItemVisible(false);
        setSmartCheckBoxListener(null);
        setSmartCheckContent(null);
        setButtonListeners(null, null);
        setSmartNegativeListener(null);
        setSmartNegativeText(null);
        setSmartOutsideCancel(true);
        setSmartPositiveListener(null);
        setSmartPositiveText(null);
        setSmartTitle(null);
        setSmartContentText(null);
        return new Builder();
    }


    /**
     * Inner class bound to the dialog that created it; every setter changes the view immediately
     * and returns the builder for chaining.
     */
    public class Builder {

        /**
         * Call this before setCheckContent, which ignores a hidden check item.
         */
        public Builder showCheckItem(boolean isShow) {
            setCheckItemVisible(isShow);
            return this;
        }

        public Builder setCancelOnOutside(boolean isCancel) {
            setSmartOutsideCancel(isCancel);
            return this;
        }

        /**
         * Works only after setPositiveText with non-empty text, since a GONE button is skipped.
         */
        public Builder setPositiveListener(OnClickListener listener) {
            setSmartPositiveListener(listener);
            return this;
        }

        public Builder setNegativeListener(OnClickListener listener) {
            setSmartNegativeListener(listener);
            return this;
        }

        /**
         * The same order rule applies: set both button texts first.
         */
        public Builder setButtonListeners(OnClickListener positiveListener, OnClickListener negativeListener) {
            SmartDialog.this.setButtonListeners(positiveListener, negativeListener);
            return this;
        }

        public Builder setCheckContent(String content) {
            setSmartCheckContent(content);
            return this;
        }

        public Builder setContentText(String text) {
            setSmartContentText(text);
            return this;
        }

        public Builder setPositiveText(String text) {
            setSmartPositiveText(text);
            return this;
        }

        public Builder setNegativeText(String text) {
            setSmartNegativeText(text);
            return this;
        }

        public Builder setCheckBoxListener(CompoundButton.OnCheckedChangeListener listener) {
            setSmartCheckBoxListener(listener);
            return this;
        }

        public Builder setTitle(String title) {
            setSmartTitle(title);
            return this;
        }

        /**
         * The setters have already applied the configuration, so this only reveals the view.
         */
        public void show() {
            SmartDialog.this.show();
        }


    }
}
