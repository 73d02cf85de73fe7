/*
 * Shows a permission prompt with confirm and cancel buttons in a non-fullscreen BaseDialog. The
 * setters only store texts and a cancel listener. show inflates permission_prompt_dialog, applies
 * them and displays the dialog, so the setters must be called before show. The layout reuses the
 * delete_file view ids.
 */
package com.zalvilor.android.airshare.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zalvilor.android.airshare.utils.BaseDialog;
import com.zalvilor.android.hishare.R;

public class PermissionPromptDialog extends BaseDialog {
    

    private String content;
    private String cancelText;
    private String confirmText;
    private View.OnClickListener cancelListener;

    public PermissionPromptDialog(Context context) {
        super(context);
        setFullScreen(false);
        createDialog();
    }

    public void show(View.OnClickListener listener) {
        // Setting the layout on every show creates new views, so earlier changes to them do not
        // carry over.
        dialog.setContentView(R.layout.permission_prompt_dialog);
        TextView cancelView = (TextView) dialog.findViewById(R.id.delete_file_cancel_tv);
        TextView confirmView = (TextView) dialog.findViewById(R.id.delete_file_make_sure_tv);
        TextView contentView = (TextView) dialog.findViewById(R.id.delete_file_content_tv);
        // Null or empty strings keep the layout's default text.
        if (!TextUtils.isEmpty(content)) {
            contentView.setText(content);
        }
        if (!TextUtils.isEmpty(cancelText)) {
            cancelView.setText(cancelText);
        }
        if (!TextUtils.isEmpty(confirmText)) {
            confirmView.setText(confirmText);
        }
        // The confirm listener is not wrapped, so it must close the dialog itself if needed.
        confirmView.setOnClickListener(listener);
        // The default cancel action only dismisses. A stored listener replaces it entirely and
        // must close the dialog itself if needed.
        if (this.cancelListener == null) {
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } else {
            cancelView.setOnClickListener(this.cancelListener);
        }
        dialog.show();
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
        // dismiss() closes without firing cancel listeners, unlike loadData.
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
