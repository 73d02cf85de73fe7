/*
 * Shows sent and received file transfers as list rows with progress, status, a sender badge and a
 * cancel control, with new transfers added at the top. getView picks one of two layouts by
 * transfer direction and reuses a recycled view only when its holder subclass matches. bindItem
 * then runs the bind steps in a fixed order, so the cancelled or failed state set last wins over
 * the progress state. Tapping a finished received row opens that file from the share directory and
 * stores its name in fileName, which openVcard later reads. requestContactsPermission either opens
 * the vCard at once or asks for the permission, using a stored preference to tell a first request
 * from a later refusal, and a cancel touch sends an instruction to HotSpotService while showing
 * the cancelled state at once.
 */
package com.zalvilor.android.airshare.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvilor.android.airshare.SmartShare;
import com.zalvilor.android.airshare.activity.ReceivedHistoryActivity;
import com.zalvilor.android.airshare.bean.FileInstruction;
import com.zalvilor.android.airshare.bean.FileType;
import com.zalvilor.android.airshare.biz.FileScanHelper;
import com.zalvilor.android.airshare.config.StoragePaths;
import com.zalvilor.android.airshare.dialog.PermissionDialog;
import com.zalvilor.android.airshare.service.FileTransportInfo;
import com.zalvilor.android.airshare.service.HotSpotService;
import com.zalvilor.android.airshare.utils.AnalyticsLogger;
import com.zalvilor.android.airshare.utils.ApkIconUtils;
import com.zalvilor.android.airshare.utils.DensityUtils;
import com.zalvilor.android.airshare.utils.PrefsUtils;
import com.zalvilor.android.airshare.utils.ToastUtils;
import com.zalvilor.android.hishare.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * items comes from BaseItemAdapter and must hold only FileTransportInfo objects, because every
 * lookup here casts its elements to that type.
 */
public class TransferAdapter extends BaseItemAdapter {

    /**
     * Values returned by getItemViewType and switched on in getView to choose a layout; Android
     * needs them to stay below getViewTypeCount.
     */
    private static final int VIEW_TYPE_SEND = 1;
    private static final int VIEW_TYPE_RECEIVE = 2;
    private static final int VIEW_TYPE_LEGACY_RECEIVE = 2;

    /**
     * Request code passed to ActivityCompat.requestPermissions, so the activity's permission
     * result can be matched to this request.
     */
    public static final int PERMISSION_REQUEST_CODE = 100;

    private static final String VCARD_EXTENSION="vcf";
    /**
     * Preference key that stays empty until the first time the permission is missing and no
     * rationale is due; requestContactsPermission uses it to skip the settings dialog on that
     * first request.
     */
    private static final String FIRST_START_KEY = "firstStart";
    /**
     * Only used as the format argument of the permission dialog text.
     */
    private static final String WRITE_CONTACTS_PERMISSION = "WRITE_CONTACTS";
    public static final String DOT = ".";
    public static final String SLASH = "/";

    /**
     * A percent at or above this value counts as finished in both bindFileIcon and bindProgress.
     */
    public static final int MAX_PROGRESS = 100;

    /**
     * Created here and replaced each time requestContactsPermission shows the settings dialog.
     */
    private PermissionDialog permissionDialog;
    /**
     * Read once at construction; selects the _rtl variant of every row background.
     */
    private boolean rightToLeft;

    public TransferAdapter(Context context) {
        super(context);
        permissionDialog = new PermissionDialog(context);
        rightToLeft = ApkIconUtils.isRightToLeft(context);
    }

    /**
     * Adds a transfer at index 0, so the newest shows first. Nothing happens while items is null.
     */
    public void addTransfer(FileTransportInfo transfer) {
        if (items != null) {
            items.add(0,transfer);
            notifyDataSetChanged();
        }
    }

    @Override
    public void addItem(Object object) {
        addTransfer((FileTransportInfo) object);
    }

    @Override
    public void replaceItems(List objects) {
        // The given list is stored by reference, not copied, so addTransfer inserts into it and
        // later changes to it show on the next notify.
        items = objects;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return getTransfer(position);
    }

