/*
 * Shows an update prompt with confirm and cancel buttons in a non-fullscreen BaseDialog. The
 * setters only store text and a fallback cancel listener. show inflates apkupdate_prompt_dialog,
 * fills the texts, picks the cancel action and displays the dialog. initView dismisses quietly,
 * while loadData cancels and fires cancel listeners.
 */
package com.zalvilor.android.airshare.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zalvilor.android.airshare.utils.BaseDialog;
import com.zalvilor.android.hishare.R;

public class UpdatePromptDialog extends BaseDialog {

    

    private String content;
    private String cancelText;
    private String confirmText;
    private View.OnClickListener cancelListener;

    public UpdatePromptDialog(Context context) {
        super(context);
        setFullScreen(false);
        createDialog();
    }

    public void show(View.OnClickListener listener, View.OnClickListener cancelListener) {
        // The layout is set anew on each show, so the views are recreated and must receive the
        // stored values again, as below.
        dialog.setContentView(R.layout.apkupdate_prompt_dialog);
        TextView cancelView = (TextView) dialog.findViewById(R.id.delete_file_cancel_tv);
        TextView confirmView = (TextView) dialog.findViewById(R.id.delete_file_make_sure_tv);
        TextView contentView = (TextView) dialog.findViewById(R.id.delete_file_content_tv);
        // Null or empty strings keep the layout's own text.
        if (!TextUtils.isEmpty(content)) {
            contentView.setText(content);
        }
        if (!TextUtils.isEmpty(cancelText)) {
            cancelView.setText(cancelText);
        }
        if (!TextUtils.isEmpty(confirmText)) {
            confirmView.setText(confirmText);
        }
        confirmView.setOnClickListener(listener);
        // Assigned first so that a non-null argument stays in effect. The block below replaces it
        // only when the argument is null.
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
        // Nothing is displayed unless the context is an Activity that is not finishing. Otherwise
        // show returns after configuring the views and leaves the dialog hidden.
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
        // dismiss() skips cancel listeners, unlike loadData.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * cancel() notifies cancel listeners.
     */
    @Override
    public void loadData() {
        if (dialog != null) {
            dialog.cancel();
        }
    }
}
