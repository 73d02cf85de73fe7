/*
 * Shows a web page in a WebView, taking the address and the page title from the starting intent's
 * extras. onCreate runs in a fixed order: it finds the loading view, reads the extras, sets up the
 * view and shows the loader, then loads the page and installs the clients. Every link opens inside
 * the same WebView. A lost network swaps in a local page whose link retries the failed address,
 * and the loader hides when progress reaches 100.
 */
package com.zalvilor.android.airshare.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvilor.android.airshare.utils.AnalyticsLogger;
import com.zalvilor.android.airshare.utils.LoadingDialogView;
import com.zalvilor.android.airshare.utils.NetworkUtils;
import com.zalvilor.android.hishare.R;

public class WebViewActivity extends BaseActivity {

    private WebView webView;
    private LoadingDialogView loadingView;
    private AnalyticsLogger tracker;
    private String url;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_term_of_service);
        loadingView = (LoadingDialogView) findViewById(R.id.web_loading);
        tracker = new AnalyticsLogger(this);
        // The order matters: initViews needs the title from parseIntent and the loadingView found
        // above, and setupWebViews needs the webView that initViews assigns.
        parseIntent();
        initViews();
        setupWebViews();

    }


    /**
     * Leaves url and title null when the intent carries no extras.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle data = intent.getExtras();
            if (data != null) {
                url = data.getString("url");
                title = data.getString("title");
            }
        }
    }

    @Override
    protected void initViews() {
        webView = (WebView) findViewById(R.id.term_of_service_web_view);
        // titleText is not declared in this class, so it comes from the base class.
        titleText.setText(title);
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setJavaScriptEnabled(true);
        loadingView.show();
    }

    private void setupWebViews() {
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading the link here keeps navigation in this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only a lost connection gets the local page; other errors keep the default
                // handling.
                if (!NetworkUtils.isNetworkConnected()) {
                    view.loadData(buildErrorHtml(failingUrl), "text/html;charset=UTF-8", null);
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                //needn't change title
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                //needn't change icon
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress values below 100 leave the loader showing.
                if (newProgress == 100) {
                    loadingView.hide();
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loadingView.dismiss();
    }

    /**
     * Builds a centred page with the no-network hint and a link back to the failing address, which
     * the link handler above loads in this same view.
     */
    private String buildErrorHtml(String url) {
        StringBuilder builder = new StringBuilder("<html><body><br/><center><h3>");
        String hint = getString(R.string.web_view_no_network_hint_text);
        String retryText = getString(R.string.dialog_connect_failed_retry);
        builder.append(hint).append("</h3>").append("<a href=\"").append(url).append("\"><u>").append(retryText)
                .append("</u></a></center></body></html>");
        return builder.toString();
    }
}
