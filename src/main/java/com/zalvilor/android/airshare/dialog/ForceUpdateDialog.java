/*
 * Shows an update prompt with confirm and cancel buttons in a non-fullscreen BaseDialog. The
 * setters store text and a fallback cancel listener. show inflates the layout, fills the texts,
 * resolves the cancel listener and displays the dialog. initView dismisses quietly while loadData
 * cancels.
 */
package com.zalvilor.android.airshare.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zalvilor.android.airshare.activity.MainActivity;
import com.zalvilor.android.airshare.utils.BaseDialog;
import com.zalvilor.android.hishare.R;

/**
 * Update prompt. When its Context is MainActivity, pressing back dismisses the
 * prompt and finishes that Activity.
 */
public class ForceUpdateDialog extends BaseDialog {



    private String content;
    private String cancelText;
    private String confirmText;
    private View.OnClickListener cancelListener;

    public ForceUpdateDialog(Context context) {
        super(context);
        setFullScreen(false);
        createDialog();
        // The key listener is set once here, after createDialog, and lasts across every show
        // because only the content view is replaced.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back on a forced update closes the dialog and leaves the main screen
                if(keyCode==KeyEvent.KEYCODE_BACK){
                    if(context!=null&&context instanceof MainActivity){
                        // initView resolves to this class's override, which dismisses the dialog
                        // before the Activity finishes.
                        initView();
                        ((MainActivity)context).finish();
                    }
                }
                // Returning false leaves the key event unconsumed, so the dialog's own back
                // handling still runs afterwards.
                return false;
            }
        });
    }

    public void show(View.OnClickListener listener, View.OnClickListener cancelListener) {
        dialog.setContentView(R.layout.apk_force_update_prompt_dialog);
        TextView cancelView = (TextView) dialog.findViewById(R.id.delete_file_cancel_tv);
        TextView confirmView = (TextView) dialog.findViewById(R.id.delete_file_make_sure_tv);
        TextView contentView = (TextView) dialog.findViewById(R.id.delete_file_content_tv);
        // Null or empty strings leave the layout's own text in place.
        if (!TextUtils.isEmpty(content)) {
            contentView.setText(content);
        }
        if (!TextUtils.isEmpty(cancelText)) {
            cancelView.setText(cancelText);
        }
        if (!TextUtils.isEmpty(confirmText)) {
            confirmView.setText(confirmText);
        }
        // With a null listener the confirm button runs no action of its own.
        confirmView.setOnClickListener(listener);
        cancelView.setOnClickListener(cancelListener);
        // Cancel uses the listener passed here, else the one from setCancelListener, else a plain
        // dismiss.
        if (cancelListener == null && this.cancelListener == null) {
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } else if (cancelListener == null) {
            cancelView.setOnClickListener(this.cancelListener);
        }
        // The dialog appears only when the context is an Activity that is not finishing. For any
        // other context show returns without displaying it, although the layout and listeners are
        // already in place.
        if(context instanceof Activity){
            if(((Activity)context).isFinishing()){
                return;
            }
            dialog.show();
        }
    }

    public void setCancelListener(View.OnClickListener listener) {
        this.cancelListener = listener;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public void setContent(String content) {
        this.content = content;
    }


    @Override
    public void initView() {
        // dismiss() closes the dialog without notifying cancel listeners.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Uses cancel() rather than dismiss(), so cancel listeners are notified.
     */
    @Override
    public void loadData() {
        if (dialog != null) {
            dialog.cancel();
        }
    }
}
