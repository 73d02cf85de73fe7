/*
 * Lets the user send this app's installed APK through any app that accepts a file. Tapping the
 * send button wraps the APK path in a content URI from the FileProvider authority and opens a
 * system chooser.
 */
package com.zalvilor.android.airshare.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.zalvilor.android.hishare.R;

import java.io.File;

/**
 * Shares this app's own APK with another app, and tells how a friend without the app gets it
 * over the hotspot, where ShareHttpServer serves it at /.
 */
public class ShareAppActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_app);
        findViewById(R.id.share_app_send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.share_app_send) {
            // sourceDir is the path of the installed base APK.
            File apk = new File(getApplicationInfo().sourceDir);
            // The authority must match a provider declared in the manifest whose paths cover the
            // APK's directory, or getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(this, "com.zalvilor.android.hishare.shareProvider", apk);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/vnd.android.package-archive");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The grant flag gives the receiving app read access to this one URI; without it the
            // other app cannot open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.share_app)));
        }
    }
}
