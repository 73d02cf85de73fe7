/*
 * Shows a dialog with a title and confirm and cancel buttons in one fixed layout, tinting the
 * status bar while it is open. show applies the stored texts and the two listeners it is given.
 * initView resets the status bar to colorPrimaryDark and dismisses, while loadData cancels. The
 * context must be an Activity, because both show and initView cast it.
 */
package com.zalvilor.android.airshare.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zalvilor.android.airshare.utils.BaseDialog;
import com.zalvilor.android.airshare.utils.StatusBarUtils;
import com.zalvilor.android.hishare.R;

public class PermissionSystemDialog extends BaseDialog {
    public PermissionSystemDialog(Context context) {
        super(context);
        createDialog();
    }

    public void show(final View.OnClickListener listener, View.OnClickListener cancelListener) {
        // The status bar color is changed before the layout is shown. In this class only initView
        // sets it back.
        StatusBarUtils.applyStatusBar((Activity) context, R.color.permission_system_settings_bg, true);
        dialog.setContentView(R.layout.permission_system_dialog_layout);
        confirmView = (TextView) dialog.findViewById(R.id.permission_system_dialog_make_sure_tv);
        cancelView = (TextView) dialog.findViewById(R.id.permission_system_dialog_cancel_tv);
        titleView = (TextView) dialog.findViewById(R.id.permission_system_dialog_title_tv);
        // Null or empty texts leave the layout defaults in place.
        if (!TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
        }
        if (!TextUtils.isEmpty(confirmText)) {
            confirmView.setText(confirmText);
        }
        if (!TextUtils.isEmpty(cancelText)) {
            cancelView.setText(cancelText);
        }
        // Listeners are attached as given with no default dismiss, so a null cancel listener
        // leaves the cancel button with no action of its own.
        confirmView.setOnClickListener(listener);
        cancelView.setOnClickListener(cancelListener);
        dialog.show();
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    private TextView titleView;
    private TextView confirmView;
    private TextView cancelView;
    private TextView headingView;

    private String heading;
    private String titleText;
    private String confirmText;
    private String cancelText;

    @Override
    public void initView() {
        StatusBarUtils.applyStatusBar((Activity) context, R.color.colorPrimaryDark, true);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void loadData() {
        if (dialog != null) {
            dialog.cancel();
        }
    }
}
