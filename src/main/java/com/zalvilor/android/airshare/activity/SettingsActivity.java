/*
 * Shows the installed version name on the settings screen, read from the package manager during
 * initViews, and hides the confirm image.
 */
package com.zalvilor.android.airshare.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvilor.android.hishare.R;

public class SettingsActivity extends BaseActivity {


    private ImageView makeSureImg;
    private TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initViews();
        initData();
    }

    @Override
    protected void initViews() {
        makeSureImg = (ImageView) findViewById(R.id.activity_make_sure);
        versionText = (TextView) findViewById(R.id.settings_current_version_tv);
        showVersion();
    }

    @Override
    protected void initData() {
    }



    /**
     * Looks up this app's own package; if the lookup fails, info stays null and the version text
     * keeps its layout value. The name is placed into the settings_activity_current_version format
     * string.
     */
    private void showVersion() {
        makeSureImg.setVisibility(View.GONE);
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (info != null) {
            String versionName = info.versionName;
            String version = String.format(getString(R.string
                    .settings_activity_current_version), versionName);
            versionText.setText(version);
        }
    }
}
