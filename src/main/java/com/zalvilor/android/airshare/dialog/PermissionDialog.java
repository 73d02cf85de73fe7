/*
 * Shows a permission request dialog whose layout and status bar color depend on the list of
 * permissions it is given; the confirm and cancel callbacks are passed to show. The setters store
 * title and button texts, which show applies to the views of the chosen layout. initView restores
 * the status bar to colorPrimaryDark and dismisses, while loadData cancels. A nested adapter
 * supplies a fixed set of three drawables to an adapter view.
 */
package com.zalvilor.android.airshare.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvilor.android.airshare.utils.PermissionUtils;
import com.zalvilor.android.airshare.utils.BaseDialog;
import com.zalvilor.android.airshare.utils.StatusBarUtils;
import com.zalvilor.android.hishare.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionDialog extends BaseDialog {

    private static final int defaultType = 0;


    private Integer dialogType;
    private List<String> permissions;

    public void setDialogType(int i) {
        dialogType = i;
    }

    public void setPermissions(List<String> permissions){
        this.permissions = permissions;
    }

    public PermissionDialog(Context context) {
        super(context);
        createDialog();
    }

    /**
     * Without setPermissions the generic layout is used. The inherited context must be an
     * Activity, or the casts below throw ClassCastException.
     */
    public void show(final View.OnClickListener listener, View.OnClickListener cancelListener) {
        // Callers that only set a heading and text give no list; they get the generic layout.
        if (permissions == null) {
            permissions = new ArrayList<String>();
        }
        // The layout depends on which of the permissions are still missing
        if(permissions.size() == PermissionUtils.PERMISSIONS.length) {
            StatusBarUtils.applyStatusBar((Activity) context, R.color.permission_storage_bg, true);
            dialog.setContentView(R.layout.permission_storage_location_dialog_layout);
        }else if (permissions.size() == PermissionUtils.PERMISSIONS.length -1){
            // Only the first entry is compared, so in the one-fewer case the order of the list
            // decides the layout.
            if(permissions.get(0).equals("android.permission.WRITE_EXTERNAL_STORAGE")){
                StatusBarUtils.applyStatusBar((Activity) context, R.color.permission_storage_bg, true);
                dialog.setContentView(R.layout.permission_storage_dialog_layout);
            }else if (permissions.get(0).equals("android.permission.ACCESS_COARSE_LOCATION")){
                StatusBarUtils.applyStatusBar((Activity) context, R.color.permission_location_bg, true);
                dialog.setContentView(R.layout.permission_location_dialog_layout);
            }else if (permissions.get(0).equals("android.permission.READ_CONTACTS")) {
                StatusBarUtils.applyStatusBar((Activity) context, R.color.permission_location_bg, true);
                dialog.setContentView(R.layout.permission_contacts_dialog_layout);
            }
        }else {
            StatusBarUtils.applyStatusBar((Activity) context, R.color.permission_location_bg, true);
            dialog.setContentView(R.layout.permission_dialog_layout);
        }

        // Each chosen layout must contain these three ids, because the views are looked up after
        // setContentView and used without null checks.
        confirmView = (TextView) dialog.findViewById(R.id.permission_dialog_make_sure_tv);
        cancelView = (TextView) dialog.findViewById(R.id.permission_dialog_cancel_tv);
        titleView = (TextView) dialog.findViewById(R.id.permission_dialog_title_tv);
        // Null or empty texts keep the layout's defaults.
        if (!TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
        }
        if (!TextUtils.isEmpty(confirmText)) {
            confirmView.setText(confirmText);
        }
        if (!TextUtils.isEmpty(cancelText)) {
            cancelView.setText(cancelText);
        }
        confirmView.setOnClickListener(listener);
        // Both listeners are attached as given with no built-in dismiss. Callers close the dialog
        // themselves, for example through initView or loadData.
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
        // Casts context to Activity as well, so an Activity context is needed here too. The status
        // bar goes back to colorPrimaryDark before the dialog closes.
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

    public static class ImageAdapter extends BaseAdapter {

        /**
         * Positions 0 to 2 map to these drawables in order, and getCount returns 3.
         */
        private static final int[] images = {R.drawable.app_item_check_select, R.drawable.common_check_off,
                R.drawable.common_full_open_on_phone};
        private LayoutInflater inflater;

        public ImageAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public Object getItem(int position) {
            // The item is simply its boxed position, matching getItemId.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses a recycled row when one is given and inflates a new image_item row otherwise.
            // The image is set on every call, so a recycled row never keeps a stale drawable.
            if (v == null) {
                v = inflater.inflate(R.layout.image_item, null);
            }
            ImageView img = (ImageView) v.findViewById(R.id.imgView);
            img.setImageResource(images[position]);
            return v;
        }
    }

}