    /**
     * Casts whatever the base adapter returns for the index.
     */
    public FileTransportInfo getTransfer(int index) {
        return (FileTransportInfo) super.getItem(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ItemHolder holder;
        int viewType = getItemViewType(position);
        if (view == null) {
            switch (viewType) {
                case VIEW_TYPE_SEND: {
                    view = createSendView(parent,position);
                    break;
                }
                case VIEW_TYPE_RECEIVE: {
                    view = createReceiveView(parent,position);
                    break;
                }
            }
        } else {
            // A recycled view is bound in place only when its tag holder matches the needed type;
            // otherwise a fresh view is inflated and the recycled one is dropped.
            switch (viewType) {
                case VIEW_TYPE_SEND: {
                    if (view.getTag() instanceof SendHolder) {
                        holder = (SendHolder) view.getTag();
                        bindItem(position, holder);
                    } else {
                        view = createSendView(parent,position);
                    }
                    break;
                }
                case VIEW_TYPE_RECEIVE: {
                    if (view.getTag() instanceof ReceiveHolder) {
                        holder = (ReceiveHolder) view.getTag();
                        bindItem(position, holder);
                    } else {
                        view = createReceiveView(parent,position);
                    }
                    break;
                }
            }
        }
        if (view != null) {
            // The last row gets 64dp of bottom padding and every other row gets zero; the reset
            // matters because a recycled view may have been the last row before. With 5 items,
            // only position 4 is padded.
            if (position == items.size() - 1) {
                int padding = DensityUtils.dpToPx(context,64.0F);
                view.setPadding(0,0,0,padding);
            } else {
                view.setPadding(0,0,0,0);
            }
        }
        return view;
    }

    private View createSendView(View parent, int position) {
        ItemHolder holder;
        holder = new SendHolder();
        View itemView = View.inflate(parent.getContext(), R.layout.layout_client_item, null);

        holder.userIcon = (ImageView) itemView.findViewById(R.id.client_user_icon);
        holder.userName = (TextView) itemView.findViewById(R.id.client_user_name);

        holder.fileIcon = (ImageView) itemView.findViewById(R.id.client_file_icon);
        holder.fileNameText = (TextView) itemView.findViewById(R.id.client_file_name);
        holder.sizeText = (TextView) itemView.findViewById(R.id.client_file_size);
        holder.sizeBottomText = (TextView) itemView.findViewById(R.id.client_file_size_bottom);
        holder.statusText = (TextView) itemView.findViewById(R.id.client_file_status);
        holder.completedIcon = (ImageView) itemView.findViewById(R.id.client_file_completed);
        holder.cancelIcon = (ImageView) itemView.findViewById(R.id.client_file_cancel);
        holder.progressBar = (ProgressBar) itemView.findViewById(R.id.client_progress_view);
        // Shown here, but bindItem may hide it again for finished, cancelled or failed transfers.
        holder.progressBar.setVisibility(View.VISIBLE);
        // The tag is what getView checks with instanceof when this view comes back for recycling.
        itemView.setTag(holder);
        holder.imageContainer = (LinearLayout) itemView.findViewById(R.id.client_image);
        bindItem(position, holder);
        return itemView;
    }


    private View createReceiveView(View parent, int position) {
        ItemHolder holder;
        holder = new ReceiveHolder();
        View itemView = View.inflate(parent.getContext(), R.layout.layout_receive_item, null);
        holder.userIcon = (ImageView) itemView.findViewById(R.id.receive_user_icon);
        holder.userName = (TextView) itemView.findViewById(R.id.receive_user_name);
        holder.fileIcon = (ImageView) itemView.findViewById(R.id.receive_file_icon);
        holder.fileNameText = (TextView) itemView.findViewById(R.id.receive_file_name);
        holder.sizeText = (TextView) itemView.findViewById(R.id.receive_file_size);
        holder.sizeBottomText = (TextView) itemView.findViewById(R.id.receive_file_size_bottom);
        holder.statusText = (TextView) itemView.findViewById(R.id.receive_file_status);
        holder.completedIcon = (ImageView) itemView.findViewById(R.id.receive_file_completed);
        holder.cancelIcon = (ImageView) itemView.findViewById(R.id.receive_file_cancel);
        holder.progressBar = (ProgressBar) itemView.findViewById(R.id.receive_progress_view);
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.imageContainer = (LinearLayout) itemView.findViewById(R.id.receive_image);
        // The tag is what getView checks with instanceof when this view comes back for recycling.
        itemView.setTag(holder);
        bindItem(position, holder);
        return itemView;
    }

    private void bindItem(int position, ItemHolder holder) {
        // position must be a valid index into items.
        FileTransportInfo item = (FileTransportInfo) items.get(position);
        bindCancelAction(holder, item);
        bindFileIcon(holder.fileIcon, item);
        holder.fileNameText.setText(item.fileInfo.getDisplayName());
        bindOpenAction(holder, item);
        bindUserInfo(holder, item);
        // Order matters: bindProgress sets visibility and colours for every row, and
        // bindFailureState then overrides them for cancelled or failed transfers; with the two
        // swapped, the progress state would hide a failure.
        bindProgress(holder, item);
        bindFailureState(holder, item);
    }

    /**
     * Display name of the last finished received file the user tapped; openVcard builds its path
     * from it, so a tap must set it before openVcard runs.
     */
    private String fileName;
    private boolean refreshPending;

    private void bindOpenAction(ItemHolder holder, final FileTransportInfo info) {
        // Only finished received transfers open on tap; the path is the share directory, a
        // separator and the display name.
        if (info.getType() == FileTransportInfo.Type.RECEIVE && info.getStatus() == FileTransportInfo.Status.FINISHED) {
            holder.imageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshPending = false;
                    fileName = info.fileInfo.getDisplayName();
                    String sharePath = StoragePaths.getShareDir() + File.separator+fileName;
                    ReceivedHistoryActivity.openFile(sharePath,context);
                    notifyDataSetChanged();
                }
            });
        } else {
            // Cleared for every other row because views are recycled; without this, a row reused
            // for an unfinished or sent transfer would still open the earlier item's file.
            holder.imageContainer.setOnClickListener(null);
        }
    }

    /**
     * Returns true only when the permission is already held, after opening the vCard at once.
     * Otherwise it always asks the system for the permission and returns false. context must be an
     * Activity, since it is cast for the rationale check and the request.
     */
    private boolean requestContactsPermission(String permission, String permissionTag) {
        final List<String> permissionList = new ArrayList<String>();
        boolean isGranted = true;

        if (ApkIconUtils.hasPermission(context, permission)) {
            openVcard();
        }else {
            permissionList.add(permission);

            // shouldShowRequestPermissionRationale is false both before the first request and
            // after the user chose not to be asked again. The empty preference marks the first
            // case, so only later calls show the dialog that leads to the settings page.
            if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity)context, permission)) {
                if (TextUtils.isEmpty((String) PrefsUtils.getValue(FIRST_START_KEY,""))) {
                    PrefsUtils.putValue(FIRST_START_KEY, FIRST_START_KEY);
                } else {
                    // A new dialog is built for each showing, replacing the one from the
                    // constructor.
                    permissionDialog = new PermissionDialog(context);
                    permissionDialog.setHeading(context.getString(R.string.permission_dialog_title));
                    permissionDialog.setTitleText(
                            String.format(
                                    context.getString(R.string.main_activity_permission_content),
                                    WRITE_CONTACTS_PERMISSION));
                    permissionDialog.show(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens this app's details screen in system settings, where the
                            // permission can be granted by hand.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                            intent.setData(uri);
                            context.startActivity(intent);
                            permissionDialog.initView();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            permissionDialog.initView();
                        }
                    });
                }
                isGranted = false;
            } else {
                isGranted = false;
            }
        }

        // The list holds at most the one permission added above, so the system request goes out
        // exactly when the permission was missing, even right after the settings dialog is shown.
        if (permissionList.size() > 0) {
            String[] permissions = new String[permissionList.size()];
            int i=0;
            for (String p : permissionList) {
                permissions[i++] = p;
            }
            ActivityCompat.requestPermissions((Activity)context, permissions, PERMISSION_REQUEST_CODE);
        }
        return isGranted;
    }

    /**
     * Opens fileName from the share directory as text/x-vcard in whichever app handles it; when no
     * app does, the ActivityNotFoundException is caught and a toast is shown instead.
     */
    public void openVcard(){
        String sharePath = StoragePaths.getShareDir() + File.separator+fileName;
        File file = new File(sharePath);
        try{
            Intent intent = new Intent();
            // NEW_TASK is needed for startActivity when context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "text/x-vcard");
            context.startActivity(intent);
        }catch(ActivityNotFoundException e){
            e.printStackTrace();
            ToastUtils.showLongToastRes(context,R.string.received_history_toast_text_files);
        }
    }

    /**
     * Listens to touches instead of clicks. Only a touch that ends on the icon cancels: the down
     * is taken so that the up reaches it, and a scroll across it ends with a cancel event instead.
     * Returning false for the up leaves it unconsumed, so other handlers still receive it.
     */
    private void bindCancelAction(final ItemHolder holder, FileTransportInfo info) {
        final FileTransportInfo resInfo = info;
        holder.cancelIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return event.getAction() == MotionEvent.ACTION_DOWN;
                }
                // Both directions log the same event, show the cancelled text at once without
                // waiting for a status change, and send an instruction with the ACTION constant
                // matching the direction; any other type is ignored.
                if (resInfo.getType() == FileTransportInfo.Type.SEND) {
                    AnalyticsLogger logger = new AnalyticsLogger(context);
                    logger.logUserEvent("TR_CANCLE");
                    showStatusText(holder, context.getString(R.string.transfer_canceled), resInfo);
                    HotSpotService.sendInstruction(holder.cancelIcon.getContext(), new FileInstruction(resInfo.fileInfo, FileInstruction.ACTION_SEND));
                } else if (resInfo.getType() == FileTransportInfo.Type.RECEIVE) {
                    AnalyticsLogger logger = new AnalyticsLogger(context);
                    logger.logUserEvent("TR_CANCLE");
                    showStatusText(holder, context.getString(R.string.transfer_canceled), resInfo);
                    HotSpotService.sendInstruction(holder.cancelIcon.getContext(), new FileInstruction(resInfo.fileInfo, FileInstruction.ACTION_RECEIVE));
                }
                return false;
            }
        });
    }

    private void bindFileIcon(ImageView fileIconImageView, FileTransportInfo info) {
        // A dot is put before the stored extension for the lookup, so mp3 is looked up as .mp3.
        FileType fileType = FileScanHelper.getFileTypeByExtension(DOT+ info.fileInfo.getExtFileName());
        // Finished transfers use the ic_client icons and unfinished ones the ic_server icons. A
        // type outside the six listed sets no image, so the view keeps the drawable it already
        // had.
        if (info.getPercent() >= MAX_PROGRESS) {
            if (fileType == FileType.TEXT) {
                fileIconImageView.setImageResource(R.drawable.ic_client_description);
            } else if (fileType == FileType.APK) {
                fileIconImageView.setImageResource(R.drawable.ic_client_android);
            } else if (fileType == FileType.ARCHIVES) {
                fileIconImageView.setImageResource(R.drawable.ic_client_archive);
            }else if (fileType == FileType.AUDIO) {
                fileIconImageView.setImageResource(R.drawable.ic_client_music);
            }else if (fileType == FileType.PICTURE) {
                fileIconImageView.setImageResource(R.drawable.ic_client_description2);
            }else if (fileType == FileType.VIDEO) {
                fileIconImageView.setImageResource(R.drawable.ic_client_movies);
            }
        } else {
            if(fileType == FileType.TEXT){
                fileIconImageView.setImageResource(R.drawable.ic_server_description);
            }else if(fileType == FileType.APK){
                fileIconImageView.setImageResource(R.drawable.ic_server_android);
            }else if(fileType == FileType.ARCHIVES){
                fileIconImageView.setImageResource(R.drawable.ic_server_archive);
            }else if(fileType == FileType.AUDIO){
                fileIconImageView.setImageResource(R.drawable.ic_server_music);
            }else if(fileType == FileType.PICTURE){
                fileIconImageView.setImageResource(R.drawable.ic_server_description2);
            }else if(fileType == FileType.VIDEO){
                fileIconImageView.setImageResource(R.drawable.ic_server_movies);
            }
        }
    }

    /**
     * Only CANCELED and FAILED change the row; for any other status, the layout from bindProgress
     * stands. The progress bar is hidden here because bindProgress shows it whenever the percent
     * is below MAX_PROGRESS.
     */
    private void bindFailureState(ItemHolder holder, FileTransportInfo info) {
        if (info.getStatus() == FileTransportInfo.Status.CANCELED) {
            showStatusText(holder, context.getString(R.string.transfer_canceled), info);
            holder.progressBar.setVisibility(View.GONE);
        } else if (info.getStatus() == FileTransportInfo.Status.FAILED) {
            showStatusText(holder, context.getString(R.string.transfer_failed), info);
            holder.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces both size texts with the status text and hides the completed and cancel icons, the
     * cancel icon as INVISIBLE so it keeps its space. The background follows the transfer
     * direction and the layout direction. Used both by bindFailureState and by an immediate cancel
     * touch.
     */
    private void showStatusText(ItemHolder holder, String text, FileTransportInfo info) {
        holder.sizeBottomText.setVisibility(View.GONE);
        holder.sizeText.setVisibility(View.GONE);
        holder.statusText.setVisibility(View.VISIBLE);
        holder.statusText.setText(text);
        holder.cancelIcon.setVisibility(View.INVISIBLE);
        holder.completedIcon.setVisibility(View.GONE);
        holder.fileNameText.setTextColor(context.getResources().getColor(R.color.media_title_color));
        holder.statusText.setTextColor(context.getResources().getColor(R.color.tranfer_color_failed_font_color));
        if(info.getType() == FileTransportInfo.Type.RECEIVE) {
            if (rightToLeft) {
                holder.imageContainer.setBackgroundResource(R.drawable.icon_receive_failed_rtl);
            } else {
                holder.imageContainer.setBackgroundResource(R.drawable.icon_receive_failed);
            }
        } else if(info.getType() == FileTransportInfo.Type.SEND){
            if (rightToLeft) {
                holder.imageContainer.setBackgroundResource(R.drawable.icon_send_failed_rtl);
            } else {
                holder.imageContainer.setBackgroundResource(R.drawable.icon_send_failed);
            }
        }
    }

    private void bindProgress(ItemHolder holder, FileTransportInfo info) {
        // Visibilities and colours are set on each branch because the row may be recycled from an
        // item in another state.
        holder.sizeText.setGravity(Gravity.CENTER);
        holder.sizeText.setVisibility(View.GONE);
        holder.statusText.setVisibility(View.GONE);
        holder.sizeBottomText.setVisibility(View.VISIBLE);
        holder.sizeBottomText.setText(formatSizeText(info.getTransportedBytes(), info.getTotalSize()));
        // Below MAX_PROGRESS, the size goes in the bottom text beside a visible progress bar and
        // cancel icon; at 40 percent, the bar shows 40 and the text shows transported/total.
        if (info.getPercent() < MAX_PROGRESS) {
            holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(info.getPercent());
            holder.cancelIcon.setVisibility(View.VISIBLE);
            holder.completedIcon.setVisibility(View.GONE);
            holder.fileNameText.setTextColor(context.getResources().getColor(R.color.transfer_rate_color));
            holder.sizeText.setTextColor(context.getResources().getColor(R.color.transfer_rate_color));

            if (info.getType() == FileTransportInfo.Type.RECEIVE) {
                if (rightToLeft) {
                    holder.imageContainer.setBackgroundResource(R.drawable.icon_receiver_progress_rtl);
                } else {
                    holder.imageContainer.setBackgroundResource(R.drawable.icon_receiver_progress);
                }
            } else if (info.getType() == FileTransportInfo.Type.SEND) {
                if (rightToLeft) {
                    holder.imageContainer.setBackgroundResource(R.drawable.icon_send_progress_rtl);
                } else {
                    holder.imageContainer.setBackgroundResource(R.drawable.icon_send_progress);
                }
            }
        } else {
                // A finished row moves the size into the centred sizeText and shows it in white on
                // the finish background.
                holder.progressBar.setProgress(MAX_PROGRESS);
            holder.progressBar.setVisibility(View.GONE);
            holder.completedIcon.setVisibility(View.GONE);
            holder.sizeBottomText.setVisibility(View.GONE);
            holder.sizeText.setVisibility(View.VISIBLE);
            holder.cancelIcon.setVisibility(View.INVISIBLE);
            holder.sizeText.setText(formatSizeText(info.getTransportedBytes(), info.getTotalSize()));
            if (info.getType() == FileTransportInfo.Type.RECEIVE) {
                if (rightToLeft) {
                    holder.imageContainer.setBackgroundResource(R.drawable.icon_receive_finish_rtl);
                } else {
                    holder.imageContainer.setBackgroundResource(R.drawable.icon_receive_finish);
                }
            } else if (info.getType() == FileTransportInfo.Type.SEND) {
                if (rightToLeft) {
                    holder.imageContainer.setBackgroundResource(R.drawable.icon_send_finish_rtl);
                } else {
                    holder.imageContainer.setBackgroundResource(R.drawable.icon_send_finish);
                }
            }
            holder.fileNameText.setTextColor(context.getResources().getColor(R.color.white));
            holder.sizeText.setTextColor(context.getResources().getColor(R.color.white));
        }

    }

    /**
     * Gives transported/total while fewer bytes than the total have moved, and the total alone
     * otherwise. With 500 of 2000 bytes, both formatted sizes are joined by a slash; with 2000 of
     * 2000, or more, only the formatted total appears.
     */
    private String formatSizeText(long transportedBytes, long totalSize) {
        String totalSizeText = Formatter.formatFileSize(context,totalSize);
        String transportedBytesText = Formatter.formatFileSize(context,transportedBytes);
        if (transportedBytes < totalSize) {
            return transportedBytesText + "/" + totalSizeText;
        } else {
            return totalSizeText;
        }
    }

    private void bindUserInfo(ItemHolder holder, FileTransportInfo info) {
        // An empty name leaves the text view as it was.
        if (!TextUtils.isEmpty(info.senderName)) {
            holder.userName.setText(info.senderName);
        }
        // The badge shows only for paused transfers; INVISIBLE rather than GONE keeps the row
        // layout the same either way.
        if (info.isPaused()) {
           holder.userIcon.setVisibility(View.VISIBLE);
            holder.userName.setVisibility(View.VISIBLE);
        } else {
            holder.userIcon.setVisibility(View.INVISIBLE);
            holder.userName.setVisibility(View.INVISIBLE);
        }
        holder.userIcon.setImageResource(SmartShare.getUserIcon(info.avatarIdx));
    }

    @Override
    public int getViewTypeCount() {
        // Android requires every value from getItemViewType to be below this count; the types
        // returned are 1 and 2, so 3 covers them.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        FileTransportInfo info = (FileTransportInfo) items.get(position);
        // Any type other than RECEIVE, including SEND, gets the send layout.
        if (info.getType() == FileTransportInfo.Type.RECEIVE) {
            return VIEW_TYPE_RECEIVE;
        } else {
            return VIEW_TYPE_SEND;
        }
    }

    /**
     * Both row layouts fill these same fields, so every bind method works on either one.
     */
    private static class ItemHolder {
        protected ImageView userIcon;
        protected TextView userName;

        protected ImageView fileIcon;
        protected TextView fileNameText;
        protected TextView statusText;
        protected TextView sizeText;

        protected TextView sizeBottomText;
        protected ImageView completedIcon;
        protected ImageView cancelIcon;
        protected ProgressBar progressBar;
        protected LinearLayout imageContainer;
    }

    /**
     * Empty subclasses that only record which layout a holder came from; getView tests them with
     * instanceof before reusing a recycled view.
     */
    private static class SendHolder extends ItemHolder {
    }

    private static class ReceiveHolder extends ItemHolder {
    }
}
