/*
 * Opens a legal page in the inherited web view by putting url and title extras on its own intent
 * before the superclass onCreate runs.
 */
package com.zalvilor.android.airshare.activity;

import android.os.Bundle;

import com.zalvilor.android.hishare.R;

/**
 * The privacy policy, or the terms of use when PAGE_TITLE names them, in WebViewActivity.
 */
public class PrivacyActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int titleId = getIntent().getIntExtra("PAGE_TITLE", R.string.main_splash_agree_privacy);
        // Any other title, including the default privacy title used when the extra is missing,
        // loads the privacy URL.
        boolean terms = titleId == R.string.main_splash_agree_server;
        getIntent().putExtra("url", getString(terms ? R.string.terms_of_use_url : R.string.privacy_url));
        getIntent().putExtra("title", getString(titleId));
        // The extras are written before this call so they are already on the intent when the
        // superclass onCreate runs.
        super.onCreate(savedInstanceState);
    }
}
