/*
 * Filters what the soft keyboard commits to this text field, letting through only chunks that are
 * all letters or all digits and showing a throttled hint toast when a chunk is rejected.
 */
package com.zalvilor.android.airshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.zalvilor.android.airshare.utils.ToastUtils;
import com.zalvilor.android.hishare.R;

/**
 * 限制用户输入框
 * 用户名限制输入英文与数字，其他类型无法输入
 */
public class LimitEditText extends EditText {

    private Context context;
    private long lastTipTime = 0;

    public LimitEditText(Context context) {
        super(context);
        this.context = context;
    }

    public LimitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public LimitEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // Every connection the keyboard opens is wrapped, so commitText below sees each commit
        // before the real field does.
        return new LimitInputConnection(super.onCreateInputConnection(editorInfo), false);
    }

    class LimitInputConnection extends InputConnectionWrapper
            implements InputConnection {

        public LimitInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // Each committed chunk is tested whole: "ab" and "12" pass, "a1" and "a." fail, and an
            // empty chunk passes because [0-9]* matches nothing.
            if (text.toString().matches("[a-zA-Z]+") || text.toString().matches("[0-9]*")) {
                return super.commitText(text, newCursorPosition);
            } else {
                long currentTipTime = System.currentTimeMillis();
                // The toast shows at most once per 2300 ms; returning false drops the rejected
                // text either way.
                if (currentTipTime - lastTipTime > 2300) {
                    ToastUtils.showShortToastRes(context, R.string.input_user_name_tips);
                    lastTipTime = currentTipTime;
                }
                return false;
            }
        }
    }
}
