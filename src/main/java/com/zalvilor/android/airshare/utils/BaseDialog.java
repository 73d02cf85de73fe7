/*
 * Abstract base for dialogs: a subclass supplies initView and loadData and calls createDialog to
 * build the Dialog it works with. createDialog picks a full-screen or translucent untitled style
 * from the fullScreen flag. The listener and cancelable setters act on the dialog only once it
 * exists.
 */
package com.zalvilor.android.airshare.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zalvilor.android.hishare.R;

public abstract class BaseDialog {

    protected Context context;
    protected Dialog dialog;
    //是否是全屏展示
    private boolean fullScreen = true;

    protected BaseDialog(Context context) {
        this.context = context;
    }

    protected abstract void initView();

    protected abstract void loadData();

    /**
     * Full-screen mode clears decor padding and places the window at 0,0 with match-parent width;
     * the other mode uses a translucent theme with no title.
     */
    protected Dialog createDialog() {
        if (fullScreen) {
            dialog = new Dialog(context, R.style.Dialog_Fullscreen);
            Window window = dialog.getWindow();
            window.getDecorView().setPadding(0,0,0,0);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.x = 0;
            layoutParams.y = 0;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
        } else {
            dialog = new Dialog(context);
            dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }



    /**
     * Read only by createDialog, so it must be set before that call to take effect.
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    /**
     * 按键消息监听
     */
    public void setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        // Before createDialog runs, dialog is null and the listener is silently dropped.
        if(dialog!= null) {
            dialog.setOnKeyListener(onKeyListener);
        }
    }

    public void setCancelable(boolean cancelable) {
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
