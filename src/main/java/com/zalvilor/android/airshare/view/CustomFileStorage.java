/*
 * Shows a storage device row with an icon, a name, a usage prefix line, a formatted total and a
 * progress bar. The initial icon, name and prefix come from XML attributes. Afterwards callers
 * push numbers through updateUsage, which formats the used amount into the prefix line and the
 * total into its own label. The bar is set separately with setDeviceProgress, since updateUsage
 * never touches it.
 */
package com.zalvilor.android.airshare.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvilor.android.airshare.SmartShare;
import com.zalvilor.android.airshare.StyleConstants;
import com.zalvilor.android.airshare.utils.FileUtils;
import com.zalvilor.android.hishare.R;

public class CustomFileStorage extends LinearLayout {

    private Context context;

    private ImageView icon;
    private TextView nameText;
    private TextView usageText;
    private TextView usagePreText;
    private ProgressBar progressBar;

    public CustomFileStorage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomFileStorage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;

        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);

        View view = View.inflate(this.context, R.layout.layout_file_storage_item, this);

        TypedArray array = context.obtainStyledAttributes(attrs, StyleConstants.Styleable.FileDeviceItem);

        // Attribute indices are 0 for the icon resource with a fixed fallback drawable, 1 for the
        // device name and 2 for the initial usage prefix text.
        int idResId = array.getResourceId(0, R.drawable.ic_about_facebook);
        String nameStr = array.getString(1);
        String useStr = array.getString(2);

        icon = (ImageView)view.findViewById(R.id.files_device_icon);
        nameText = (TextView)view.findViewById(R.id.files_device_name);
        usageText = (TextView) view.findViewById(R.id.device_use_condition);
        usagePreText = (TextView) view.findViewById(R.id.device_use_condition_pre);
        progressBar = (ProgressBar) view.findViewById(R.id.device_use_progress);

        icon.setImageResource(idResId);
        nameText.setText(nameStr);
        usagePreText.setText(useStr);

        array.recycle();
    }

    /**
     * Replaces the usage prefix text; updateUsage writes through here as well.
     */
    public void setDeviceUseText(String content) {
        usagePreText.setText(content);
    }

    /**
     * Integer division picks the format for the used amount. For 32 GB used of 64 GB, the ratio is
     * 2, below 1000, so formatFileSizeNumber is used. For 50 MB used of 64 GB, the ratio is about
     * 1310, so formatFileSize is used, as it is when nothing is used. In both branches the format gets an empty second argument,
     * and every "/" is stripped. The total then appears only in usageText, prefixed with "/ ".
     */
    public void updateUsage(long usageNum, long total) {
        // The usageNum != 0 test runs first, so a zero usage never reaches the division and goes
        // to the else branch.
        if (usageNum != 0 && total / usageNum < 1000) {
            String usedStr = String.format(SmartShare.getInstance().getApplicationContext().getString(R.string.select_files_device_use_condition),
                    FileUtils.formatFileSizeNumber(usageNum), "");
            setDeviceUseText(usedStr.replace("/", ""));
            // Both branches render the total the same way; only the formatter for the used amount
            // differs.
            usageText.setText("/ " +FileUtils.formatFileSize(total));
        } else {
            String usedStr = String.format(SmartShare.getInstance().getApplicationContext().getString(R.string.select_files_device_use_condition),
                    FileUtils.formatFileSize(usageNum), "");
            setDeviceUseText(usedStr.replace("/", ""));
            usageText.setText("/ " +FileUtils.formatFileSize(total));
        }
    }

    /**
     * Sets the same prefix view as the String overload, but from a string resource id.
     */
    public void setDeviceUseText(int ResId) {
        usagePreText.setText(ResId);
    }

    /**
     * The value goes straight to the ProgressBar, which clamps it to its configured minimum and
     * maximum.
     */
    public void setDeviceProgress(int progress) {
        progressBar.setProgress(progress);
    }
}
